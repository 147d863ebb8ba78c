/*
 * Runs the splash screen that, before opening the main screen, refreshes remote configuration, may
 * load and show an interstitial ad, and loads the theme list. onCreate calls setADS, which reads
 * the remote config node only when the cached copy is missing or older than its refresh window;
 * saveDatabaseLocally or the fallback then hands off to checkIfShowInterstitial, which may start
 * an ad and then calls loadTelegramThemes. Theme loading runs on a background XML task or a
 * storage download and reports back through asyncComplete or asyncIncomplete, which either open
 * the main screen or pick a backup source and finally show an error and close. The ad callbacks, a
 * five-second timer and the data callbacks share the flags loadedMain, adShown, asyncComplete and
 * asyncIncomplete to decide who opens the main screen, and loadMain ignores every call after the
 * first.
 */
package gold.telegram.themes.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.format.DateUtils;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import gold.telegram.themes.App;
import gold.telegram.themes.Constants;
import gold.telegram.themes.Globals;
import gold.telegram.themes.InterstitialAdManager;
import gold.telegram.themes.R;
import gold.telegram.themes.UITheme;
import gold.telegram.themes.firebase.FirebaseController;
import gold.telegram.themes.interfaces.AsyncLoadDelegate;
import gold.telegram.themes.interfaces.InterstitialAdManagerDelegate;
import gold.telegram.themes.tasks.FirebaseStorageTask;
import gold.telegram.themes.tasks.LoadTelegramXmlAsync;

import java.io.File;

public class SplashActivity extends AppCompatActivity implements AsyncLoadDelegate {

    /**
     * URL is static and reassigned by loadTelegramThemes and loadTelegramAsyncTask, so it holds
     * the source tried last; asyncIncomplete compares it with URL_BACKUP_D to pick the next
     * source, and it keeps its value across instances within one process.
     */
    private static String URL = Constants.PATHS.TELEGRAM_PATH_THEMES_D;
    private static String URL_BACKUP_D = Constants.PATHS.TELEGRAM_PATH_THEMES_D_BACKUP;
    private static String URL_BACKUP = Constants.PATHS.TELEGRAM_PATH_THEMES;
    private static String TAG = "SplashActivity";
    /**
     * When true, loadTelegramAsyncTask sends every load to the storage download instead of the XML
     * task, and loadThemesFromFireStorage picks the non-secure server path.
     */
    public static boolean FORCE_FIREBASE = false;
    private static final boolean forceJSON = false;
    /**
     * When true, checkIfShowInterstitial requests an ad regardless of the interval and
     * showInterstitialAd skips show() and goes to processFailedToShow, which clears this flag
     * before its retry.
     */
    public static boolean forceGoogleAdFailedToShow = false;
    public static final boolean forceGoogleAdFailedToLoad = false;

    /**
     * Error code that showServerError saved while an ad was shown; onAdDismissed passes it back to
     * showServerError. Stays -1 until then.
     */
    private int fromError = -1;
    private ImageView logoIv;
    private TextView titleTv, dataTv;
    private Handler iHandler, mHandler;
    private boolean timerRunning, loadedMain;
    private AlphaAnimation fadeIn = new AlphaAnimation(0.0f, 1.0f);
    private String G_AD_UNIT_ID = "ca-app-pub-0000000000000000/0000000000";
    private Bundle analyticsBundle = new Bundle();
    /**
     * serverErrorDelay is the pause in milliseconds before forceServerErrorList reports its
     * replayed error.
     */
    private long time, serverErrorDelay = 1000L;

    /**
     * Counts storage download attempts; showServerError stops falling back to storage once this
     * reaches 2.
     */
    private int firebaseCount;
    /**
     * 600000 ms, i.e. ten minutes: cached themes younger than this skip the network.
     */
    private final static int REFRESH_TIME = 600000;
    /**
     * needToShowInterstitial makes asyncComplete wait for an ad instead of opening main; adShown
     * is set by onAdShowed and cleared by onGoogleAdFailed, and both the fallback timer and
     * showServerError check it.
     */
    private boolean needToShowInterstitial, adShown;
    private boolean TEST_LOAD_INTERSTITIAL = false;
    /**
     * Outcome of the latest theme load; asyncIncomplete also tells the ad callbacks to show the
     * error rather than open the main screen.
     */
    private boolean asyncComplete, asyncIncomplete;

    private boolean forceMainLoad = false;
    /**
     * When true, loadTelegramThemes skips networking and replays the error chosen by
     * serverErrorNumber through forceServerErrorList.
     */
    private boolean forceServerError = false;
    private int serverErrorNumber = -1;
    /**
     * asyncErrors counts consecutive load failures and picks the backup URL; notSecureError allows
     * one retry over the non-secure path after a SocketException; errors counts ad failures and
     * caps loadNextInterstitial at five.
     */
    int asyncErrors = 0;
    int notSecureError = 0;
    private int errors;
    /**
     * Set once processFailedToShow has run, so a later show failure is not retried again and the
     * next show is posted through a thread.
     */
    boolean showUsingThread = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        logD("onCreate");

        // On Lollipop and above the layout extends under a transparent status bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            getWindow().setStatusBarColor(Color.TRANSPARENT);
        }

        // Colors are refreshed before the primary color is read for the window background.
        UITheme.updateColors(this);
        getWindow().getDecorView().setBackgroundColor(UITheme.getPrimary());
        setContentView(R.layout.splash_screen);

        logoIv = findViewById(R.id.splashLogo);
        titleTv = findViewById(R.id.splashTitleTv);
        dataTv = findViewById(R.id.splashDataTv);

        // Both views share one animation; it begins on the next drawn frame, so the duration and
        // fill set below still apply, and fill-after keeps the views fully opaque at the end.
        logoIv.startAnimation(fadeIn);
        titleTv.startAnimation(fadeIn);
        fadeIn.setDuration(1200);
        fadeIn.setFillAfter(true);

        // Created on the main thread, this handler lets updateDataTv and updateLoading be called
        // from background tasks; they must not be called before this line runs.
        mHandler = new Handler();

        Globals.SHOW_TELEGRAM_THEMES = true;
        // Starts the config, ad and theme-load chain.
        setADS();
    }

    /**
     * Replays a failed theme load without networking: requests an ad, sets firebaseCount to 3 so
     * showServerError skips the storage fallback, then after serverErrorDelay feeds a mapped error
     * text to asyncIncomplete in place of a task result.
     */
    private void forceServerErrorList() {
        logD("forceServerErrorList serverErrorNumber " + serverErrorNumber + " fromError " + fromError + " serverErrorDelay " + serverErrorDelay);
        needToShowInterstitial = true;
        showInterstitials();
        final String url = Globals.FULL_SERVER_URL;
        firebaseCount = 3;
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                String error = "ConnectException";
                if (serverErrorNumber == 0) {
                    error = "ConnectException";
                } else if (serverErrorNumber == 1) {
                    error = "IOException";
                } else if (serverErrorNumber == 2) {
                    error = "STOP";
                } else if (serverErrorNumber == 3) {
                    error = "InputStreamReader";
                } else if (serverErrorNumber == 4) {
                    // Marking the non-secure retry as used makes the SocketException branch go
                    // straight to error 4.
                    notSecureError = 1;
                    error = "SocketException";
                } else if (serverErrorNumber == 5) {
                    error = "SocketTimeoutException: failed to connect";
                } else if (serverErrorNumber == 6) {
                    error = "SocketTimeoutException: timeout";
                } else if (serverErrorNumber == -1) {
                    // A null error reaches the generic error in asyncIncomplete; numbers not
                    // listed keep "ConnectException".
                    error = null;
                } else if (serverErrorNumber == 7) {
                    error = "FileNotFoundException";
                } else if (serverErrorNumber == 8) {
                    error = "UnknownHostException";
                }
                asyncIncomplete(error, url);
            }
        }, serverErrorDelay);
    }

    /**
     * Returns -1 if the package lookup fails; readDatabaseConfig compares this with TEMP_VERSION.
     */
    private int getAppVersionCode() {
        int appVersionCode = -1;
        try {
            appVersionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return appVersionCode;
    }

    /**
     * Returns false when the key is missing or not a Boolean; otherwise delegates to the
     * three-argument form, which reads the child again.
     */
    private boolean getDatabaseBoolean(DataSnapshot dataSnapshot, String tag) {
        Object value = dataSnapshot.child(tag).getValue();
        if (!(value instanceof Boolean)) {
            return false;
        }
        logD("getDatabaseBoolean tag:" + tag + " " + value);
        return getDatabaseBoolean(dataSnapshot, tag, false);
    }

    /**
     * Same as the two-argument form but with a caller-chosen default; saveDatabaseLocally uses it
     * with true for COLLAPSIBLE_BANNER.
     */
    private boolean getDatabaseBoolean(DataSnapshot dataSnapshot, String tag, boolean defValue) {
        Object value = dataSnapshot.child(tag).getValue();
        if (!(value instanceof Boolean)) {
            return defValue;
        }
        logD("getDatabaseBoolean tag:" + tag + " " + value);
        return (boolean) value;
    }

    /**
     * Missing or non-numeric values give 0. The database client returns whole numbers as Long,
     * which is narrowed to int; values outside the int range keep only their low 32 bits.
     */
    private int getDatabaseInt(DataSnapshot dataSnapshot, String tag) {
        Object value = dataSnapshot.child(tag).getValue();
        if (!(value instanceof Long) && !(value instanceof Integer)) {
            return 0;
        }
        return (int) (long) value;    }

    /**
     * A missing key gives null; a non-String value throws ClassCastException, which
     * saveDatabaseLocally catches.
     */
    private String getDatabaseString(DataSnapshot dataSnapshot, String tag) {
        return (String) dataSnapshot.child(tag).getValue();
    }

    /**
     * Called by a theme-load task on success. Resetting asyncErrors and asyncIncomplete lets a
     * later failure start the backup sequence afresh.
     */
    @Override
    public void asyncComplete(String url) {
        analyticsBundle.putString("host", url);
        analyticsBundle.putString("needToShowInterstitial", "" + needToShowInterstitial);
        analyticsBundle.putString("asyncErrors", "" + asyncErrors);
        FirebaseController.getInstance().sendAnalytics("asyncComplete", analyticsBundle);
        logD("asyncComplete host " + url + " needToShowInterstitial " + needToShowInterstitial);
        asyncErrors = 0;
        asyncIncomplete = false;
        // Load time is recorded only when themes were parsed; loadTelegramThemes compares it with
        // REFRESH_TIME to decide whether to reuse the cache.
        if (Globals.THEMES != null) {
            updateDataTv(R.string.DataLoaded);
            Globals.updatedImages.clear();
            Globals.getInstance().setLoadTime(System.currentTimeMillis());
        }
        // Set before the branch so onGoogleAdFailed can open the main screen if the ad fails while
        // the splash waits.
        asyncComplete = true;
        // With an ad pending, the main screen is opened by onAdDismissed, or by the five-second
        // timer if no ad has been shown by then; otherwise it opens at once.
        if (needToShowInterstitial) {
            updateDataTv(getString(R.string.PleaseWait) + "\n" + getString(R.string.LoadingData));
            runTimerIfInterstitialFails(5000);
        } else {
            loadMain();
        }
    }

    /**
     * Called by a theme-load task on failure with an error text, or null. Substring checks route
     * it either to a backup load or to showServerError with a code from 0 to 6, or -1.
     */
    @Override
    public void asyncIncomplete(String error, String url) {
        asyncIncomplete = true;
        logD("asyncIncomplete result " + error + " asyncErrors " + asyncErrors + " notSecureError " + notSecureError);
        asyncErrors++;
        analyticsBundle.putString("result", error);
        analyticsBundle.putString("asyncErrors", "" + asyncErrors);
        if (url != null)
            analyticsBundle.putString("host", url);
        FirebaseController.getInstance().sendAnalytics("asyncIncomplete", analyticsBundle);
        if (error != null) {
            // Backup choice: normally URL_BACKUP_D; if the failing source already was
            // URL_BACKUP_D, the primary D path; from the third failure on, URL_BACKUP. For
            // example, a first failure on the primary gives URL_BACKUP_D, a second (now on that
            // URL) gives the primary again, and a third gives URL_BACKUP.
            String backupUrl = URL_BACKUP_D;
            if (asyncErrors > 2) {
                backupUrl = URL_BACKUP;
            } else if (URL.equals(URL_BACKUP_D)) {
                backupUrl = Constants.PATHS.TELEGRAM_PATH_THEMES_D;
            }
            // Order matters: InputStreamReader is matched first, so a message naming it goes to a
            // backup even if it also names another exception. The LOAD_THEMES_BACKUP setting
            // decides whether backups use the storage download.
            if (error.contains("InputStreamReader")) {
                loadTelegramAsyncTask(backupUrl, App.LOAD_THEMES_BACKUP);
                updateDataTv(R.string.DataLoaded);
            } else if (error.contains("FileNotFoundException")) {
                loadTelegramAsyncTask(backupUrl, App.LOAD_THEMES_BACKUP);
            } else if (error.contains("UnknownHostException")) {
                // An unresolvable host is retried at a fixed server address passed through
                // onServer.
                backupUrl = Constants.PATHS.onServer("http://203.0.113.10/plus/telegram/backups/Themes-D.xml");
                loadTelegramAsyncTask(backupUrl, App.LOAD_THEMES_BACKUP);
            } else if (error.contains("ConnectException")) {
                showServerError(0);
            } else if (error.contains("IOException")) {
                showServerError(1);
            } else if (error.equals("STOP")) {
                showServerError(2);
            } else if (error.contains("SocketException")) {
                // Only the first SocketException is retried, over the non-secure path; later ones
                // show error 4.
                if (notSecureError < 1) {
                    notSecureError++;
                    backupUrl = Constants.PATHS.TELEGRAM_PATH_NOT_SECURE + "logs/Themes-D.xml";
                    loadTelegramAsyncTask(backupUrl, App.LOAD_THEMES_BACKUP);
                } else {
                    showServerError(4);
                }
            } else if (error.contains("SocketTimeoutException: failed to connect")) {
                showServerError(5);
            } else if (error.contains("SocketTimeoutException: timeout")) {
                showServerError(6);
            } else {
                // Unrecognised texts, and null below, give the generic error -1, which
                // showServerError answers with a storage attempt while firebaseCount is below 2.
                showServerError(-1);
            }
        } else {
            showServerError(-1);
        }
    }

    /**
     * Requests a new interstitial through InterstitialAdManager, whose callbacks choose between
     * showing the ad, opening the main screen or showing the deferred error. After more than four
     * ad failures it resets the counter and loads nothing, so the flow goes on without an ad.
     */
    private void loadNextInterstitial(final int x) {
        if (errors > 4) {
            logD("loadNextInterstitial errors " + errors);
            errors = 0;
            return;
        }
        logD("loadNextInterstitial x: " + x);
        // Both flags are read from the values saveDatabaseLocally stored, before the callbacks
        // below use them.
        App.SHOW_AD_IN_MAIN = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("SHOW_AD_IN_MAIN", false);
        App.SHOW_AD_ONLY_FOREGROUND = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("SHOW_AD_ONLY_FOREGROUND", false);
        new InterstitialAdManager(this, G_AD_UNIT_ID, new InterstitialAdManagerDelegate() {
            @Override
            public void onAdLoaded() {
                logD("onAdLoaded loadedMain " + loadedMain + " asyncIncomplete " + asyncIncomplete + " SHOW_AD_IN_MAIN " + App.SHOW_AD_IN_MAIN);
                // With SHOW_AD_IN_MAIN off the ad is shown here; with it on, the splash opens the
                // main screen as long as the data load has not failed, and shows the ad itself
                // only when the load failed, ahead of the error.
                if (!App.SHOW_AD_IN_MAIN) {
                    showInterstitialAd();
                } else {
                    if (!loadedMain && !asyncIncomplete) {
                        loadMain();
                    } else if (asyncIncomplete) {
                        showInterstitialAd();
                    }
                }
            }

            @Override
            public void onAdDismissed() {
                logD("onAdDismissed loadedMain " + loadedMain + " asyncIncomplete " + asyncIncomplete);
                if (!loadedMain && !asyncIncomplete) {
                    loadMain();
                } else if (asyncIncomplete) {
                    showServerError(fromError);
                }
            }

            @Override
            public void onAdFailedToLoad(String errorMessage, boolean google) {
                logD("onAdFailedToLoad errorMsg " + errorMessage + " google " + google + " needToShowInterstitial " + needToShowInterstitial);
                // Clearing the flag lets asyncComplete open the main screen directly if data
                // arrives later.
                needToShowInterstitial = false;
                onGoogleAdFailed("SplashOnAdFailedToLoad", errorMessage, google);
            }

            @Override
            public void onAdShowed() {
                logD("onAdShowed");
                adShown = true;
            }

            @Override
            public void onAdFailedToShow(int errorCode, String errorMessage) {
                // Code 3 is retried once through processFailedToShow; any other code, or a failure
                // after that retry, counts as an ad failure.
                if (errorCode == 3 && !showUsingThread) {
                    processFailedToShow();
                } else {
                    needToShowInterstitial = false;
                    onGoogleAdFailed("SplashOnAdFailedToShow", errorMessage, true);
                }
            }
        });

    }

    /**
     * Stores under the IS_PLUS_INSTALLED key whether the named package has a launch intent; a
     * lookup exception counts as not installed.
     */
    public void isPlusAvailable() {
        boolean appInstalled;
        Intent LaunchIntent = null;
        try {
            LaunchIntent = getPackageManager().getLaunchIntentForPackage("org.telegram.gold");
        } catch (Exception e) {
        }
        appInstalled = (LaunchIntent != null);
        SharedPreferences.Editor ed = PreferenceManager.getDefaultSharedPreferences(this).edit();
        ed.putBoolean(getString(R.string.IS_PLUS_INSTALLED), appInstalled).apply();
    }

    /**
     * Several paths call this (data callback, ad callbacks, fallback timer, onGoogleAdFailed); the
     * loadedMain guard lets only the first through.
     */
    private void loadMain() {
        logD("loadMain needToShowInterstitial " + needToShowInterstitial + " loadedMain " + loadedMain);
        if (loadedMain) {
            return;
        }
        asyncErrors = 0;
        loadedMain = true;
        // A still-pending timer runnable does nothing once loadedMain is true.
        iHandler = null;
        Intent intent = new Intent(this, MainActivity.class);
        // Incoming intent data, such as a link that opened the app, is passed on to MainActivity.
        if (getIntent().getData() != null) {
            logD("loadMain getData " + getIntent().getData());
            intent.setData(getIntent().getData());
        }
        startActivity(intent);
        logD("loadMain START");
        finish();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        SharedPreferences.Editor prefsEditor = prefs.edit();
        // lastIn is the time checkIfShowInterstitial measures the interstitial interval from.
        prefsEditor.putLong("lastIn", System.currentTimeMillis());
        prefsEditor.apply();

        // A fresh bundle replaces the one that gathered load details.
        analyticsBundle = new Bundle();
        analyticsBundle.putString("adShown", " " + adShown);
        analyticsBundle.putString("errors", " " + errors);
        analyticsBundle.putString("forceMainLoad", " " + forceMainLoad);
        analyticsBundle.putString("versionCode", " " + getAppVersionCode());
        FirebaseController.getInstance().sendAnalytics("loadMain", analyticsBundle);
    }

    private void loadTelegramAsyncTask(String url) {
        loadTelegramAsyncTask(url, false);
    }

    /**
     * Records url in URL so later fallbacks and showServerError know the last source. force, or
     * FORCE_FIREBASE, routes the load to the storage download; otherwise the XML task runs on the
     * shared thread pool with this activity as its delegate. Each call also refreshes the
     * installed-package flag.
     */
    private void loadTelegramAsyncTask(String url, boolean force) {
        logD("loadTelegramAsyncTask " + url + " fromFirebase " + force);
        URL = url;
        if (force || FORCE_FIREBASE) {
            loadThemesFromFireStorage();
        } else {
            new LoadTelegramXmlAsync(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
        }
        isPlusAvailable();
    }

    /**
     * If Themes-D.xml is missing from the app files directory, loading starts from URL_BACKUP_D.
     * Cached themes younger than REFRESH_TIME open the main screen without a network call; for
     * example, themes loaded four minutes ago skip the load, while eleven minutes ago triggers a
     * reload.
     */
    private void loadTelegramThemes() {
        time = System.currentTimeMillis();
        if (forceServerError) {
            forceServerErrorList();
            return;
        }
        File themesDay = new File(getFilesDir() + "/Themes-D.xml");
        logD("loadTelegramThemes " + themesDay.getAbsoluteFile() + " " + themesDay.exists());
        if (!themesDay.exists()) {
            URL = URL_BACKUP_D;
        }
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Both flags come from the config saved by saveDatabaseLocally; LOAD_THEMES decides
        // whether this first load uses the storage download.
        App.LOAD_THEMES = prefs.getBoolean("LOAD_THEMES", false);
        App.LOAD_THEMES_BACKUP = prefs.getBoolean("LOAD_THEMES_BACKUP", false);
        if (Globals.TELEGRAM_THEMES != null && Globals.TELEGRAM_THEMES.size() > 0) {
            long loadTime = Globals.getInstance().getLoadTime();
            if (System.currentTimeMillis() - loadTime > REFRESH_TIME) {
                loadTelegramAsyncTask(URL, App.LOAD_THEMES);
            } else {
                loadMain();
            }
        } else {
            loadTelegramAsyncTask(URL, App.LOAD_THEMES);
        }
    }

    /**
     * Clears asyncIncomplete, records the current URL as the server address, and picks the
     * non-secure server path when the URL is plain http or FORCE_FIREBASE is set. Each call raises
     * firebaseCount, which limits how often showServerError falls back here.
     */
    private void loadThemesFromFireStorage() {
        logD("loadThemesFromFireStorage");
        asyncIncomplete = false;
        Globals.FULL_SERVER_URL = URL;
        Globals.SERVER = URL.contains("http://") || FORCE_FIREBASE ? Constants.PATHS.TELEGRAM_PATH_NOT_SECURE : Constants.PATHS.TELEGRAM_PATH;
        new FirebaseStorageTask(this, "/backups/Themes-D.xml").start();
        firebaseCount++;
    }

    private void logD(String text) {
    }

    private void logE(String text) {
    }

    /**
     * Records an ad failure and counts it toward the five-failure cap in loadNextInterstitial. If
     * data has already loaded the main screen opens now; otherwise asyncComplete opens it, since
     * both callers clear needToShowInterstitial first.
     */
    private void onGoogleAdFailed(String eventName, String errorMsg, boolean google) {
        Bundle bundle = new Bundle();
        bundle.putString("errorMsg", " " + errorMsg);
        bundle.putInt("errors", errors);
        bundle.putBoolean("forceMainLoad", forceMainLoad);
        FirebaseController.getInstance().sendAnalytics(eventName, bundle);
        adShown = false;
        errors++;
        logD("onGoogleAdFailed " + errorMsg + " errors " + errors + " asyncComplete " + asyncComplete + " asyncIncomplete " + asyncIncomplete + " google " + google);
        if (asyncComplete) {
            loadMain();
        }
    }

    /**
     * Runs once per activity because it sets showUsingThread, which its callers check. Without a
     * loaded ad it requests a new one; with one, it clears the forced failure and shows again,
     * this time posted through a thread.
     */
    private void processFailedToShow() {
        logD("processFailedToShow showUsingThread " + showUsingThread + " isInterstitialNull " + InterstitialAdManager.isInterstitialNull());
        showUsingThread = true;
        if (InterstitialAdManager.isInterstitialNull()) {
            loadNextInterstitial(1);
        } else {
            forceGoogleAdFailedToShow = false;
            showInterstitialAd();
        }
    }

    /**
     * Reads data/config/<config>. If its TEMP_VERSION equals this app's version code, the default
     * node is read instead; otherwise the snapshot is saved. A failed read or an empty node skips
     * saving and continues with checkIfShowInterstitial.
     */
    private void readDatabaseConfig(final String config) {
        logD("readDatabaseConfig " + config);
        FirebaseDatabase firebaseDatabase = FirebaseDatabase.getInstance();
        DatabaseReference firebaseDatabaseRef = firebaseDatabase.getReference("data").child("config").child(config);
        firebaseDatabaseRef.get().addOnCompleteListener(new OnCompleteListener<DataSnapshot>() {
            @Override
            public void onComplete(Task<DataSnapshot> task) {
                if (task.isSuccessful() && task.getResult().getValue() != null) {
                    logD("database config:" + task.getResult().toString());
                    int temp_version = getDatabaseInt(task.getResult(), "TEMP_VERSION");
                    logD("temp_version:" + temp_version + " " + getAppVersionCode());
                    if (temp_version == getAppVersionCode()) {
                        readDatabaseConfig("default");
                    } else {
                        saveDatabaseLocally(task.getResult());
                    }
                } else {
                    checkIfShowInterstitial();
                }
            }
        });
    }

    /**
     * Fallback while waiting for an ad: after span milliseconds it opens the main screen unless an
     * ad has been shown or main is already open. onDestroy cancels it through iHandler.
     */
    private void runTimerIfInterstitialFails(int span) {
        timerRunning = true;
        iHandler = new Handler();
        iHandler.postDelayed(new Runnable() {
            public void run() {
                logD("runTimerIfInterstitialFails adShown " + adShown + " loadedMain " + loadedMain + " errors " + errors);
                if (!adShown && !loadedMain) {
                    loadMain();
                }
            }
        }, span);
    }

    /**
     * Re-reads remote config when none was ever saved or the last is older than R hours (default
     * 360; zero or negative means 48). For example, R = 24 and a config saved 25 hours ago trigger
     * a new read; otherwise the flow goes straight to checkIfShowInterstitial.
     */
    private void setADS() {
        logD("setADS");
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        long curTime = System.currentTimeMillis();
        long lastTime = prefs.getLong("lastConfig", 0);
        int hours = prefs.getInt("R", 360);
        if (lastTime == 0 || curTime - lastTime > (hours > 0 ? hours : 48) * DateUtils.HOUR_IN_MILLIS) {
            readDatabaseConfig("newconfig");
        } else {
            checkIfShowInterstitial();
        }
    }

    /**
     * While LOAD_I is on (default true), requests an interstitial when no main screen was opened
     * yet (lastIn 0) or the last was more than RI hours ago (default 2; zero or negative means 6);
     * the test and forced-failure flags also request one. For example, RI = 2 and lastIn three
     * hours ago set needToShowInterstitial. Theme loading starts afterwards either way.
     */
    private void checkIfShowInterstitial() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        boolean loadInterstitial = prefs.getBoolean("LOAD_I", true);

        logD("checkIfShowInterstitial loadI:" + loadInterstitial);
        if (loadInterstitial) {
            long lastTime = prefs.getLong("lastIn", 0);
            int intervalHours = prefs.getInt("RI", 2);
            long curTime = System.currentTimeMillis();
            if (intervalHours <= 0) {
                intervalHours = 6;
            }
            logD("checkIfShowInterstitial lastIn " + lastTime + " i " + intervalHours);
            // && binds tighter than ||, so the interval test pairs with loadInterstitial, which is
            // already true inside this block.
            if (lastTime == 0 || (curTime - lastTime > intervalHours * DateUtils.HOUR_IN_MILLIS) && loadInterstitial || TEST_LOAD_INTERSTITIAL || forceGoogleAdFailedToShow) {
                needToShowInterstitial = true;
                showInterstitials();
            }
        }
        loadTelegramThemes();
    }

    /**
     * Copies each config key into the matching App or FirebaseController static and into
     * preferences under the same name, stamping lastConfig with the current time. Keys read later
     * in this class are R, RI, LOAD_I, LOAD_THEMES, LOAD_THEMES_BACKUP, SHOW_AD_IN_MAIN and
     * SHOW_AD_ONLY_FOREGROUND.
     */
    private void saveDatabaseLocally(DataSnapshot dataSnapshot) {
        logD("saveDatabaseLocally");
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        SharedPreferences.Editor prefsEditor = prefs.edit();
        try {
            // Missing keys become false or 0, so a config without R makes setADS use 48 hours, one
            // without RI gives a 6-hour interval, and a missing LOAD_I stops interstitials.
            App.TEMP_VERSION = getDatabaseInt(dataSnapshot, "TEMP_VERSION");
            prefsEditor.putInt("TEMP_VERSION", App.TEMP_VERSION);
            App.UPLOADER_BOT = getDatabaseString(dataSnapshot, "UPLOADER_BOT");
            prefsEditor.putString("UPLOADER_BOT", App.UPLOADER_BOT);
            App.SHOW_USER_INFO = getDatabaseBoolean(dataSnapshot, "SHOW_USER_INFO");
            prefsEditor.putBoolean("SHOW_USER_INFO", App.SHOW_USER_INFO);
            App.SHOW_CHANNEL_INFO = getDatabaseBoolean(dataSnapshot, "SHOW_CHANNEL_INFO");
            prefsEditor.putBoolean("SHOW_CHANNEL_INFO", App.SHOW_CHANNEL_INFO);
            App.SHOW_POPUP_MENU = getDatabaseBoolean(dataSnapshot, "SHOW_POPUP_MENU");
            prefsEditor.putBoolean("SHOW_POPUP_MENU", App.SHOW_POPUP_MENU);
            App.SHOW_GDPR = getDatabaseBoolean(dataSnapshot, "SHOW_GDPR");
            prefsEditor.putBoolean("SHOW_GDPR", App.SHOW_GDPR);

            //interstitial
            App.LAST_CONFIG = System.currentTimeMillis();
            prefsEditor.putLong("lastConfig", App.LAST_CONFIG);
            App.Refresh = getDatabaseInt(dataSnapshot, "R");
            prefsEditor.putInt("R", App.Refresh);
            App.RefreshI = getDatabaseInt(dataSnapshot, "RI");
            prefsEditor.putInt("RI", App.RefreshI);
            App.OPEN_I = getDatabaseBoolean(dataSnapshot, "OPEN_I");
            prefsEditor.putBoolean("OPEN_I", App.OPEN_I);
            App.LOAD_I = getDatabaseBoolean(dataSnapshot, "LOAD_I");
            prefsEditor.putBoolean("LOAD_I", App.LOAD_I);
            App.ACTION_I = getDatabaseBoolean(dataSnapshot, "ACTION_I");
            prefsEditor.putBoolean("ACTION_I", App.ACTION_I);
            App.ACTION_K = getDatabaseInt(dataSnapshot, "ACTION_K");
            prefsEditor.putInt("ACTION_K", App.ACTION_K);
            App.LOAD_THEMES = getDatabaseBoolean(dataSnapshot, "LOAD_THEMES");
            prefsEditor.putBoolean("LOAD_THEMES", App.LOAD_THEMES);
            App.LOAD_THEMES_BACKUP = getDatabaseBoolean(dataSnapshot, "LOAD_THEMES_BACKUP");
            prefsEditor.putBoolean("LOAD_THEMES_BACKUP", App.LOAD_THEMES_BACKUP);
            FirebaseController.SEND_TOKEN_TO_FIREBASE = getDatabaseBoolean(dataSnapshot, "SEND_TOKEN_TO_FIREBASE");
            prefsEditor.putBoolean("SEND_TOKEN_TO_FIREBASE", FirebaseController.SEND_TOKEN_TO_FIREBASE);
            FirebaseController.SEND_DOWNLOADS_TO_FIREBASE = getDatabaseBoolean(dataSnapshot, "SEND_DOWNLOADS_TO_FIREBASE");
            prefsEditor.putBoolean("SEND_DOWNLOADS_TO_FIREBASE", FirebaseController.SEND_DOWNLOADS_TO_FIREBASE);
            FirebaseController.SEND_RATING_TO_FIREBASE = getDatabaseBoolean(dataSnapshot, "SEND_RATING_TO_FIREBASE");
            prefsEditor.putBoolean("SEND_RATING_TO_FIREBASE", FirebaseController.SEND_RATING_TO_FIREBASE);
            FirebaseController.SEND_LIKES_TO_FIREBASE = getDatabaseBoolean(dataSnapshot, "SEND_LIKES_TO_FIREBASE");
            prefsEditor.putBoolean("SEND_LIKES_TO_FIREBASE", FirebaseController.SEND_LIKES_TO_FIREBASE);
            App.STARTAPP_ADS = getDatabaseBoolean(dataSnapshot, "STARTAPP_ADS");
            prefsEditor.putBoolean("STARTAPP_ADS", App.STARTAPP_ADS);
            App.SHOW_BACK_AD = getDatabaseBoolean(dataSnapshot, "SHOW_BACK_AD");
            prefsEditor.putBoolean("SHOW_BACK_AD", App.SHOW_BACK_AD);
            App.SHOW_AD_IN_MAIN = getDatabaseBoolean(dataSnapshot, "SHOW_AD_IN_MAIN");
            prefsEditor.putBoolean("SHOW_AD_IN_MAIN", App.SHOW_AD_IN_MAIN);
            App.AD_BANNER_SIZE = getDatabaseInt(dataSnapshot, "AD_BANNER_SIZE");
            prefsEditor.putInt("AD_BANNER_SIZE", App.AD_BANNER_SIZE);
            App.SHOW_AD_ONLY_FOREGROUND = getDatabaseBoolean(dataSnapshot, "SHOW_AD_ONLY_FOREGROUND");
            prefsEditor.putBoolean("SHOW_AD_ONLY_FOREGROUND", App.SHOW_AD_ONLY_FOREGROUND);
            App.COLLAPSIBLE_BANNER = getDatabaseBoolean(dataSnapshot, "COLLAPSIBLE_BANNER", true);
            prefsEditor.putBoolean("COLLAPSIBLE_BANNER", App.COLLAPSIBLE_BANNER);
        } catch (Exception e) {
        }

        // If a value has the wrong type the try stops there, but apply still commits every value
        // put before it.
        prefsEditor.apply();
        // The flow continues with the ad check and theme load whatever happened above.
        checkIfShowInterstitial();
    }

    /**
     * Shows the stored ad only if one exists, the foreground rule allows it and no failure is
     * being forced; the analytics event is sent either way.
     */
    private void showInterstitialAd() {
        InterstitialAd interstitialAd = InterstitialAdManager.getInterstitialAdNoReset();
        logD("showInterstitialAd interstitialAd " + interstitialAd + " fromError " + fromError + " showUsingThread " + showUsingThread);
        if (interstitialAd != null) {
            if (!App.SHOW_AD_ONLY_FOREGROUND || App.isApplicationInForeground()) {
                if (!forceGoogleAdFailedToShow) {
                    if (showUsingThread) {
                        // The thread only posts the show back to the UI thread, so it runs on a
                        // later pass of the main loop rather than inside the current callback.
                        new Thread(() -> runOnUiThread(() -> interstitialAd.show(SplashActivity.this))).start();
                    } else {
                        interstitialAd.show(SplashActivity.this);
                    }
                }
            }
        }
        Bundle bundle = new Bundle();
        bundle.putString("interstitialAd", interstitialAd != null ? "ok" : "null");
        bundle.putBoolean("asyncIncomplete", asyncIncomplete);
        bundle.putBoolean("appInForeground", App.isApplicationInForeground());
        bundle.putInt("errors", errors);
        bundle.putBoolean("forceMainLoad", forceMainLoad);
        FirebaseController.getInstance().sendAnalytics("showInterstitialAd", bundle);
        // A forced failure becomes one retry through processFailedToShow.
        if (forceGoogleAdFailedToShow && !showUsingThread) {
            processFailedToShow();
        }
    }

    private void showInterstitials() {
        logD("showInterstitials loadedMain:" + loadedMain);
        loadNextInterstitial(0);
    }

    /**
     * Shows a load error, but first tries the storage download while firebaseCount is below 2,
     * unless the code is 1, 2 or 3. If an ad is loaded and none was shown yet, the code is saved
     * in fromError and the ad goes first; onAdDismissed then calls back here. Otherwise the
     * message appears and the activity finishes after two seconds.
     */
    private void showServerError(int from) {
        logD("showServerError " + from + " firebaseCount " + firebaseCount + " adShown " + adShown);
        if (firebaseCount >= 2 || from > 0 && from < 4) {
            // Without an ad to show first, the error shows now.
            if (!adShown && !InterstitialAdManager.isInterstitialNull()) {
                fromError = from;
                showInterstitialAd();
                return;
            }
        } else {
            loadThemesFromFireStorage();
            return;
        }
        // The content view hosts the Snackbar; if it is missing, a Toast is used instead.
        View view = findViewById(android.R.id.content);
        String errorMsg = "Failed to connect. Please check your internet connection";
        if (from == 0) {
            errorMsg = "Failed to connect. Please check your internet connection";
        } else if (from == 1) {
            errorMsg = "Failed to connect";
        } else if (from == 2) {
            errorMsg = "Too many attempts";
        } else if (from == 3) {
            errorMsg = "Failed to connect. Please check your internet connection";
        } else if (from == 4) {
            errorMsg = "Connection refused by server. Please try again\n(SocketException: Connection reset by peer)";
        } else if (from == 5) {
            errorMsg = "Failed to connect. Please try again later\nConnection Timeout";
        } else if (from == 6) {
            errorMsg = "Failed to connect. Please try again later\nRead Timeout";
        } else if (from == 7) {
            errorMsg = "Failed to connect. Please try again later\nUnable to resolve host themes-server.example";
        } else {
            errorMsg = "Error loading data\nPlease try again later";
        }

        analyticsBundle.putString("error", from + " " + errorMsg);
        analyticsBundle.putString("url", URL);
        analyticsBundle.putString("firebaseCount", "" + firebaseCount);
        analyticsBundle.putString("errors", "" + errors);
        FirebaseController.getInstance().sendAnalytics("serverError", analyticsBundle);
        if (view != null) {
            Snackbar snackbar = Snackbar.make(view, errorMsg, Snackbar.LENGTH_LONG);
            snackbar.setAction("Action", null);
            View v = snackbar.getView();
            v.setBackgroundColor(UITheme.getPrimaryDark());
            TextView textView = v.findViewById(com.google.android.material.R.id.snackbar_text);
            if (textView != null) {
                textView.setGravity(Gravity.CENTER);
                textView.setTextSize(16);
            }
            snackbar.show();
        } else {
            Toast toast = Toast.makeText(getApplicationContext(), errorMsg, Toast.LENGTH_LONG);
            toast.show();
        }
        // The splash closes 2000 ms later without opening the main screen.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                SplashActivity.this.finish();
            }
        }, 2000);
    }

    /**
     * Cancels the pending fallback timer so it cannot open the main screen after the activity is
     * gone.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (iHandler != null) {
            iHandler.removeCallbacksAndMessages(null);
            iHandler = null;
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Authentication runs on every start, not only on creation.
        FirebaseController.getInstance().auth(this);
    }

    /**
     * Posted to mHandler so load tasks on background threads can update the status text.
     */
    @Override
    public void updateDataTv(int resId) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (dataTv != null)
                    dataTv.setText(resId);
            }
        });
    }

    @Override
    public void updateDataTv(String msg) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (dataTv != null)
                    dataTv.setText(msg);
            }
        });
    }

    /**
     * Same posting, with the text placed after a "Loading..." line.
     */
    @Override
    public void updateLoading(String text) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (dataTv != null)
                    dataTv.setText("Loading...\n" + text);
            }
        });
    }
}
