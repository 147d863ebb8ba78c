/*
 * Sets up handles shared by the whole process when the process starts: the application context, a
 * handler on the main thread, the database handler, the app's version code and the chosen theme
 * colours. It then counts activity starts and resumes through lifecycle callbacks, so any code can
 * ask whether some screen is visible or in the foreground. The static remote config fields are
 * only declared here and are filled in elsewhere.
 */
package gold.telegram.themes;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;

/**
 * The application. Holds the shared handles and the remote config values that SplashActivity
 * loads, and tracks whether an activity is started (visible) or resumed (in the foreground).
 */
public class App extends Application {
    private static final String TAG = "App";
    /**
     * Set in onCreate, so getInstance returns null only before the Application object is created.
     */
    private static App instance;
    public static volatile Context applicationContext;
    public static volatile Handler applicationHandler;
    public static DatabaseHandler databaseHandler;
    public static int versionCode;
    public static long timeOut;

    // remote config
    public static int TEMP_VERSION, Refresh, RefreshI, ACTION_K, AD_BANNER_SIZE;
    public static String UPLOADER_BOT;
    public static long LAST_CONFIG;
    public static boolean SHOW_USER_INFO, SHOW_CHANNEL_INFO, SHOW_POPUP_MENU, SHOW_GDPR, OPEN_I, LOAD_I, ACTION_I,
            LOAD_THEMES, LOAD_THEMES_BACKUP, STARTAPP_ADS, SHOW_BACK_AD, SHOW_AD_IN_MAIN, SHOW_AD_ONLY_FOREGROUND,
            COLLAPSIBLE_BANNER;

    /**
     * Raised in onStart/onResume callbacks and lowered in the matching onStop/onPause callbacks.
     * Each is the number of activities currently between those two points.
     */
    private static int startedActivities, resumedActivities;

    public static App getInstance() {
        return instance;
    }

    public static boolean isApplicationVisible() {
        // When one screen opens another, the new one starts before the old one stops, so this
        // stays true through the switch.
        return startedActivities > 0;
    }

    public static boolean isApplicationInForeground() {
        // The old screen pauses before the new one resumes, so this can be false for a moment
        // during a switch between screens.
        return resumedActivities > 0;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        applicationContext = getApplicationContext();
        // Bound to the main looper, so anything posted through it runs on the UI thread.
        applicationHandler = new Handler(getMainLooper());
        databaseHandler = DatabaseHandler.getInstance(this);
        try {
            // If the package lookup fails, versionCode keeps its default of 0.
            versionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // Colours are loaded before any activity is created, so screens that read
        // UITheme.getPrimary in their onCreate get the chosen colour.
        UITheme.updateColors(this);

        startedActivities = resumedActivities = 0;
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
                startedActivities++;
            }

            @Override
            public void onActivityResumed(Activity activity) {
                resumedActivities++;
            }

            @Override
            public void onActivityPaused(Activity activity) {
                resumedActivities--;
            }

            @Override
            public void onActivityStopped(Activity activity) {
                startedActivities--;
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });
    }
}
