/*
 * Shows a dialog where the user picks one of seven reasons for reporting an item, then posts the
 * report to a server and shows the server's answer as a toast. The constructor opens the dialog
 * immediately. The radio group listener stores the chosen index in radioGroupSelected, and the OK
 * handler uses that index to pick the reason text from stringList before calling
 * sendReportToServer. The first four reasons can be sent as they are, while the last three show a
 * text field and require at least five characters. The report also carries device, version and
 * stored error details, and the same data is logged as a Firebase Analytics event.
 */
package gold.telegram.themes;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import gold.telegram.themes.util.Security;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ReportRadioDialog {
    private Context mContext;
    private String name;
    /**
     * Holds the index of the chosen radio button, or -1 until one is picked. The same value is the
     * index into stringList and the reportId sent to the server.
     */
    private int radioGroupSelected;
    private List<String> stringList;

    /**
     * Creating an instance shows the dialog right away. The name becomes both the dialog message
     * and the report title.
     */
    public ReportRadioDialog(Context context, String name) {
        this.mContext = context;
        this.name = name;
        this.radioGroupSelected = -1;
        showReportRadioDialog();
    }

    @SuppressWarnings("deprecation")
    private String getVersionInfo(String packageName) {
        String versionName = "";
        int versionCode = -1;
        try {
            PackageInfo packageInfo = mContext.getPackageManager().getPackageInfo(packageName, 0);
            versionName += packageInfo.versionName;
            versionCode = packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            if (!packageName.contains("beta")) {
                return getVersionInfo("org.telegram.gold.beta");
            }
        }
        return "v" + versionName + " (" + versionCode + ")";
    }

    private void sendReportToServer(String title, String msg, String reportString) {
        RequestParams params = new RequestParams();
        params.put("title", title);
        // Sends the reason's index rather than its text, so the server can tell the reasons apart
        // whatever the UI language.
        params.put("reportId", radioGroupSelected);
        params.put("report", reportString);
        params.put("msg", msg);
        params.put("id", Utility.getID(mContext));
        params.put("packageName", mContext.getPackageName());
        params.put("ver", getVersionInfo(mContext.getPackageName()));
        params.put("model", Build.BRAND + " " + Build.MODEL);
        params.put("aVer", Build.VERSION.RELEASE);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        // Adds the last download and apply error texts stored in the default preferences, or "-"
        // when none was stored.
        params.put("E0", prefs.getString("downloadError", "-"));
        params.put("E1", prefs.getString("applyError", "-"));

        Bundle analyticsBundle = new Bundle();
        analyticsBundle.putString("title", title);
        analyticsBundle.putString("report", reportString);
        analyticsBundle.putString("reportId", String.valueOf(radioGroupSelected));
        analyticsBundle.putString("msg", msg);
        analyticsBundle.putString("id", Utility.getID(mContext));
        FirebaseAnalytics.getInstance(mContext).logEvent("Report", analyticsBundle);

        // Adds a hash of the first signing certificate when it can be read. A missing package or a
        // null signature array skips only this field, and the report is still sent.
        try {
            PackageInfo info = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), PackageManager.GET_SIGNATURES);
            params.put("hashcode", "" + info.signatures[0].hashCode());
        } catch (PackageManager.NameNotFoundException | NullPointerException e) {
            e.printStackTrace();
        }

        AsyncHttpClient client = new AsyncHttpClient();
        // The post is asynchronous, so this method returns before any response. The user learns
        // the outcome only through the toasts in these callbacks.
        client.post(Security.getReportURL(), params, new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
            }

            @Override
            public void onFinish() {
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                try {
                    String response = new String(responseBody, "UTF-8");
                    try {
                        JSONObject object = new JSONObject(response);
                        // Expects a JSON body with success and reason fields. Success 1 with
                        // reason "ok" shows the sent toast, 1 with any other reason shows nothing,
                        // 0 shows the generic error, -1 shows the server's reason text, and any
                        // other value is ignored.
                        String success = object.getString("success");
                        String reason = object.getString("reason");
                        int s = Integer.parseInt(success);
                        if (s == 1) {
                            if (reason.equals("ok")) {
                                Toast.makeText(mContext, mContext.getString(R.string.ReportSent), Toast.LENGTH_SHORT).show();
                            }
                        } else if (s == 0) {
                            Toast.makeText(mContext, mContext.getString(R.string.ReportError), Toast.LENGTH_SHORT).show();
                        } else if (s == -1) {
                            Toast.makeText(mContext, reason, Toast.LENGTH_SHORT).show();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // HTTP failures map to three messages: 404, 500, and everything else, which
                // includes having no connection.
                if (statusCode == 404) {
                    Toast.makeText(mContext, "Requested resource not found", Toast.LENGTH_SHORT).show();
                } else if (statusCode == 500) {
                    Toast.makeText(mContext, "Something went wrong at server end", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(mContext, "Unexpected Error occcured! [Most common Error: Device might not be connected to Internet or remote server is not up and running], check for other errors as well",
                            Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public boolean getUseSynchronousMode() {
                return false;
            }
        });
    }

    /**
     * Builds and shows the dialog. The order matters: the listeners are attached first, the radio
     * buttons are added afterwards, and OK is disabled only once the dialog is showing.
     */
    public void showReportRadioDialog() {
        // inflate the dialog layout
        LayoutInflater inflater = LayoutInflater.from(mContext);
        View promptsView = inflater.inflate(R.layout.radiobutton_dialog, null);

        final EditText userInput = promptsView.findViewById(R.id.editTextDialogUserInput);
        final RadioGroup radioGroup = promptsView.findViewById(R.id.radio_group);

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mContext);
        alertDialogBuilder.setView(promptsView);

        alertDialogBuilder.setTitle(mContext.getString(R.string.menu_item_report));
        alertDialogBuilder.setMessage(name);
        alertDialogBuilder.setPositiveButton(R.string.btnOK, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // the last options need a description of at least five characters
                String inputText = userInput.getText().toString();
                // && binds tighter than ||, so a report is sent either for index 0 to 3, or for
                // index 4 and above with text of five or more characters. For example, index 5
                // with "abcd" fails and index 5 with "abcde" is sent.
                if (radioGroupSelected > -1 && radioGroupSelected < 4 || radioGroupSelected >= 4 && inputText.length() > 4) {
                    sendReportToServer(name, inputText, stringList.get(radioGroupSelected));
                } else {
                    Toast.makeText(mContext, "Please add report details", Toast.LENGTH_SHORT).show();
                }
            }
        }).setNegativeButton(R.string.cancel, null);

        // create alert dialog
        final AlertDialog alert = alertDialogBuilder.create();

        // Enables OK based only on text length (five or more characters). Typing alone cannot send
        // a report, because the OK handler checks the selection again.
        userInput.addTextChangedListener(new TextWatcher() {

            public void afterTextChanged(Editable s) {
                if (s.length() > 4) {
                    alert.getButton(DialogInterface.BUTTON_POSITIVE)
                            .setEnabled(true);
                } else {
                    alert.getButton(DialogInterface.BUTTON_POSITIVE)
                            .setEnabled(false);
                }
            }

            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
            }
        });

        // Lists seven reasons. Indexes 0 to 3 need no extra text, and indexes 4 to 6 require the
        // details field.
        stringList = new ArrayList<>();
        stringList.add(mContext.getString(R.string.Report1));
        stringList.add(mContext.getString(R.string.Report2));
        stringList.add(mContext.getString(R.string.Report3));
        stringList.add(mContext.getString(R.string.Report4));
        stringList.add(mContext.getString(R.string.Report5));
        stringList.add(mContext.getString(R.string.Report6));
        stringList.add(mContext.getString(R.string.Report7));

        radioGroup
                .setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(RadioGroup group,
                                                 int checkedId) {
                        View radioButton = group
                                .findViewById(checkedId);
                        // The child position matches the stringList index because the buttons are
                        // added below in list order.
                        radioGroupSelected = group
                                .indexOfChild(radioButton);
                        // Reasons from index 4 on need a description, so OK is turned off and the
                        // text field is shown until the watcher sees enough text.
                        if (radioGroupSelected >= 4) {
                            alert.getButton(DialogInterface.BUTTON_POSITIVE)
                                    .setEnabled(false);
                            userInput.setVisibility(View.VISIBLE);
                            userInput.requestFocus();
                            // Only the last option (index 6 with seven buttons) asks for more
                            // details. Indexes 4 and 5 ask for a theme name.
                            if (group.getChildCount() - 1 == radioGroupSelected) {
                                userInput.setHint(R.string.MoreDetails);
                            } else {
                                userInput.setHint(R.string.NameOfOtherTheme);
                            }
                        } else {
                            userInput.setVisibility(View.GONE);
                            // A value of -1 means no child matched, for example after the check is
                            // cleared. The field is still hidden, but the button keeps its current
                            // state.
                            if (radioGroupSelected > -1) {
                                alert.getButton(
                                        DialogInterface.BUTTON_POSITIVE).setEnabled(true);
                            }
                        }
                    }
                });

        // Replaces whatever radio buttons the layout already holds with buttons built from
        // stringList, which keeps the indexes in step with the list.
        radioGroup.removeAllViews();
        for (int j = 0; j < stringList.size(); j++) {
            RadioButton radioButton = new RadioButton(mContext);
            radioButton.setText(stringList.get(j));
            radioGroup.addView(radioButton);
        }
        // getButton returns a button only once the dialog is shown, so OK is disabled after
        // show(). It stays off until a selection or enough text turns it on.
        alert.show();
        alert.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
    }
}
