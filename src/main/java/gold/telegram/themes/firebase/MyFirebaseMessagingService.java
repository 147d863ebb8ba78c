/*
 * Handles push messages and token refreshes, turning them into theme notifications, update prompts
 * or in-app broadcasts. onMessageReceived reads short data keys from the payload, logs them to
 * analytics, and then checks them in a fixed order: a "t" value, an update version, a test marker,
 * a second-package update version, then a load request. Only when none of these returns early does
 * it parse the new and updated theme counts, reset the theme data, and either broadcast to the
 * visible app or call sendNotification. onNewToken ignores a token equal to the stored one;
 * otherwise it posts the token through sendRegistrationToServer and calls subscribeTopics. Default
 * shared preferences hold the shared state: the last accepted message, the accepted token, the
 * sent flag and the topic-subscription flag.
 */
package gold.telegram.themes.firebase;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import gold.telegram.themes.App;
import gold.telegram.themes.Globals;
import gold.telegram.themes.R;
import gold.telegram.themes.UITheme;
import gold.telegram.themes.Utility;
import gold.telegram.themes.activities.SplashActivity;
import gold.telegram.themes.util.Security;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = "MyFirebaseMsgService";

    /**
     * Action of the local broadcast sent to the visible app. Receivers tell a theme-count update
     * (int extras "N" and "U") from a reload request (LOAD_DATA_NOTIFICATION set to 1).
     */
    public static final String NOTIFICATION_RECEIVED = "notificationReceived";

    public static final String LOAD_DATA_NOTIFICATION = "loadDataNotification";
    /**
     * Version number that is compared with the installed versionCode when the "t" value equals
     * "UPDATE".
     */
    private static final String N_KEY = "n";
    private static final String TG_MSG = "t";
    /**
     * Theme counts arrive as strings and are turned into ints with Integer.parseInt in
     * onMessageReceived.
     */
    private static final String TG_NEW_THEMES = "t0";
    private static final String TG_UPDATED_THEMES = "t1";

    /**
     * Used two ways: as a payload key holding a version number, and as a special "t" value.
     */
    private static final String APP_UPDATE = "UPDATE";
    private static final String PLUS_APP_UPDATE = "PLUSUPDATE";

    private static final String APP_LOAD = "LOAD";
    private static final String TEST_MSG = "TEST";
    private static final String UPDATE_MSG = "msg";
    private static final String UPDATE_URL = "url";

    /**
     * Never reassigned, so whenever the app is visible the broadcast takes the place of the system
     * notification.
     */
    private boolean showNotificationIfAppIsOpen = false;

    /**
     * Every topic is subscribed, but only a successful "themes" subscription marks the
     * subscription step as done.
     */
    private static final String[] TOPICS = {"themes", "update", "load", "test"};
    public static final String SENT_TOKEN_TO_SERVER = "sentTokenToServer";
    public static final String TOKEN = "token";

    /**
     * Returns the installed versionCode. A pushed version must be strictly greater than it before
     * an update notification is shown. A missing own package becomes a RuntimeException, which the
     * callers do not catch.
     */
    private static int getAppVersion(Context context) {
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return pInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    /**
     * One client is shared by all registration posts. Requests are started on the UI thread
     * through Utility.runOnUIThread.
     */
    private final AsyncHttpClient aClient = new AsyncHttpClient();

    /**
     * Returns Utility.getID unchanged. The same value is sent as deviceID to the server and used
     * as the document key for the Firestore user data.
     */
    private String getDeviceID() {
        String id = Utility.getID(this);
        new UUID(id.hashCode(), 32).toString();
        return id;
    }

    /**
     * Fixed id, so each new theme notification replaces the one before it instead of stacking.
     * Update prompts use ids 1 and 2, so they stay separate.
     */
    public static final int notifyTGID = 9002;
    /**
     * Shared by theme notifications and updatePlus. Both create the channel with high importance.
     */
    private static final String CHANNEL_ID = "my_channel_01";// The id of the channel.
    private static final String CHANNEL_NAME = "my_channel_name";

    /**
     * Lollipop and later get the notification drawable; earlier releases get the launcher icon.
     */
    private int getNotificationIcon() {
        boolean useWhiteIcon = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP);
        return useWhiteIcon ? R.drawable.notification : R.drawable.ic_launcher;
    }

    /**
     * Shows the theme notification. Returns with nothing shown only when the title is empty and
     * both counts are zero. The notification opens SplashActivity and applies the user's sound,
     * vibration and light settings. Its text is then chosen from the counts, with an expanded list
     * when the title holds ';'-separated entries. It also bumps the notification counter and
     * resets menuSort.
     */
    private void sendNotification(String title, int newThemes, int updatedThemes) {

        // A non-empty title with zero counts still posts a notification, with the raw title as its
        // text.
        if ((title == null || title.isEmpty()) && newThemes == 0 && updatedThemes == 0) {
            return;
        }

        Intent intent = new Intent(this, SplashActivity.class);
        intent.putExtra("tg", "1");
        PendingIntent contentIntent = null;
        // FLAG_IMMUTABLE exists only from API 23. FLAG_ONE_SHOT lets the pending intent fire once.
        // Request code 0 and the same target mean each new notification's intent matches the
        // previous one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            contentIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
        } else {
            contentIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_ONE_SHOT);
        }

        NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        String appName = getString(R.string.app_name);

        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this, CHANNEL_ID)
                        .setContentTitle(appName)
                        .setContentText(title)
                        .setSmallIcon(getNotificationIcon())
                        .setPriority(Notification.PRIORITY_MAX);


        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mBuilder.setCategory(NotificationCompat.CATEGORY_MESSAGE);
        }

        // Called on every notification. Creating a channel whose id already exists keeps the
        // existing channel, and the user's importance setting is not reset.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_HIGH);
            mNotificationManager.createNotificationChannel(mChannel);
        }

        mBuilder.setContentIntent(contentIntent);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mBuilder.setColor(UITheme.getPrimary());
        }

        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        // When no ringtone was chosen, the fallback string is parsed into a Uri and passed to
        // setSound as is.
        String soundUri = settings.getString(getString(R.string.NOTIFICATION_TG_RINGTONE), "DEFAULT_SOUND");

        mBuilder.setSound(Uri.parse(soundUri));

        // Both preferences default to false, so vibration and lights are off until the user turns
        // them on. The flags are OR-ed into one bitmask.
        int defaults = 0;
        if (settings.getBoolean(getString(R.string.NOTIFICATION_TG_VIBRATE), false)) {
            defaults |= Notification.DEFAULT_VIBRATE;
        }
        if (settings.getBoolean(getString(R.string.NOTIFICATION_TG_LIGHT), false)) {
            defaults |= Notification.DEFAULT_LIGHTS;
        }

        mBuilder.setDefaults(defaults);

        String newThemesText = "";
        String updatedThemesText = "";
        // The singular string is used only for exactly 1; a count of 0 takes the plural form. The
        // count is passed as a string format argument.
        if (newThemes == 1) {
            newThemesText = getString(R.string.OneNewTheme, "" + newThemes);
        } else {
            newThemesText = getString(R.string.NewThemes, "" + newThemes);
        }

        if (updatedThemes == 1) {
            updatedThemesText = getString(R.string.OneUpdatedTheme, "" + updatedThemes);
        } else {
            updatedThemesText = getString(R.string.UpdatedThemes, "" + updatedThemes);
        }

        String[] entries = null;

        // With both counts at zero, none of the branches below run and the content text stays the
        // raw title.
        if (newThemes > 0 || updatedThemes > 0) {

            if (title != null && title.contains(";")) {

                NotificationCompat.BigTextStyle bigTextStyle = null;

                // Each list starts with its count text and a colon. Matching entries are appended
                // one per line.
                String all = newThemesText + ":\n";
                String upd = updatedThemesText + ":\n";
                // Entries are ';'-separated. Example: "N:Blue;N:Red;U:Green" gives entries = [Blue,
                // Red, Green], the new list "<new text>:\nBlue\nRed\n" and the updated list
                // "<updated text>:\nGreen\n".
                entries = title.split(";");
                // each entry is prefixed with "N:" (new) or "U:" (updated)
                for (int i = 0; i < entries.length; i++) {
                    String entry = entries[i];
                    // The first two characters (the "N:" or "U:" prefix) are cut off. The stripped
                    // text is what later shows as entries[0].
                    entries[i] = entry.substring(2, entry.length());

                    // An entry carrying neither marker is stripped but added to neither list.
                    if (entry.contains("N:")) {
                        all += entries[i] + "\n";
                    } else if (entry.contains("U:")) {
                        upd += entries[i] + "\n";
                    }
                }
                // Drops the trailing newline. If no entry landed in a list, only the newline after
                // the colon is removed, leaving "<text>:".
                String tot_N = all.substring(0, all.length() - 1);
                String tot_U = upd.substring(0, upd.length() - 1);

                // The expanded style is used only with two or more entries. A single entry is
                // shown in the collapsed content text chosen below.
                if (entries.length > 1) {

                    try {
                        bigTextStyle = new NotificationCompat.BigTextStyle();

                        bigTextStyle.setBigContentTitle(appName);

                        // Example: newThemes=2 and updatedThemes=1 give big text with the new
                        // list, a newline, then the updated list, and the summary "<new text>
                        // <updated text>". When one count is zero, only the other list and its
                        // text are kept.
                        all = tot_N + "\n" + tot_U;
                        String txt = newThemesText + " " + updatedThemesText;
                        if (newThemes == 0) {
                            txt = updatedThemesText;
                            all = tot_U;
                        }
                        if (updatedThemes == 0) {
                            txt = newThemesText;
                            all = tot_N;
                        }
                        bigTextStyle.bigText(all);

                        bigTextStyle.setSummaryText(txt);

                        mBuilder.setStyle(bigTextStyle);
                    } catch (Exception e) {
                        Log.e("GcmIntentService", "" + e.getMessage());
                    }
                }
            }

            // These branches run after the style is set and override the content text set in the
            // builder chain.
            if (newThemes > 0 && updatedThemes == 0) {
                // entries[0] is the first entry with its prefix removed. entries is null when the title
                // had no ';'.
                if (newThemes == 1 && entries != null) {
                    mBuilder.setContentText(newThemesText + ": " + entries[0]);
                } else {
                    mBuilder.setContentText(newThemesText);
                }
            }
            if (updatedThemes > 0 && newThemes == 0) {
                if (updatedThemes == 1 && entries != null) {
                    mBuilder.setContentText(updatedThemesText + ": " + entries[0]);
                } else {
                    mBuilder.setContentText(updatedThemesText);
                }
            }
            // With both kinds present, the single-entry detail is left out and only the two count
            // texts are joined.
            if (newThemes > 0 && updatedThemes > 0) {
                mBuilder.setContentText(newThemesText + " " + updatedThemesText);
            }
        }

        // The counter is incremented before the notification is posted, including when the
        // notification replaces an earlier one with the same id.
        incrementCounter();
        mBuilder.setAutoCancel(true);
        // Posting under notifyTGID replaces any theme notification that is still showing.
        mNotificationManager.notify(notifyTGID, mBuilder.build());
        // set menu updated
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = pref.edit();
        // menuSort is set back to 0 after every theme notification.
        editor.putInt("menuSort", 0);
        editor.apply();
    }

    /**
     * Read-increment-write on "nCounter" in the "UserDetails" preferences. commit writes to disk
     * synchronously before returning.
     */
    private void incrementCounter() {

        SharedPreferences settings = getSharedPreferences("UserDetails", Context.MODE_PRIVATE);
        int old = settings.getInt("nCounter", 0);
        int newV = old + 1;
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt("nCounter", newV);
        editor.commit();
    }

    /**
     * Registers the token with the server. The request carries the device id, token, version,
     * package name, device model and signing-certificate hash. When
     * FirebaseController.SEND_TOKEN_TO_FIREBASE is set, the same data is mirrored to Firestore.
     * The HTTP post is asynchronous. TOKEN is stored only when the response body reports success,
     * so onNewToken will register the same token again if the server refused it.
     */
    private void sendRegistrationToServer(final String token) {

        RequestParams params = new RequestParams();
        params.put("deviceID", getDeviceID());
        params.put("token", token);
        params.put("version", Utility.getVersionInfo(this));
        params.put("pkg", getPackageName());
        params.put("model", Build.BRAND + " " + Build.MODEL + " " + Build.VERSION.RELEASE);
        // If the lookup fails, the form gets the string "-1" while the Firestore map keeps the int
        // -1. Catching NullPointerException covers a package with no signatures array.
        int hash = -1;
        try {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
            hash = packageInfo.signatures[0].hashCode();
            params.put("hash", hash);
        } catch (PackageManager.NameNotFoundException | NullPointerException e) {
            params.put("hash", "-1");
            e.printStackTrace();
        }

        // The Firestore write is made no matter how the HTTP post below turns out.
        if (FirebaseController.SEND_TOKEN_TO_FIREBASE) {
            Map<String, Object> map = new HashMap<>();
            map.put("token", token);
            map.put("version", Utility.getVersionInfo(this));
            map.put("model", Build.BRAND + " " + Build.MODEL + " " + Build.VERSION.RELEASE);
            map.put("hash", hash);
            FirebaseController.getInstance().setFirestoreUsersData(Utility.getID(this), map);
        }

        try {
            // Make RESTful webservice call using AsyncHttpClient object
            Utility.runOnUIThread(new Runnable() {
                @Override
                public void run() {
                    aClient.post(MyFirebaseMessagingService.this, Security.getRegisterUrl(), params, new AsyncHttpResponseHandler() {
                        @Override
                        public boolean getUseSynchronousMode() {
                            return false;
                        }

                        // When the response returned by REST has Http response code '200'
                        @Override
                        public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                            // The sent flag becomes true for any successful HTTP status, before
                            // the body is checked. Only TOKEN depends on the body.
                            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                            preferences.edit().putBoolean(SENT_TOKEN_TO_SERVER, true).apply();

                            try {
                                String res = new String(response, "UTF-8");
                                Log.i(TAG, "response: " + res);
                                try {
                                    JSONObject obj = new JSONObject(res);
                                    // When the JSON response has status boolean value assigned with true
                                    String message = obj.getString("message");
                                    String error = obj.getString("error");
                                    String success = obj.getString("success");

                                    // Boolean.parseBoolean returns true only for "true" (ignoring
                                    // case), so any other error value counts as no error. Example:
                                    // {"error":"false","success":"1","message":"…"} stores the
                                    // token; "success":"0" does not.
                                    boolean err = Boolean.parseBoolean(error);
                                    int succ = Integer.parseInt(success);
                                    if (err == false && succ > 0) {
                                        preferences.edit().putString(TOKEN, token).apply();
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            } catch (UnsupportedEncodingException e) {
                                e.printStackTrace();
                            }
                        }

                        // When the response returned by REST has Http response code other than '200'
                        @Override
                        public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                            // Any failed request clears the sent flag and shows a toast chosen by
                            // status code. The token is not stored.
                            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                            preferences.edit().putBoolean(SENT_TOKEN_TO_SERVER, false).apply();
                            // When Http response code is '404'
                            if (statusCode == 404) {
                                Toast.makeText(getApplicationContext(), "Requested resource not found", Toast.LENGTH_SHORT).show();
                            }
                            // When Http response code is '500'
                            else if (statusCode == 500) {
                                Toast.makeText(getApplicationContext(), "Something went wrong at server end", Toast.LENGTH_SHORT).show();
                            }
                            // When Http response code other than 404, 500
                            else {
                                Toast.makeText(
                                        getApplicationContext(),
                                        "Unexpected Error occcured! [Most common Error: Device might not be connected to Internet or remote server is not up and running], check for other errors as well",
                                        Toast.LENGTH_SHORT).show();
                            }
                            Log.i(TAG, "Token error: " + statusCode);
                        }
                    });
                }
            });
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Subscribes to every topic in TOPICS, asynchronously. It does nothing when the token is empty
     * or "token_subscribed" is already true. The flag is set only when the "themes" subscription
     * completes successfully, so calls made before that, or after it failed, subscribe to all
     * topics again.
     */
    public static void subscribeTopics(final Context context, final String token) throws IOException {

        final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);

        // Only subscribe when there is a token and topics are not yet subscribed
        if (!TextUtils.isEmpty(token) && !sharedPreferences.getBoolean("token_subscribed", false)) {

            // Start subscription
            for (final String topic : TOPICS) {

                // Subscribe to topic
                FirebaseMessaging.getInstance().subscribeToTopic(topic)
                        .addOnCompleteListener(new OnCompleteListener<Void>() {
                            @Override
                            public void onComplete(Task<Void> task) {
                                if (topic.equals("themes") && task.isSuccessful()) {
                                    // onComplete fires on failure too; only a "themes"
                                    // subscription that succeeded sets the flag.
                                    sharedPreferences.edit().putBoolean("token_subscribed", true).apply();
                                }
                            }
                        });
            }
        }
    }

    /**
     * Shows the update prompt under notification id 1, so repeated prompts replace each other. The
     * link is the store page for this package with ".beta" removed, unless the push supplied a
     * url. The text is the pushed msg or the default AppUpdate string. Example: package "a.b.beta"
     * becomes "a.b". The channel id comes from a string resource and is created with default
     * importance.
     */
    private void update(final Context context, String msg, String url) {
        try {

            String appPackage = context.getPackageName().replace(".beta", "");;
            String link = "https://play.google.com/store/apps/details?id=" + appPackage;
            if (url != null) {
                link = url;
            }

            String text = context.getString(R.string.AppUpdate);

            if (msg != null) {
                text = msg;
            }

            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            PendingIntent contentIntent = null;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // Without FLAG_ONE_SHOT, the prompt's intent can open the link more than once.
                contentIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
            } else {
                contentIntent = PendingIntent.getActivity(context, 0, intent, 0);
            }

            String tgChannel = getString(R.string.default_notification_channel_id);

            String appName = context.getString(R.string.app_name);
            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(getApplicationContext(), tgChannel)
                    .setContentTitle(appName)
                    .setContentText(text)
                    .setWhen(System.currentTimeMillis())
                    .setContentIntent(contentIntent)
                    .setDefaults(Notification.DEFAULT_SOUND)
                    .setAutoCancel(true)
                    .setColor(UITheme.getAccent())
                    .setSmallIcon(getNotificationIcon());

            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                manager.createNotificationChannel(new NotificationChannel(tgChannel, tgChannel, NotificationManager.IMPORTANCE_DEFAULT));
            }

            manager.notify(1, mBuilder.build());
            Log.i(TAG, "update " + link);
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }
    }

    /**
     * Returns the versionCode of a separate package, or 0 when it is not installed. A pushed
     * version of 1 or more therefore also triggers updatePlus on devices without that package.
     */
    private static int getPlusVersion(Context context) {
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo("org.telegram.gold", 0);
            return pInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "Could not get package name: " + e);
        }
        return 0;
    }

    /**
     * Same flow as update, but for the separate package. It uses notification id 2, the shared
     * high-importance CHANNEL_ID set through setChannelId, and the system info icon. A url or
     * message from the push overrides the default link and PlusUpdate text.
     */
    private void updatePlus(final Context context, String message, String url) {
        try {

            String link = "https://play.google.com/store/apps/details?id=org.telegram.gold";
            if (url != null) {
                link = url;
            }

            String text = context.getString(R.string.PlusUpdate);
            if (message != null) {
                text = message;
            }

            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            PendingIntent contentIntent = null;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                contentIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
            } else {
                contentIntent = PendingIntent.getActivity(context, 0, intent, 0);
            }

            String appName = context.getString(R.string.app_name);

            Notification mBuilder = new NotificationCompat.Builder(context)
                    .setContentTitle(appName)
                    .setContentText(text)
                    .setChannelId(CHANNEL_ID)
                    .setWhen(System.currentTimeMillis())
                    .setContentIntent(contentIntent)
                    .setDefaults(Notification.DEFAULT_SOUND)
                    .setAutoCancel(true)
                    .setSmallIcon(android.R.drawable.ic_dialog_info)
                    .build();

            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_HIGH));
            }
            manager.notify(2, mBuilder);

        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }
    }

    @Override
    public void onMessageReceived(final RemoteMessage remoteMessage) {

        // These defaults apply only when the data map is empty. With a non-empty map, a missing
        // key gives null, which is why the theme counts are null-checked later.
        String tg_msg = null, tg_new_th = "0", tg_upd_th = "0", n_key = "0", app_update = null, test_msg = null, plus_update = null, load_app = null;

        Bundle bundle = new Bundle();
        // Only non-empty payloads are logged to analytics. The bundle keeps the whole data map as
        // a string plus each special key that is present.
        if (remoteMessage.getData().size() > 0) {

            tg_msg = remoteMessage.getData().get(TG_MSG);
            tg_new_th = remoteMessage.getData().get(TG_NEW_THEMES);
            tg_upd_th = remoteMessage.getData().get(TG_UPDATED_THEMES);
            n_key = remoteMessage.getData().get(N_KEY);
            app_update = remoteMessage.getData().get(APP_UPDATE);
            test_msg = remoteMessage.getData().get(TEST_MSG);
            plus_update = remoteMessage.getData().get(PLUS_APP_UPDATE);
            load_app = remoteMessage.getData().get(APP_LOAD);
            bundle.putString("data", remoteMessage.getData().toString());

            if (app_update != null) {
                bundle.putString("appUpdate", app_update);
            }
            if (test_msg != null) {
                bundle.putString("testMsg", test_msg);
            }
            if (tg_msg != null) {
                bundle.putString("msg", tg_msg);
            }
            if (plus_update != null) {
                bundle.putString("plusAppUpdate", plus_update);
            }
            if (load_app != null) {
                bundle.putString("loadSettings", load_app);
            }

            bundle.putString("version", Utility.getVersionInfo(App.applicationContext));
            FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(App.applicationContext);
            mFirebaseAnalytics.logEvent("onMessageReceived", bundle);
        }

        Log.d(TAG, "msg: " + tg_msg + " /  new: " + n_key + " /  updated: " + app_update + " load " + load_app);

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        if (tg_msg != null) {
            // A "t" of "UPDATE" takes its version from "n" and uses the default text and link. It
            // returns whether or not the version is newer, so no theme handling follows.
            if (tg_msg.equals(APP_UPDATE)) {
                if (n_key != null && Integer.parseInt(n_key) > getAppVersion(getApplicationContext())) {
                    update(getApplicationContext(), null, null);
                }
                return;
            } else if (tg_msg.equals(TEST_MSG)) {
                return;
            } else if (tg_msg.equals(preferences.getString("lastMsg", ""))) {
                return;
            } else {
                SharedPreferences.Editor ed = preferences.edit();
                ed.putString("lastMsg", tg_msg);
                ed.apply();
            }
        } else if (app_update != null) {
            // The "msg" and "url" keys, when present, replace the default prompt text and store
            // link.
            int v = Integer.parseInt(app_update);
            String msg = null;
            try {
                msg = remoteMessage.getData().get(UPDATE_MSG);
            } catch (Exception e) {
                Log.e(TAG, e.toString());
            }
            String url = null;
            try {
                url = remoteMessage.getData().get(UPDATE_URL);
            } catch (Exception e) {
                Log.e(TAG, e.toString());
            }
            if (v > getAppVersion(getApplicationContext())) {
                update(getApplicationContext(), msg, url);
            }
            return;
        } else if (test_msg != null) {
            return;
        } else if (plus_update != null) {
            // Compared with getPlusVersion, which is 0 when the other package is absent.
            int plus_v = Integer.parseInt(plus_update);
            String msg = null;
            try {
                msg = remoteMessage.getData().get(UPDATE_MSG);
            } catch (Exception e) {
                Log.e(TAG, e.toString());
            }
            String url = null;
            try {
                url = remoteMessage.getData().get(UPDATE_URL);
            } catch (Exception e) {
                Log.e(TAG, e.toString());
            }
            if (plus_v > getPlusVersion(getApplicationContext())) {
                updatePlus(getApplicationContext(), msg, url);
            }
            return;
        } else if (load_app != null) {
            Log.e(TAG, "LOAD isApplicationVisible " + App.isApplicationVisible());
            // A load request only zeroes these two stored values. The app hears about it only if
            // it is visible right now; otherwise the zeroed values stay for later.
            SharedPreferences.Editor ed = preferences.edit();
            ed.putLong("lastConfig", 0);
            ed.putLong("lastIn", 0);
            ed.apply();
            if (App.isApplicationVisible()) {
                Intent intent = new Intent(NOTIFICATION_RECEIVED);
                intent.putExtra(LOAD_DATA_NOTIFICATION, 1);
                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
            }
            return;
        }

        // Reached when "t" held a new text, or when no special key was present. A missing count
        // stays 0.
        int newThemes = 0;
        if (tg_new_th != null) {
            newThemes = Integer.parseInt(tg_new_th);
        }
        int updatedThemes = 0;
        if (tg_upd_th != null) {
            updatedThemes = Integer.parseInt(tg_upd_th);
        }

        // The load time, the static theme list and the stored Themes-D.xml file are reset before
        // the app is told, so the broadcast or notification comes after the reset.
        Globals.getInstance().setLoadTime(0);
        Globals.TELEGRAM_THEMES = null;
        File file = new File(getFilesDir() + "/Themes-D.xml");
        if (file.exists()) {
            file.delete();
        }

        // A visible app gets the counts by local broadcast. Because showNotificationIfAppIsOpen is
        // false, no system notification follows.
        if (App.isApplicationVisible()) {

            Intent intent = new Intent(NOTIFICATION_RECEIVED);
            intent.putExtra("N", newThemes);
            intent.putExtra("U", updatedThemes);

            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
            if (showNotificationIfAppIsOpen == false) {
                return;
            }
        }

        // The user setting suppresses only the system notification. The reset above has already
        // happened.
        boolean disableNotifications = PreferenceManager.getDefaultSharedPreferences(this).getBoolean(getString(R.string.DISABLE_TG_NOTIFICATIONS), false);
        if (!disableNotifications) {
            sendNotification(tg_msg, newThemes, updatedThemes);
        }
    }

    /**
     * Ignores a token equal to the one already accepted by the server; otherwise it registers the
     * token and subscribes to topics. Registration is asynchronous, so the catch only covers
     * errors raised while starting the request or the subscriptions. Those errors clear the sent
     * flag.
     */
    @Override
    public void onNewToken(final String newToken) {

        Log.d(TAG, "Refreshed token");

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        try {
            if (newToken.equals(preferences.getString(TOKEN, ""))) {
                return;
            }

            sendRegistrationToServer(newToken);

            // Subscribe to topics
            subscribeTopics(MyFirebaseMessagingService.this, newToken);
        } catch (Exception e) {
            Log.d(TAG, "Failed to complete token refresh", e);
            preferences.edit().putBoolean(SENT_TOKEN_TO_SERVER, false).apply();
        }
    }
}
