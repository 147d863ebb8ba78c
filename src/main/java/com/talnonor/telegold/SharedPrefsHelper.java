/*
 * Wraps one private preferences file holding the first-launch time, the two developer-popup flags
 * and, per offered version code, when the update dialog was last shown. init must run before any
 * other method, as prefs stays null until then. Writes use apply, which saves in the background.
 */
package com.talnonor.telegold;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedPrefsHelper {
    private static final String NAME = "prefs";
    /**
     * Shared by all callers; each init call replaces it.
     */
    private static SharedPreferences prefs;
    
    private static final String INSTALL_TIME_KEY = "install_time";
    private static final String FOLLOWED_DEV_KEY = "followed_dev";
    private static final String ENABLE_FOLLOW_POPUP_KEY = "enable_follow_popup";
    private static final String LAST_UPDATE_PROMPT_PREFIX = "last_prompt_time_";

    public static void init(Context context) {
        prefs = context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    public static boolean hasInstallTime() {
        return prefs.contains(INSTALL_TIME_KEY);
    }

    public static long getInstallTime() {
        return prefs.getLong(INSTALL_TIME_KEY, 0);
    }

    public static void saveInstallTime(long time) {
        prefs.edit().putLong(INSTALL_TIME_KEY, time).apply();
    }

    public static boolean hasFollowedDeveloper() {
        return prefs.getBoolean(FOLLOWED_DEV_KEY, false);
    }

    public static void setFollowedDeveloper(boolean followed) {
        prefs.edit().putBoolean(FOLLOWED_DEV_KEY, followed).apply();
    }

    public static boolean isFollowPopupEnabled() {
        // Defaults to true, so the popup is on until something stores false.
        return prefs.getBoolean(ENABLE_FOLLOW_POPUP_KEY, true);
    }

    public static void setFollowPopupEnabled(boolean enabled) {
        prefs.edit().putBoolean(ENABLE_FOLLOW_POPUP_KEY, enabled).apply();
    }

    /**
     * The key joins the prefix and code, e.g. last_prompt_time_5; the default 0 lets a
     * never-offered version pass any interval check.
     */
    public static long getLastUpdatePromptTime(int versionCode) {
        return prefs.getLong(LAST_UPDATE_PROMPT_PREFIX + versionCode, 0);
    }

    public static void setLastUpdatePromptTime(int versionCode, long time) {
        prefs.edit().putLong(LAST_UPDATE_PROMPT_PREFIX + versionCode, time).apply();
    }
}
