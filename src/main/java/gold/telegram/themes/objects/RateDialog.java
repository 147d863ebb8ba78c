/*
 * Shows a star-rating dialog for one theme, whose full name has the form "user.name", and records
 * the user's choice. Creating the object builds and shows the dialog at once. The rating bar
 * listener keeps the static ratingValue current, and the submit button passes it to sendRating.
 * sendRating saves the rounded value in default shared preferences under fullName + ".rate". Only
 * when that differs from the earlier stored value does it post the rating to the server in a
 * background PostRating task, log an analytics event and write it to Firestore.
 */
package gold.telegram.themes.objects;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.analytics.FirebaseAnalytics;

import gold.telegram.themes.Globals;
import gold.telegram.themes.R;
import gold.telegram.themes.Utility;
import gold.telegram.themes.activities.DetailsActivity;
import gold.telegram.themes.activities.MainActivity;
import gold.telegram.themes.firebase.FirebaseController;
import gold.telegram.themes.util.Security;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class RateDialog {
    private static final String TAG = "RateDialog";
    private Context mContext;
    private String fullName, rating, title;
    /**
     * Static, so it is shared by every open RateDialog; showDialog resets it to the stored rate
     * and the listener overwrites it.
     */
    private static float ratingValue;

    public RateDialog(Context mContext, String fullName, String rating) {
        this.mContext = mContext;
        this.fullName = fullName;
        // The title is the second dot-separated segment, so "user.Dark" gives "Dark"; a name with
        // no dot throws ArrayIndexOutOfBoundsException here.
        String[] nameParts = fullName.split("\\.");
        this.title = nameParts[1];
        this.rating = rating;

        // Construction has the side effect of showing the dialog, so callers only need to write
        // new RateDialog(...).
        showDialog();
    }

    /**
     * Values outside 0 to 5 are dropped silently, with nothing stored or sent.
     */
    private static void sendRating(Context context, String fullName, float rating) {
        if (rating < 0 || rating > 5)
            return;

        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);

        // KEY OF THE STORED RATE
        final String name = fullName + ".rate";

        // RETRIEVE ANY PREVIOUS DATA
        int oldRate = settings.getInt(name, 0);

        // commit() writes synchronously before any network work, so the local value is kept even
        // when the background post fails.
        SharedPreferences.Editor prefEditor = settings.edit();
        prefEditor.putInt(name, Math.round(rating));
        prefEditor.commit();

        // Compares the stored int with the unrounded float: with 4 stored and 4.0 chosen it stops
        // here, but a choice of 3.5 never equals a stored int and always goes on.
        if (oldRate == rating)
            return;

        String id = Utility.getID(context);
        // The thread-pool executor lets several posts run in parallel; params are the preference
        // key and the rounded rating as text.
        new PostRating(id).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, name, Math.round(rating) + "");

        Bundle bundleFire = new Bundle();
        bundleFire.putString("id", id);
        bundleFire.putString("name", name);
        // Analytics gets the raw float, while the server and Firestore get the rounded value.
        bundleFire.putString("rate", String.valueOf(rating));
        FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(context);
        firebaseAnalytics.logEvent("Rate", bundleFire);

        Map<String, Object> mItems = new HashMap<>();
        mItems.put("rate", Math.round(rating));
        // The Firestore write is keyed by the theme's full name and the device id, not by the
        // ".rate" key.
        FirebaseController.getInstance().setFirestoreThemesRatingData(fullName, id, mItems);
    }

    /**
     * params[0] is the preference key ("user.Dark.rate") and params[1] is the rounded rating as
     * text.
     */
    public static class PostRating extends AsyncTask<String, Integer, Void> {
        String id;

        PostRating(String id) {
            this.id = id;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(String... params) {
            try {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("T", params[0]);
                // The ID field and, below, the Referer header are only added when an id is
                // available.
                if (id != null)
                    jsonObject.put("ID", id);
                jsonObject.put("R", params[1]);

                HttpClient client = new DefaultHttpClient();

                String serviceUrl = Globals.SERVER + Security.getRatingUrl();
                InputStream inputStream = null;
                try {
                    HttpPost httppost = new HttpPost(serviceUrl);
                    List<NameValuePair> nameValuePairs = new ArrayList<>(3);
                    nameValuePairs.add(new BasicNameValuePair("json", jsonObject.toString()));
                    String url = params[0];
                    // Drops the last dot segment, so "user.Dark.rate" becomes "user.Dark"; the key
                    // always ends in ".rate", so a dot is always present.
                    url = url.substring(0, url.lastIndexOf('.'));
                    if (id != null)
                        httppost.addHeader("Referer", url + ":" + id);
                    httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
                    HttpResponse response = client.execute(httppost);
                    if (response != null) {
                        // The response body is opened and then closed without being read; only the
                        // request itself matters.
                        inputStream = response.getEntity().getContent();
                    }

                    if (inputStream != null)
                        inputStream.close();
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // Runs whether or not the request failed, so the client's connections are
                    // always released.
                    client.getConnectionManager().shutdown();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
        }
    }

    private void showDialog() {
        final Dialog dialog = new Dialog(mContext);
        dialog.setContentView(R.layout.rating_dialog);
        dialog.setCancelable(true);
        // Back can close the dialog, but a touch outside cannot.
        dialog.setCanceledOnTouchOutside(false);
        TextView ratingTitle = dialog.findViewById(R.id.rating_dialog_title);

        ratingTitle.setText(title);
        // Hides the platform's default title view when there is one, leaving only the custom
        // title.
        TextView androidtitle = dialog.findViewById(android.R.id.title);
            if (androidtitle != null)
                androidtitle.setVisibility(View.GONE);

        final RatingBar ratingBar = dialog.findViewById(R.id.rating_dialog_bar);

        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(mContext.getApplicationContext());
        final TextView rateText = dialog.findViewById(R.id.rating_dialog_text);
        final TextView countText = dialog.findViewById(R.id.rating_dialog_count);

        String ratingText = rating;
        String ratingNumText = "";
        // A string such as "4.25:12" splits into the average "4.25" and the vote count "12";
        // without a colon the whole string is the average.
        if (rating != null && rating.contains(":")) {
            ratingText = rating.substring(0, rating.indexOf(":"));
            ratingNumText = rating.substring(rating.indexOf(":") + 1, rating.length());
        }

        // The user's own earlier rating, 0 if never rated; it sets the bar, while the average
        // comes from the rating string.
        int rate = settings.getInt(fullName + ".rate", 0);
        rateText.setText(rate + "");

        float ratingFloat = rate;
        // A null or empty average falls back to the user's own rate; non-numeric text makes
        // parseFloat throw.
        if (ratingText != null && !ratingText.equals(""))
            ratingFloat = Float.parseFloat(ratingText);
        // rounded to two decimals
        ratingText = "" + Math.round(ratingFloat * 100.0F) / 100.0F;
        if (ratingNumText.equals("")) {
            countText.setText(ratingText);
        } else {
            countText.setText(ratingText + "\n" + "(" + ratingNumText + ")");
        }

        ratingValue = rate;
        // setRating runs before the listener is attached, so this initial value does not call it.
        ratingBar.setRating(Math.round(ratingValue));

        ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
                ratingValue = rating;
                rateText.setText(rating + "");
            }
        });

        Button dialogButton = dialog.findViewById(R.id.rating_dialog_button);
        dialogButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // If the user never moved the bar, this sends the stored rate again, which
                // sendRating saves and then stops on the equality check.
                sendRating(mContext, fullName, ratingValue);
                dialog.dismiss();

                String text = title + ": " + Math.round(ratingValue);

                // Feedback goes to the host activity's snackbar when it is one of the two known
                // activities; otherwise a toast is shown.
                if (mContext instanceof MainActivity) {
                    ((MainActivity) mContext).showSnackMsg(((MainActivity) mContext).getPagerPosition(), text);
                } else if (mContext instanceof DetailsActivity) {
                    ((DetailsActivity) mContext).showSnackMsg(text);
                } else {
                    Toast.makeText(mContext, text, Toast.LENGTH_SHORT).show();
                }
            }
        });

        dialog.show();

        // Looked up by resource name after show(), when the dialog's views exist; it is only
        // tinted if the platform supplies that view.
        View divider = dialog.findViewById(dialog.getContext().getResources().getIdentifier("android:id/titleDivider", null, null));
        if (divider != null) {
            divider.setBackgroundColor(Color.WHITE);
        }
    }
}
