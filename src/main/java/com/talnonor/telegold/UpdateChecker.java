/*
 * Fetches a JSON config on a background thread and, when it lists a higher version code than
 * VersionManager reports, shows an update dialog on the UI thread. The config's interval limits
 * how often one version is offered, tracked per version code in SharedPrefsHelper. forceUpdate
 * skips the interval, blocks dismissal and hides the later button. Any network, parsing or
 * missing-field error is printed and ends the check with no dialog. The context must be an
 * Activity, as the code casts it to one.
 */
package com.talnonor.telegold;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

import org.json.JSONObject;

public class UpdateChecker {
    
    public static void checkForUpdate(Context context, StringManager strings) {
        new Thread(() -> {
            try {
                String encryptedUrl = "llF0pw2GQY6/vyKbVNFOkBcx9bdLN6M8t/2ue/Z7B8oi7dNfayxjVms2qhd7v6zl";
                String configUrl = CryptoUtils.decryptUrl(encryptedUrl);

                HttpURLConnection connection = (HttpURLConnection) 
                    new URL(configUrl).openConnection();
                // A connection not made within 5 seconds throws, and the outer catch ends the
                // check.
                connection.setConnectTimeout(5000);

                BufferedReader reader = new BufferedReader(
                    new InputStreamReader(connection.getInputStream()));
                StringBuilder response = new StringBuilder();
                String line;

                try {
                    // Lines are joined without separators, which JSON parsing does not need.
                    while ((line = reader.readLine()) != null) {
                        response.append(line);
                    }
                } finally {
                    // Runs even when reading throws, so the stream and connection are released
                    // before the exception reaches the outer catch.
                    reader.close();
                    connection.disconnect();
                }

                JSONObject updateInfo = new JSONObject(response.toString());
                // getInt, getString and getBoolean throw on a missing field, so these three,
                // whatsNew and downloadUrl are required; only showIntervalHours is optional.
                int latestVersion = updateInfo.getInt("latestVersionCode");
                String latestVersionName = updateInfo.getString("latestVersionName");
                boolean forceUpdate = updateInfo.getBoolean("forceUpdate");
                
                String currentLang = Locale.getDefault().getLanguage();
                // Only Arabic or English notes are read; optString gives an empty string when the
                // chosen language is absent.
                if (!currentLang.equals("ar")) {
                    currentLang = "en";
                }
                String whatsNew = updateInfo.getJSONObject("whatsNew")
                    .optString(currentLang);
                String downloadUrl = updateInfo.getString("downloadUrl");
                // A missing or zero interval means the dialog shows on every check.
                double interval = updateInfo.optDouble("showIntervalHours", 0);

                int customVersion = VersionManager.getCustomVersionCode();
                if (latestVersion > customVersion) {
                    // Example: an interval of 1.5 hours gives 1.5 × 3,600,000 = 5,400,000 ms.
                    long intervalMillis = (long)(interval * 60 * 60 * 1000);
                    long lastPromptTime = SharedPrefsHelper
                        .getLastUpdatePromptTime(latestVersion);
                    long currentTime = System.currentTimeMillis();
                    
                    // Example: last prompt an hour ago with a 2-hour interval gives 3,600,000 <
                    // 7,200,000, so nothing shows unless forced.
                    if (forceUpdate || 
                        (currentTime - lastPromptTime) >= intervalMillis) {
                        
                        // Saved before the UI step, so a prompt skipped for a closed screen still
                        // counts as shown.
                        SharedPrefsHelper.setLastUpdatePromptTime(
                            latestVersion, currentTime);

                        ((Activity) context).runOnUiThread(() -> {
                            // A screen closed while the request ran has no window for the dialog.
                            if (((Activity) context).isFinishing() || ((Activity) context).isDestroyed()) {
                                return;
                            }
                            // The layout and view ids are found by name at runtime, so the app
                            // must define talnonor_update_dialog with these four ids.
                            Dialog dialog = new Dialog(context);
                            dialog.setContentView(context.getResources()
                                .getIdentifier("talnonor_update_dialog", 
                                             "layout", 
                                             context.getPackageName()));
                            // With forceUpdate, back presses and outside touches cannot close the
                            // dialog.
                            dialog.setCancelable(!forceUpdate);

                            Resources res = context.getResources();
                            String pkg = context.getPackageName();
                            
                            int titleId = res.getIdentifier("updateTitle", "id", pkg);
                            int messageId = res.getIdentifier("updateMessage", "id", pkg);
                            int updateButtonId = res.getIdentifier("btnUpdateNow", "id", pkg);
                            int cancelButtonId = res.getIdentifier("btnLater", "id", pkg);

                            TextView title = dialog.findViewById(titleId);
                            TextView message = dialog.findViewById(messageId);
                            Button updateButton = dialog.findViewById(updateButtonId);
                            Button cancelButton = dialog.findViewById(cancelButtonId);

                            // The version name from the config follows a " v", e.g. a name of 2.1
                            // gives a title ending in " v2.1".
                            title.setText(strings.get("update_title") + " v" + latestVersionName);
                            message.setText(whatsNew);
                            updateButton.setText(strings.get("update_now"));
                            cancelButton.setText(strings.get("later"));

                            updateButton.setOnClickListener(v -> {
                                Intent intent = new Intent(Intent.ACTION_VIEW, 
                                    Uri.parse(downloadUrl));
                                context.startActivity(intent);
                                // This is the only way a forced dialog closes.
                                dialog.dismiss();
                            });

                            if (!forceUpdate) {
                                cancelButton.setOnClickListener(v -> dialog.dismiss());
                            } else {
                                cancelButton.setVisibility(View.GONE);
                                // The required notice is added below the release notes.
                                message.append("\n\n" + strings.get("update_required"));
                            }

                            dialog.show();
                        });
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }).start();
    }
}
