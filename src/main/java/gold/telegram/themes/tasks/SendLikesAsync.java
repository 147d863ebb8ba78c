/*
 * Posts a like or an unlike for one item to the server on a background thread and reports nothing
 * back. The caller passes two strings to execute, an item key and an ID, and the constructor's
 * flag supplies the like value. All three are packed into one JSON object and sent as a form field
 * named json. Failures are printed and dropped.
 */
package gold.telegram.themes.tasks;

import android.os.AsyncTask;

import gold.telegram.themes.Globals;
import gold.telegram.themes.util.Security;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class SendLikesAsync extends AsyncTask<String, Integer, Void> {
    public static final String TAG = "SendLikesAsync";
    /**
     * Sent as the JSON field L on every request this task makes.
     */
    private boolean likeVal;

    public SendLikesAsync(boolean likeVal) {
        this.likeVal = likeVal;
    }

    @Override
    protected Void doInBackground(String... params) {
        try {
            JSONObject jsonObject = new JSONObject();
            // At least two params are expected; with fewer, indexing throws and the outer catch
            // prints the error.
            String T = params[0];
            String ID = params[1];
            jsonObject.put("T", T);
            jsonObject.put("ID", ID);
            jsonObject.put("L", this.likeVal);
            HttpClient httpClient = new DefaultHttpClient();
            // The endpoint is the server base joined with the path returned by
            // Security.getLikes2Url().
            String url = Globals.SERVER + Security.getLikes2Url();
            try {
                HttpPost httpPost = new HttpPost(url);
                List<NameValuePair> nameValuePairs = new ArrayList<>(3);
                nameValuePairs.add(new BasicNameValuePair("json", jsonObject.toString()));
                // The Referer is the key cut before its last dot, then ":" and the ID; "name.ext"
                // and "7" give "name:7". A key with no dot makes substring throw, so the request
                // is never sent.
                httpPost.addHeader("Referer", T.substring(0, T.lastIndexOf('.')) + ":" + ID);
                httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
                HttpResponse response = httpClient.execute(httpPost);
                if (response != null) {
                    // The body is read and discarded, which consumes the entity so the connection
                    // can be released.
                    EntityUtils.toString(response.getEntity());
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // Runs after both success and failure so the client's connections are shut down.
                httpClient.getConnectionManager().shutdown();
            }
        } catch (Exception e2) {
            e2.printStackTrace();
        }
        return null;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected void onPostExecute(Void result) {
    }
}
