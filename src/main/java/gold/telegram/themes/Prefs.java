/*
 * Holds the keys for the app's default SharedPreferences (theme, notification, network and cache
 * settings) and two helpers that read them. One helper decides whether analytics may run and the
 * other whether a network transfer may start.
 */
package gold.telegram.themes;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;

public class Prefs {
    public final static String NIGHT_MODE = "prefNightMode";
    public final static String PRIMARY_COLOR = "prefColorPrimary";
    public static final String ADD_SHORTCUT = "prefAddShortcut";
    public final static String ALLOW_LOGGING = "prefAllowLogging";
    public final static String SHOW_TELEGRAM_THEMES = "prefTelegramThemes";
    public final static String DOWNLOAD_TG_THEME = "prefDownloadPahKey";
    public final static String UPLOAD_TG_THEME = "prefUploadThemeKey";
    public final static String USE_MOBILE_NET = "prefUseMobileData";
    public final static String SHOW_FIRST_START = "prefShowFirstStart";
    public final static String BASE_COLOR = "prefBaseTheme";

    //notifications
    public final static String DISABLE_PLUS_NOTIFICATIONS = "disableNotify";
    public final static String DISABLE_TG_NOTIFICATIONS = "disableTgNotify";
    public final static String DISABLE_ALL_NOTIFICATIONS = "disableAllNotify";
    public final static String NOTIFICATION_RINGTONE = "notificationRingtone";
    public final static String NOTIFICATION_LIGHT = "notificationLight";
    public final static String NOTIFICATION_VIBRATE = "notificationVibrate";
    public final static String NOTIFICATION_TG_RINGTONE = "notificationTgRingtone";
    public final static String NOTIFICATION_TG_LIGHT = "notificationTgLight";
    public final static String NOTIFICATION_TG_VIBRATE = "notificationTgVibrate";

    public static final String CLEAR_TG_CACHE = "prefClearCacheKey";

    public static SharedPreferences getPrefs(Context context){
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static boolean allowAnalytics(Context context) {
        // Analytics stay off until the user has stored true under ALLOW_LOGGING.
        return getPrefs(context).getBoolean(ALLOW_LOGGING, false);
    }

    public static boolean allowNetwork(Context context) {
        // Returns true only when an active network exists, is available and is not roaming. It
        // must also be either a non-mobile network or a case where the USE_MOBILE_NET setting
        // (true when unset) allows mobile data. For example, Wi-Fi passes whatever the setting is,
        // while mobile data with the setting false fails. A null active network short-circuits to
        // false before any further calls.
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm.getActiveNetworkInfo() != null && cm.getActiveNetworkInfo().isAvailable() && ! cm.getActiveNetworkInfo().isRoaming() &&
                (getPrefs(context).getBoolean(USE_MOBILE_NET, true) || cm.getActiveNetworkInfo().getType() != ConnectivityManager.TYPE_MOBILE);
    }
}
