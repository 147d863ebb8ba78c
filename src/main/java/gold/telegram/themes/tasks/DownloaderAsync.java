/*
 * Downloads a theme or wallpaper file from a URL on a background thread, then records the
 * download, shares it, or hands it to an installed messenger's content provider to apply it. A
 * constructor checks the storage permission and calls launch, which checks the app signature,
 * starts loading an interstitial ad and shows the progress dialog. The caller then executes the
 * task with the URL, and onPostExecute routes the byte count to a retry, an error, counting, or
 * applyIt. Apply results are kept as pending flags plus currentErrorMsg; checkIfShowInterstitial
 * decides whether an ad comes first, and shareIfNeeded then shows the one pending message, either
 * at once or after the ad is dismissed. The file name, apply flag, mode and progress dialog are
 * static, so each new instance overwrites them for any task still running.
 */
package gold.telegram.themes.tasks;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import gold.telegram.themes.App;
import gold.telegram.themes.Downloaded;
import gold.telegram.themes.Globals;
import gold.telegram.themes.R;
import gold.telegram.themes.Utility;
import gold.telegram.themes.activities.DetailsActivity;
import gold.telegram.themes.activities.MainActivity;
import gold.telegram.themes.firebase.FirebaseController;
import gold.telegram.themes.util.Security;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * The task parameter is the download URL, progress is the number of bytes read so far, and the
 * result is the byte count, or -2 or -3 for I/O failures.
 */
public class DownloaderAsync extends AsyncTask<String, Integer, Integer> {

    private static final String TAG = "DownloaderAsync";

    /**
     * Preferences key under which downloadCounter persists between tasks.
     */
    private final static String TAG_DOWNLOAD_COUNTER = "K";
    /**
     * Read permissions that mark a content provider as a theme target in getGroupData; providers
     * with any other read permission are ignored.
     */
    private static final String PERMISSION = "org.telegram.gold.android.provider.ACCESS";
    private static final String PERMISSION_BETA = "org.telegram.gold.beta.android.provider.ACCESS";
    private static final String FIELD_LABEL = "label";
    private static final String FIELD_AUTHORITY = "authority";
    /**
     * Static: set by every constructor and read by the callbacks, so starting a second task
     * changes what a running one applies, names and shows.
     */
    private static boolean applyTheme;
    private static String downloadFileName, sTitle;
    private static String themesUrl = Globals.SERVER + "themes/";
    /**
     * Mode: 0 is a plain download, 1 is wallpaper mode (horizontal progress and the
     * gettingWallpaper message), and 2 applies an already downloaded file without downloading.
     */
    private static int dstatus = 0;
    /**
     * Static and replaced in launch; onPostExecute dismisses it and sets it to null.
     */
    private static ProgressDialog mProgressDialog;
    private Bundle analyticsBundle = new Bundle();
    private Context mContext;
    private String authority, G_AD_UNIT_ID = "ca-app-pub-0000000000000000/0000000000";

    private String MEDIATION_AD_UNIT_ID = "ca-app-pub-0000000000000000/0000000000";
    /**
     * When true, the ad gate in checkIfShowInterstitial counts downloads even if the ACTION_I
     * preference is off.
     */
    private boolean LOG = false;

    private SharedPreferences preferences;

    private boolean themeNameFirst = true, onlyThemeName = true, debugI;
    /**
     * Number of gated calls allowed between ads, read from ACTION_K; with 0, every gated call
     * shows an ad.
     */
    private int actionK = 0;
    /**
     * Gated calls since the last ad, persisted under TAG_DOWNLOAD_COUNTER.
     */
    private int downloadCounter;
    /**
     * Consecutive ad load or show failures; more than 8 stops the retries.
     */
    private int errors;
    private File downloadedFile;
    /**
     * Error from the last apply step; null or empty means no error, and writeError stores or
     * clears it.
     */
    private String currentErrorMsg;
    /**
     * Pending UI actions, set by the download and apply paths and consumed one per call by
     * shareIfNeeded, after an ad when one is shown.
     */
    private boolean shareFile = false, showDownloadSnack = false, showApplySnack = false, showErrorSnack = false, showErrorToast = false, showPlusDialog = false, needUpdate;
    /**
     * Last argument passed to loadNextInterstitial, read only in log messages.
     */
    private int currentX = 0;
    /**
     * Content length reported by the server, -1 when unknown; and the hashCode of the app's first
     * signing certificate, sent with the download details.
     */
    private int fileSizeBytes, hashcode;
    /**
     * Passed to Utility.shareFile; processApply sets it to false for an update result it does not
     * recognise.
     */
    private boolean SEND = true;
    /**
     * The loaded interstitial, or null before loading finishes and after dismissal or failure.
     */
    private InterstitialAd gInterstitialAd;
    /**
     * readyToShow means an ad is due, so onAdLoaded shows it at once; gShown blocks a second ad in
     * this task; noAd means the retries gave up, so pending messages skip the ad.
     */
    private boolean readyToShow = false, gShown = false, noAd = false;
    private String currentAdUnit = G_AD_UNIT_ID;


    /**
     * Used with status 2 to apply a file already in the download folder, and by the HEAD retry in
     * onPostExecute with the earlier mode. Unlike the other constructors, it creates no progress
     * dialog before launch; launch makes its own.
     */
    public DownloaderAsync(Context mContext, String filename, int status, boolean apply) {
        this.mContext = mContext;
        preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        DownloaderAsync.downloadFileName = filename;
        DownloaderAsync.applyTheme = apply;
        DownloaderAsync.dstatus = status;
        logD("DownloaderAsync 3 applyTheme:" + applyTheme + "*/dstatus:" + dstatus + "/send:" + SEND);
        if (status == 2) {
            //skip downloading
            cancel(true);
            // The task is cancelled so it never downloads, and onCancelled stays silent for this
            // mode. The file is applied right away with fromDownload false, so no download count
            // is sent.
            downloadedFile = new File(Utility.getDownloadPath(this.mContext), downloadFileName);
            applyIt(this.mContext, downloadedFile, false);

        } else {
            // On Android 6 and later the storage permission gate can stop the task before launch;
            // earlier versions launch directly.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                readAskingPermissionIfNeeded();
            } else {
                launch();
            }
        }
    }

    /**
     * Downloader class
     */
    public DownloaderAsync(Context context, String filename, boolean apply) {
        // Plain download constructor: mode 0, optionally applying the theme once the download
        // finishes.
        this.mContext = context;
        preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        mProgressDialog = new ProgressDialog(this.mContext);
        DownloaderAsync.downloadFileName = filename;
        DownloaderAsync.applyTheme = apply;
        DownloaderAsync.dstatus = 0;
        logD("DownloaderAsync 1 applyTheme:" + applyTheme + "*/dstatus:" + dstatus + "/send:" + SEND);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            readAskingPermissionIfNeeded();
        } else {
            launch();
        }
    }

    /**
     * Download constructor for sharing: applying is off, share marks the finished file for the
     * share dialog, and the caller picks the mode.
     */
    public DownloaderAsync(Context context, String filename, boolean share, int status) {
        this.mContext = context;
        preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        mProgressDialog = new ProgressDialog(this.mContext);
        DownloaderAsync.downloadFileName = filename;
        DownloaderAsync.applyTheme = false;
        DownloaderAsync.dstatus = status;
        this.SEND = true;
        this.shareFile = share;
        logD("DownloaderAsync 0 applyTheme:" + applyTheme + "*/dstatus:" + dstatus + "/send:" + SEND);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            readAskingPermissionIfNeeded();
        } else {
            launch();
        }
    }

    private void logD(String message) {
    }

    private void logE(String message) {
    }

    /**
     * Applies a theme file by writing to a content provider found by getGroupData. Success paths
     * return early and report through processApply; every failure in this method sets
     * currentErrorMsg and ends in applyResult. fromDownload means the file was just downloaded, so
     * the download is counted here and results wait for the ad gate.
     */
    private void applyIt(Context context, File downloadedFile, boolean fromDownload) {

        if (fromDownload) {
            sendCount(downloadedFile);
        }
        // Needs mounted external storage; otherwise the result is Error 12.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {

            if (downloadedFile.exists()) {
                final String path = downloadedFile.getAbsolutePath();
                final String filename = downloadedFile.getName();
                // Each getGroupData call here rescans the installed packages.
                if (getGroupData() != null && getGroupData().size() > 0) {
                    authority = getGroupData().get(0).get(FIELD_AUTHORITY);
                    try {
                        // When the first provider's authority contains beta and a second provider
                        // exists, the second is used; a null authority throws here and gives ERROR
                        // 4.
                        if (authority.contains("beta") && getGroupData().size() > 1) {
                            authority = getGroupData().get(1).get(FIELD_AUTHORITY);
                        }
                    } catch (Exception e) {
                        currentErrorMsg = "ERROR 4: applying theme";
                    }
                    if (TextUtils.isEmpty(currentErrorMsg)) {
                        needUpdate = false;
                        // On Android 11 and later the installed app's version is checked first,
                        // and the file is copied through Utility.saveFile, so the URI carries the
                        // saved name instead of the absolute path.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                            try {
                                PackageInfo packageInfo = context.getPackageManager().getPackageInfo("org.telegram.gold", 0);
                                Long versionCode = packageInfo.getLongVersionCode();
                                String versionName = packageInfo.versionName;
                                // Last decimal digit of the version code. For example, 18790 gives
                                // 0, and since it is at most 18797, needUpdate is set and ERROR 6
                                // is recorded, yet the apply still goes ahead.
                                long vc = versionCode % 10;
                                if (vc == 0 || vc == 7 || verifyInstallerId(context, "org.telegram.gold")) {
                                    if (versionCode <= 18797) {
                                        needUpdate = true;
                                        currentErrorMsg = "ERROR 6";
                                    }
                                }
                            } catch (PackageManager.NameNotFoundException e) {
                                // If the package is not installed, the version check is skipped
                                // and the apply proceeds.
                                e.printStackTrace();
                            }

                            Utility.saveFile(path, context, filename, "", new Utility.SaveFileDelegate() {
                                @Override
                                public void onFileSaved(String fileName, Uri uri) {
                                    Uri installUri = Uri.parse("content://" + authority + "/theme:" + fileName);
                                    processApply(context, installUri, fromDownload, needUpdate);
                                }
                            });
                            // Returns without calling applyResult, because processApply reports
                            // the outcome.
                            return;
                        } else {
                            Uri installUri = Uri.parse("content://" + authority + "/theme:" + path);
                            processApply(context, installUri, fromDownload, needUpdate);
                            return;
                        }
                    }
                } else {
                    // No matching provider: the message depends on whether the messenger package
                    // and a second package have launch intents; only the case where the messenger
                    // has no launch intent raises the install dialog.
                    try {
                        if (context.getPackageManager().getLaunchIntentForPackage("org.telegram.gold") != null) {
                            if (context.getPackageManager().getLaunchIntentForPackage("com.oasisfeng.greenify") != null) {
                                currentErrorMsg = mContext.getString(R.string.greenifyIssueDesc);
                            } else {
                                currentErrorMsg = "Error 101: Plus Messenger app not found";
                            }
                        } else {
                            currentErrorMsg = "Error 102: Plus Messenger app not found";
                            showPlusDialog = true;
                        }
                    } catch (Exception e) {
                        currentErrorMsg = e.toString();
                        Log.e(TAG, e.toString());
                    }
                }
            } else {
                currentErrorMsg = "Error 11: Theme not found";
            }
        } else {
            currentErrorMsg = "Error 12: Can't read SD/Internal memory";
        }
        applyResult(fromDownload);
    }

    /**
     * Routes an apply outcome. With the install dialog pending, a download goes through the ad
     * gate and the dialog comes later from shareIfNeeded, while a direct apply shows it now.
     * Otherwise, an error after a download becomes the error-dialog flag before the gate runs. In
     * every case applyError is stored or cleared from currentErrorMsg.
     */
    private void applyResult(boolean fromDownload) {

        if (!showPlusDialog) {
            if (fromDownload && !TextUtils.isEmpty(currentErrorMsg)) {
                showErrorToast = true;
            }
            checkIfShowInterstitial();
        } else {
            if (fromDownload) {
                checkIfShowInterstitial();
            } else {
                showPlusNotFoundDialog();
            }
        }
        writeError(currentErrorMsg, 1);
    }

    /**
     * Ad gate. With ACTION_I on (the default) or LOG set, each call counts, and once the count
     * passes actionK an ad is requested and the count resets; otherwise the pending message shows
     * now. For example, actionK 2 gives counts 1 and 2 with no ad and an ad on the third call. The
     * count is saved after each counted call.
     */
    private void checkIfShowInterstitial() {
        if (preferences.getBoolean("ACTION_I", true) || LOG) {
            downloadCounter++;
            if (downloadCounter > actionK) {
                showInterstitials();
                downloadCounter = 0;
            } else {
                shareIfNeeded();
            }
            preferences.edit().putInt(TAG_DOWNLOAD_COUNTER, downloadCounter).apply();
        } else {
            shareIfNeeded();
        }
    }

    /**
     * Lists content providers across installed packages whose read permission is one of the two
     * expected values, as label and authority maps in package manager order. A null package list
     * gives an empty list, and an exception keeps the entries found so far; the result is never
     * null.
     */
    private List<Map<String, String>> getGroupData() {
        final List<Map<String, String>> groups = new ArrayList<>();
        final List<PackageInfo> packs;
        try {
            final PackageManager pm = mContext.getPackageManager();
            packs = pm.getInstalledPackages(PackageManager.GET_PROVIDERS);
            if (packs == null) return groups;
            for (final PackageInfo pi : packs) {
                final ProviderInfo[] providerInfo = pi.providers;
                if (providerInfo == null) continue;
                for (final ProviderInfo prov : providerInfo) {
                    final String permission = prov.readPermission;
                    if (permission == null || !(permission.equals(PERMISSION) || permission.equals(PERMISSION_BETA))) continue;
                    final String label = prov.loadLabel(pm).toString();
                    final Map<String, String> group = new HashMap<>();
                    group.put(FIELD_LABEL, label);
                    group.put(FIELD_AUTHORITY, prov.authority);
                    groups.add(group);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }
        return groups;
    }

    /**
     * Picks a help link from the default locale's language code, matched with contains, with a
     * default when nothing matches; fa and ir share one link.
     */
    private String getLangLink() {
        String lang = Locale.getDefault().getLanguage().toLowerCase(Locale.US);
        String link = "https://news.example/main";
        if (lang.contains("es")) {
            link = "https://news.example/es";
        } else if (lang.contains("ru")) {
            link = "https://news.example/ru";
        } else if (lang.contains("pt")) {
            link = "https://news.example/pt";
        } else if (lang.contains("uz")) {
            link = "https://news.example/uz";
        } else if (lang.contains("ir") || lang.contains("fa")) {
            link = "https://news.example/fa";
        }
        return link;
    }

    /**
     * Scans from the top for the largest unit whose power of 1024 the size strictly exceeds. For
     * example, 1536 bytes gives 1.50KB, while exactly 1024 bytes exceeds no power and returns 1024
     * with no unit. Formatting uses the default locale, so the decimal separator can vary.
     */
    private static String getSizeAsString(long bytes) {
        String[] units = {"", "KB", "Mb", "Gb", "Tb", "Pb", "E"};
        for (int i = units.length - 1; i > 0; i--) {
            double c = Math.pow(1024, i);
            if (bytes > c) {
                return String.format("%3.2f%s", bytes / c, units[i]);
            }
        }

        return Long.toString(bytes);
    }

    /**
     * Returns a lowercase two-letter code: the SIM's country if it has two letters, else the
     * network's unless the phone is CDMA, else the default locale's language code, which is a
     * language rather than a country.
     */
    private static String getUserCountry(Context context) {
        try {
            final TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            final String simCountry = tm.getSimCountryIso();
            if (simCountry != null && simCountry.length() == 2) {
                return simCountry.toLowerCase(Locale.US);
            } else if (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_CDMA) {
                final String networkCountry = tm.getNetworkCountryIso();
                if (networkCountry != null && networkCountry.length() == 2) {
                    return networkCountry.toLowerCase(Locale.US);
                }
            }
        } catch (Exception e) {
            Log.e("GUC", e.toString());
        }
        return Locale.getDefault().getLanguage().toLowerCase(Locale.US);
    }

    /**
     * Loads one interstitial for currentAdUnit. The load is posted to the UI thread, so mContext
     * must be an Activity. Load failures and show failures both go to onGoogleAdFailed, which
     * retries.
     */
    private void initGoogleInterstitial() {
        AdRequest adRequest = new AdRequest.Builder().build();
        Bundle analyticsBundle = new Bundle();
        analyticsBundle.putString("version", Utility.getVersionInfo(mContext));
        analyticsBundle.putString("adUnit", currentAdUnit);
        FirebaseAnalytics.getInstance(mContext).logEvent("DownloaderInitGoogle", analyticsBundle);
        Log.i("DownloaderAsync", "initGoogleInterstitial:" + currentAdUnit);
        ((Activity) mContext).runOnUiThread(new Runnable() {
            public void run() {
                InterstitialAd.load(mContext, currentAdUnit, adRequest, new InterstitialAdLoadCallback() {
                    public void onAdFailedToLoad(LoadAdError loadError) {
                      onGoogleAdFailed(loadError.getMessage());
                    }

                    @Override
                    public void onAdLoaded(InterstitialAd ad) {
                        gInterstitialAd = ad;
                        logD("loadGInterstitital loadAd " + gInterstitialAd.getAdUnitId() + "/" + adRequest.getContentUrl() + "/readyToShow:" + readyToShow);
                        // An ad that showInterstitials already asked for, but that was not loaded
                        // at that moment, is shown here.
                        if (readyToShow) {
                            showGoogleInterstitial();
                        }
                        Log.i("DownloaderAsync", "onGoogleAdLoaded");
                        ad.setFullScreenContentCallback(new FullScreenContentCallback() {
                            public void onAdDismissedFullScreenContent() {
                                // This is the local bundle of initGoogleInterstitial, which
                                // shadows the field of the same name.
                                analyticsBundle.putString("adUnit", currentAdUnit);
                                FirebaseAnalytics.getInstance(mContext).logEvent("DownloaderOnAdDismissed", analyticsBundle);
                                // Dismissal clears the ad and shows the pending message that
                                // waited for it.
                                gInterstitialAd = null;
                                shareIfNeeded();
                            }

                            public void onAdFailedToShowFullScreenContent(AdError showError) {
                                onGoogleAdFailed(showError.getMessage());
                            }

                            public void onAdShowedFullScreenContent() {
                                gShown = true;
                                analyticsBundle.putString("adUnit", currentAdUnit);
                                FirebaseAnalytics.getInstance(mContext).logEvent("DownloaderOnAdShowed", analyticsBundle);
                            }
                        });
                    }
                });
            }
        });
    }

    /**
     * Runs from a constructor, before the caller executes the task. It loads the ad gate values
     * and reads the app's signing certificates. If Security.hashFine rejects them, the task is
     * cancelled and an ad is loaded with readyToShow already set, so it shows as soon as it loads.
     * Otherwise an ad starts loading for later use, and the progress dialog is shown when storage
     * is mounted.
     */
    private void launch() {
        final Bundle bundle = new Bundle();
        bundle.putString("apply", applyTheme + " theme " + downloadFileName);
        bundle.putString("version", Utility.getVersionInfo(mContext));
        FirebaseAnalytics.getInstance(mContext).logEvent("DownloaderLaunch", bundle);
        loadDownloadsValues();
        logD("launch");
        try {
            final Signature[] sigArray = mContext.getPackageManager()
                .getPackageInfo(mContext.getPackageName(), PackageManager.GET_SIGNATURES)
                .signatures;
            // Only the first certificate's hashCode is kept, and sendDetails sends it as the hash
            // parameter.
            hashcode = sigArray[0].hashCode();
            if (!Security.hashFine(sigArray)) {
                Toast.makeText(mContext, "FATAL ERROR\n" + mContext.getString(R.string.badServerResponse), Toast.LENGTH_SHORT).show();
                cancel(true);
                bundle.putString("hashcode", "" + hashcode);
                FirebaseAnalytics.getInstance(mContext).logEvent("DownloaderHashcode", bundle);
                readyToShow = true;
                loadInterstitials();
            } else {
                loadInterstitials();
                if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
                    try {
                        mProgressDialog = new ProgressDialog(mContext);
                        mProgressDialog.setCancelable(true);
                        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                        // Wallpaper mode uses a horizontal bar and a fixed message; onPreExecute
                        // sets the message for the other modes.
                        if (dstatus == 1) {
                            mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                            mProgressDialog.setMessage(mContext.getString(R.string.gettingWallpaper));
                        }
                        mProgressDialog.setProgress(0);
                        mProgressDialog.show();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    Toast.makeText(mContext, "ERROR: " + mContext.getString(R.string.noMediaMessage), Toast.LENGTH_LONG).show();
                }
            }
        } catch (PackageManager.NameNotFoundException |NullPointerException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the ad gate settings; when ACTION_K is unset, actionK keeps its current value, 0.
     */
    private void loadDownloadsValues() {
        debugI = preferences.getBoolean("DEBUG_I", false);
        actionK = preferences.getInt("ACTION_K", actionK);
        downloadCounter = preferences.getInt(TAG_DOWNLOAD_COUNTER, 0);
    }

    private void loadInterstitials() {
        loadNextInterstitial(0);
    }

    /**
     * Load and show failures both call back here and retry at once. After more than 8 consecutive
     * failures, retrying stops and the count resets, and the step deferred for the ad runs now, or
     * at once when it is due. A shown ad also resets the count.
     */
    private void loadNextInterstitial(int x) {
        Log.e(TAG, "loadNextInterstitial x:" + x + "/errors:" + errors);
        if (errors > 8) {
            logD("loadNextInterstitial errors: " + errors);
            errors = 0;
            noAd = true;
            // A due ad that will never arrive must not hold back the pending message.
            if (readyToShow && !isCancelled()) shareIfNeeded();
            return;
        }
        currentX = x;
        logD("loadNextInterstitial x: " + currentX);
        // Uses the mediation unit when the context is DetailsActivity, and the plain unit
        // otherwise.
        currentAdUnit = mContext instanceof DetailsActivity ? MEDIATION_AD_UNIT_ID : G_AD_UNIT_ID;
        initGoogleInterstitial();
    }

    /**
     * Counts a failure, logs it with the ad unit, drops any loaded ad, and retries at once through
     * loadNextInterstitial with index 1.
     */
    private void onGoogleAdFailed(String error) {
        errors++;
        Bundle bundle = new Bundle();
        bundle.putString("adUnit", gInterstitialAd != null ? gInterstitialAd.getAdUnitId() : currentAdUnit);
        bundle.putString("error", error);
        bundle.putString("version", Utility.getVersionInfo(mContext));
        FirebaseAnalytics.getInstance(mContext).logEvent("DownloaderOnGoogleAdFailed", bundle);
        gInterstitialAd = null;
        logE("onGoogleAdFailed:" + error);
        loadNextInterstitial(1);
    }

    /**
     * Asks the provider to apply the theme with an update on installUri carrying one null value,
     * then branches on the returned row count. A count of 10 or 11 leads to the applied message,
     * or to the error dialog when needUpdate is set, after the ad gate for a download. A count of
     * 20 is reported as theme not found. Any other count clears the error and, for a download,
     * queues the share dialog with SEND off.
     */
    private void processApply(Context context, Uri installUri, boolean fromDownload, boolean needUpdate) {
        ContentValues values = new ContentValues();
        values.putNull("");
        int rowsUpdated;
        try {
            rowsUpdated = context.getContentResolver().update(installUri, values, null, null);
            switch (rowsUpdated) {
                case 10:
                case 11:
                    if (needUpdate) {
                        showErrorToast = true;
                        checkIfShowInterstitial();
                    } else {
                        if (fromDownload) {
                            showApplySnack = true;
                            checkIfShowInterstitial();
                        } else {
                            showApplySnack();
                        }
                    }
                    break;
                case 20:
                    currentErrorMsg = "ERROR 5: theme not found ";
                    applyResult(fromDownload);
                    break;
                default:
                    currentErrorMsg = null;
                    if (fromDownload) {
                        shareFile = true;
                        SEND = false;
                        checkIfShowInterstitial();
                    }
                    break;
            }
        } catch (SecurityException se) {
            // Provider exceptions map to fixed messages and go through applyResult like the other
            // failures.
            currentErrorMsg = "Security Exception: Permission Denial";
            applyResult(fromDownload);
        } catch (IllegalArgumentException e) {
            currentErrorMsg = "ERROR 8: Illegal Argument Exception";
            applyResult(fromDownload);
        } catch (Exception e) {
            currentErrorMsg = "ERROR 9: " + e.toString();
            applyResult(fromDownload);
        }
    }

    /**
     * Below Android 11, a missing storage write permission cancels the task with a toast and skips
     * launch; on Android 11 and later the task launches whether or not the permission is granted.
     */
    private void readAskingPermissionIfNeeded() {
        if ((ContextCompat.checkSelfPermission(mContext, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED)) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                cancel(true);
                Toast.makeText(mContext, R.string.downloadNotAllowedMsg, Toast.LENGTH_LONG).show();
                return;
            }
        }
        launch();
    }

    /**
     * Records one download of a theme: it bumps the per-theme count in preferences, updates the
     * Downloaded list, sends the details, writes Firestore data, and posts the log counter for the
     * first three downloads. Names containing wallpaper.jpg are not counted. A name with no dot
     * makes substring throw StringIndexOutOfBoundsException, which onPostExecute catches in mode
     * 0.
     */
    private void send(File downloadedFile) {
        // The ad gate runs before counting, so with a download message pending the ad comes first
        // and shareIfNeeded shows the message afterwards.
        if (showDownloadSnack) {
            checkIfShowInterstitial();
        }
        String filename = downloadedFile.getName();
        if (!filename.contains("wallpaper.jpg")) {
            filename = filename.substring(0, filename.lastIndexOf('.'));

            // The count is keyed by the name without its extension; for example, abc.attheme
            // counts under abc.
            int timesDownloaded = preferences.getInt(filename, 0);
            timesDownloaded++;

            SharedPreferences.Editor editor = preferences.edit();
            editor.putInt(filename, timesDownloaded);
            editor.apply();

            if (!Downloaded.isDownloaded(filename)) {
                Downloaded.addDownloaded(filename);
            } else {
                Downloaded.updateDownloadTime(filename);
            }
            sendDetails(filename);
            String token = Utility.getID(mContext);
            Map<String, Object> values = new HashMap<>();
            values.put("count", timesDownloaded);
            values.put("version", Utility.getVersionInfo(mContext));
            values.put("model", Build.BRAND + " " + Build.MODEL + " " + Build.VERSION.RELEASE);
            FirebaseController.getInstance().setFirestoreThemesDownloadsData(filename, token, values);

            if (timesDownloaded <= 3) {
                //execute json only for the first three downloads
                postJsonData task = new postJsonData();
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, downloadedFile.getName());
            }

        }
    }

    private void sendCount(File downloadedFile) {
        send(downloadedFile);
    }

    /**
     * Posts device and theme details as form parameters to Security.getDataURL through
     * AsyncHttpClient, starting the request on the UI thread, and logs the same values to Firebase
     * Analytics. The response body is decoded but not used and failures are ignored, so nothing
     * waits on this request.
     */
    private void sendDetails(String filename) {
        String countryCode;
        String model = Build.BRAND + " " + Build.MODEL + " " + Build.VERSION.RELEASE;
        countryCode = getUserCountry(mContext);
        String version = Utility.getVersionInfo(mContext);
        String id = Utility.getID(mContext);

        final RequestParams ajaxParams = new RequestParams();
        ajaxParams.add("theme", filename);
        ajaxParams.add("ver", version);
        ajaxParams.add("id", id);
        ajaxParams.put("pkg", mContext.getPackageName());
        ajaxParams.put("mod", model);
        ajaxParams.add("cc", countryCode);
        ajaxParams.add("hash", "" + hashcode);
        ajaxParams.add("cert", Utility.getCertificateDetails(mContext));

        Bundle bundle = new Bundle();
        bundle.putString("id", id);
        bundle.putString("theme", filename);
        bundle.putString("version", version);
        bundle.putString("country", countryCode);
        bundle.putString("model", model);
        FirebaseAnalytics.getInstance(mContext).logEvent("DownloaderDetails", bundle);

        final AsyncHttpClient client = new AsyncHttpClient();
        Utility.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                client.post(Security.getDataURL(), ajaxParams, new AsyncHttpResponseHandler() {
                    @Override
                    public boolean getUseSynchronousMode() {
                        return false;
                    }

                    @Override
                    public void onStart() {

                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                        try {
                            String r = new String(responseBody, "UTF-8");
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {

                    }

                    @Override
                    public void onFinish() {
                    }
                });
            }
        });


    }

    /**
     * Show shareDialog, if needed
     */
    private void shareIfNeeded() {
        // Each call runs only the first pending action in this order: share, download message,
        // applied message, error message, error dialog, install dialog. The share path clears
        // shareFile here; every other flag is cleared by its show method or just before it.
        if (shareFile) {
            // The shared name is the file name without .attheme, so wallpaper files keep their
            // extension.
            Utility.shareFile(mContext, downloadedFile.getName().replace(".attheme", ""), SEND);
            shareFile = false;
        } else if (showDownloadSnack) {
            showDownloadSnack();
        } else if (showApplySnack) {
            showApplySnack();
        } else if (showErrorSnack) {
            showErrorSnack(currentErrorMsg);
        } else if (showErrorToast) {
            showErrorToast = false;
            showErrorApplyingTheme();
        } else if (showPlusDialog) {
            showPlusNotFoundDialog();
        }
    }

    /**
     * Shows the applied message using the file name before its last dot, through the activity's
     * snackbar when mContext is MainActivity or DetailsActivity, and as a toast otherwise.
     */
    private void showApplySnack() {
        showApplySnack = false;
        final String filename = downloadedFile.getName();
        String name = filename.substring(0, filename.lastIndexOf("."));
        final String text = mContext.getString(R.string.themeApplied, name);
        if (mContext instanceof MainActivity) {
            ((MainActivity) mContext).showSnackMsg(((MainActivity) mContext).getPagerPosition(), text, null, true, false);
        } else if (mContext instanceof DetailsActivity) {
            ((DetailsActivity) mContext).showSnackMsg(text, null, true, false);
        } else {
            Toast.makeText(mContext, text, Toast.LENGTH_SHORT).show();
        }
    }

    private void showDelayedToast(final String message, int time) {
        Runnable myRunnable = new Runnable() {
            @Override
            public void run() {
                Toast.makeText(mContext, message, Toast.LENGTH_SHORT).show();
            }
        };
        Handler myHandler = new Handler();
        myHandler.postDelayed(myRunnable, time);
    }

    /**
     * Returns while shareFile is set and leaves its own flag pending. Otherwise it removes
     * _wallpaper.jpg or .attheme from the name, and if the rest still has dots it uses the second
     * dot-separated piece: abc.Night.attheme gives Night, and Night.attheme also gives Night.
     */
    private void showDownloadSnack() {
        if (shareFile) {
            // share dialog is visible
            return;
        }
        showDownloadSnack = false;
        String filename = downloadedFile.getName();
        String title = filename;
        if (filename.contains("wallpaper")) {
            title = title.replace("_wallpaper.jpg", "");
        } else {
            title = title.replace(".attheme", "");
        }
        String[] name = title.split("\\.");
        String message = mContext.getString(R.string.themeDownloaded, name.length > 1 ? name[1] : title);
        if (mContext instanceof MainActivity) {
            ((MainActivity) mContext).showSnackMsg(((MainActivity) mContext).getPagerPosition(), message, title, false, !shareFile);
        } else if (mContext instanceof DetailsActivity) {
            ((DetailsActivity) mContext).showSnackMsg(message, title, false, !shareFile);
        } else {
            Toast.makeText(mContext, message, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Shows a dialog on the UI thread whose OK button opens the language-specific link from
     * getLangLink in a viewer app.
     */
    private void showErrorApplyingTheme() {
        ((Activity) mContext).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                builder.setTitle(R.string.app_name);
                builder.setMessage(mContext.getString(R.string.ErrorApplyingTheme));
                builder.setPositiveButton(mContext.getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String url = getLangLink();
                        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        mContext.startActivity(i);
                    }
                });
                builder.show();
            }
        });
    }

    /**
     * Clears its flag first, so a null error still consumes it; the message then goes to the
     * activity's snackbar or to a toast, like the other messages.
     */
    private void showErrorSnack(String error) {
        showErrorSnack = false;
        if (error == null) return;
        if (mContext instanceof MainActivity) {
            ((MainActivity) mContext).showSnackMsg(((MainActivity) mContext).getPagerPosition(), error, null, false, false);
        } else if (mContext instanceof DetailsActivity) {
            ((DetailsActivity) mContext).showSnackMsg(error, null, false, false);
        } else {
            Toast.makeText(mContext, error, Toast.LENGTH_SHORT).show();
        }
    }

    public static boolean verifyInstallerId(Context context, String installerId) {
        return true;
    }

    /**
     * Stores msg under downloadError for type 0 and under applyError otherwise; a null or empty
     * msg removes the key instead, if one is stored. For example, writeError(null, 1) after a
     * successful apply removes an earlier applyError.
     */
    private void writeError(String msg, int type) {
        String key = type == 0 ? "downloadError" : "applyError";
        if (!TextUtils.isEmpty(msg)) {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString(key, msg);
            editor.apply();
        } else {
            String text = preferences.getString(key, "-");
            if (!text.equals("-")) {
                preferences.edit().remove(key).apply();
            }
        }
    }

    /**
     * Resets the failure count, so a show attempt starts fresh. If no ad is loaded yet, nothing
     * shows now; onAdLoaded shows it later because readyToShow is set. Once one ad has shown, this
     * returns without showing another.
     */
    private void showGoogleInterstitial() {
        errors = 0;
        logD("showGoogleInterstitial");
        if (gShown) {
            return;
        }
        try {
            ((Activity) mContext).runOnUiThread(new Runnable() {
                public void run() {
                    if (gInterstitialAd != null) {
                        gInterstitialAd.show((AppCompatActivity) mContext);
                        gShown = true;
                        logD("showGoogleInterstitial:" + gInterstitialAd.getResponseInfo().getMediationAdapterClassName());
                    }
                }
            });
        } catch (Exception e) {
            logE("showGoogleInterstitial"+e.toString());
            // A failure here, such as mContext not being an Activity, falls back to loading
            // another ad.
            loadNextInterstitial(1);
        }
    }

    /**
     * Marks an ad as due; when loading has already given up, the pending message shows at once
     * instead.
     */
    private void showInterstitials() {
        readyToShow = true;
        logD("showInterstitials:"+currentX+"/gShown:"+gShown);
        if (noAd) shareIfNeeded(); else showGoogleInterstitial();
    }

    /**
     * Clears its flag and, unless the activity is finishing, shows a dialog whose OK button opens
     * the messenger package's store page and whose No button just closes it. Exceptions, such as
     * mContext not being an Activity, are swallowed.
     */
    private void showPlusNotFoundDialog() {
        showPlusDialog = false;
        try {
            ((Activity) mContext).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (((Activity)mContext).isFinishing()) return;
                    AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                    builder.setTitle(R.string.app_name);
                    builder.setMessage(R.string.plusNotFound2);
                    builder.setPositiveButton(mContext.getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=org.telegram.gold"));
                            mContext.startActivity(i);
                        }
                    });
                    builder.setNegativeButton(android.R.string.no, null);
                    builder.show();
                }
            });
        } catch (Exception ignore) {
        }
    }

    private void showStartAppAd() {
        boolean startAppAds = App.STARTAPP_ADS;
    }

    /**
     * Streams the file at strings[0] into the download folder under downloadFileName in 1 KB
     * chunks, publishing the running byte total. It returns the bytes written: 0 when the file was
     * not found or nothing arrived, -2 for an I/O error whose message contains timeout, -3 for
     * other I/O errors, and the bytes read so far for any other exception.
     */
    @Override
    protected Integer doInBackground(String... strings) {
        logD("doInBackground");
        long total = 0;

        HttpURLConnection connection = null;
        InputStream input = null;
        OutputStream output = null;
        try {
            URL url = new URL(strings[0]);
            connection = (HttpURLConnection) url.openConnection();

            // request an uncompressed stream so the content length matches the downloaded size
            connection.setRequestProperty("Accept-Encoding", "identity");
            // These timeouts apply to this connection, which supplies the response code and the
            // length; the body is read through a second stream that url.openStream opens.
            connection.setReadTimeout(3000);
            connection.setConnectTimeout(7000);
            connection.connect();
            int response = connection.getResponseCode();
            // The value is -1 when the server sends no length, and it also becomes the dialog's
            // maximum.
            fileSizeBytes = connection.getContentLength();
            mProgressDialog.setMax(fileSizeBytes);
            logD("doInBackground response:" + response + "/" + strings[0] + "/" + fileSizeBytes);

            // The download folder is created first; mkdirs does nothing when the folder already
            // exists.
            downloadedFile = new File(Utility.getDownloadPath(mContext));
            downloadedFile.mkdirs();

            //create download file
            downloadedFile = new File(downloadedFile, downloadFileName);
            input = new BufferedInputStream(url.openStream());
            output = new FileOutputStream(downloadedFile);
            byte[] data = new byte[1024];
            int count;
            while ((count = input.read(data)) != -1) {
                total += count;
                // Progress is the running byte total, not a percentage; onProgressUpdate converts
                // it.
                publishProgress((int) total);
                // writing data to file
                output.write(data, 0, count);
                // Cancellation from the dialog is checked after each chunk: the partial file is
                // deleted and the loop stops. AsyncTask then calls onCancelled rather than
                // onPostExecute, so the returned total goes unused.
                if (isCancelled()) {
                    mProgressDialog.dismiss();
                    downloadedFile.delete();
                    output.close();
                    break;
                }
            }
            // flushing output
            output.flush();
            // closing streams
            output.close();
            return (int) total;
        } catch (FileNotFoundException fnf) {
            // HttpURLConnection reports a missing remote file this way, and so does
            // FileOutputStream for a path it cannot create. The download path is reset, and a 0
            // result makes onPostExecute check the server's themes folder.
            Log.e("doInBackground", fnf.toString());
            Utility.resetPath(mContext);
            return (int) total;
        } catch (IOException io) {
            // Reached only for I/O errors other than FileNotFoundException, which is caught first.
            io.printStackTrace();
            return io.getMessage() != null && io.getMessage().contains("timeout") ? -2 : -3;
        } catch (Exception e) {
            Log.e("doInBackground", e.toString());
            return (int) total;
        } finally {
            // The connection and the input are released on every path; closing the output a second
            // time has no effect.
            if (connection != null) {
                connection.disconnect();
            }
            try {
                if (input != null) input.close();
                if (output != null) output.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Shows the cancelled toast for modes 0 and 1; mode 2 is cancelled on purpose by its
     * constructor, so it stays silent.
     */
    @Override
    protected void onCancelled() {
        if (dstatus < 2) {
            Toast.makeText(mContext, mContext.getString(R.string.cancelled), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Dismisses and drops the shared dialog, then routes on the result: 0 starts the themes-folder
     * retry, -2 and -3 show a failure message, and a positive count is counted or applied
     * according to the mode and applyTheme.
     */
    @Override
    protected void onPostExecute(Integer size) {
        super.onPostExecute(size);

        try {
            if (mProgressDialog != null) {
                mProgressDialog.dismiss();
                mProgressDialog = null;
            }
        } catch (IllegalArgumentException iae) {
            iae.printStackTrace();
        }

        logD("onPostExecute:" + size);
        String error = "";

        // Only a 0-byte result gets here. If a HEAD request finds the theme under the server's
        // themes folder, a fresh task downloads it from there. That task is always created with
        // apply set to true, whatever this one had. The HEAD request runs off the main thread, and
        // its answer goes on from there with this task's name and mode.
        if (size < 1 && size > -2) {
            themesUrl = Globals.SERVER + "themes/";
            final String urlfull = (themesUrl + downloadFileName);
            final String fileName = downloadFileName;
            final int status = dstatus;
            new urlExistsAsync() {
                @Override
                protected void onPostExecute(Boolean exists) {
                    if (!exists) {
                        String error = "ERROR 2: Theme not found";
                        Toast.makeText(mContext, error + "\n" + mContext.getString(R.string.badServerResponse), Toast.LENGTH_LONG).show();
                        writeError(error, 0);
                    } else {
                        DownloaderAsync.this.cancel(true);
                        new DownloaderAsync(mContext, fileName, status, true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, urlfull);
                    }
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, urlfull);
        } else if (size <= -2) {
            // -2 comes from an I/O error mentioning timeout, and -3 from any other I/O error.
            if (size == -2) {
                error = "Failed to download. Please try again later" + "\n" + "Read Timeout";
            } else {
                error = "Failed to download. Please try again later" + "\n" + "Connection Timeout";
            }
            showErrorSnack(error);
        }
        if (size > 0) {
            // Without applying, mode 0 always queues the download message, and mode 1 queues it
            // only for wallpaper names; both modes record the download.
            if (!applyTheme) {
                if (dstatus == 0) {
                    try {
                        showDownloadSnack = true;
                        sendCount(downloadedFile);
                    } catch (StringIndexOutOfBoundsException e) {
                        Toast.makeText(mContext, mContext.getString(R.string.unableToFinishDownload), Toast.LENGTH_SHORT).show();
                        e.printStackTrace();
                    }
                }
                if (dstatus == 1) {
                    if (downloadedFile.getName().contains("wallpaper")) {
                        showDownloadSnack = true;
                    }
                    sendCount(downloadedFile);
                }

            }
            if (applyTheme) {
                if (dstatus == 0) {
                    try {
                        // With fromDownload true, applyIt counts the download itself through
                        // sendCount.
                        applyIt(mContext, downloadedFile, true);
                    } catch (StringIndexOutOfBoundsException e) {
                        error = "ERROR 3:" + mContext.getString(R.string.unableToFinishDownload);
                        Toast.makeText(mContext, error, Toast.LENGTH_SHORT).show();
                        e.printStackTrace();
                    }
                } else {
                    // Wallpaper mode applies the matching theme: abc_wallpaper.jpg becomes
                    // abc.attheme, or abc.xml when Globals.SHOW_TELEGRAM_THEMES is false. The
                    // static name changes too.
                    downloadFileName = downloadFileName.replaceAll("_wallpaper.jpg", "");
                    downloadedFile = new File(Utility.getDownloadPath(mContext), downloadFileName + (Globals.SHOW_TELEGRAM_THEMES ? ".attheme" : ".xml"));
                    applyIt(mContext, downloadedFile, true);
                }
            }
        }
        // An empty error clears any stored "downloadError"; a missing theme's is written once the
        // HEAD request has answered.
        writeError(error, 0);
    }

    /**
     * Mode 2 has no dialog to prepare. In the other modes the shared dialog gets its message,
     * except in wallpaper mode where launch already set it, and cancelling the dialog cancels the
     * task, so doInBackground stops after its current chunk.
     */
    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        if (dstatus == 2) {
            return;
        }
        logD("onPreExecute dstatus:" + dstatus + "/downloadFileName:" + downloadFileName);
        if (dstatus != 1) {
            mProgressDialog.setMessage(mContext.getString(R.string.downloading) + downloadFileName);
        }
        mProgressDialog.setProgress(0);
        mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                cancel(true);
            }
        });

    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        // Returns early once onPostExecute has dropped the shared dialog.
        if (values == null || mProgressDialog == null) return;
        try {
            super.onProgressUpdate(values);
            // For example, 51200 of 102400 bytes gives 50; with no length from the server there is
            // no percentage. Wallpaper mode shows the total size instead of the percentage.
            int percentage = (values[0] * 100) / fileSizeBytes;
            if (dstatus == 1) {
                mProgressDialog.setMessage(mContext.getString(R.string.downloadFile) + "\n" + downloadFileName + "\n\n" + mContext.getString(R.string.downloadSize) + getSizeAsString(fileSizeBytes) + "\n\n" + mContext.getString(R.string.downloading));
            } else {
                mProgressDialog.setMessage(mContext.getString(R.string.downloading) + downloadFileName + (fileSizeBytes > 0 ? "\n\n" + percentage + "%" : ""));
            }
            // The bar uses raw bytes against the maximum set from the content length.
            mProgressDialog.setProgress(values[0]);
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    // Async task to avoid blocking UI thread
    public class postJsonData extends AsyncTask<String, Integer, Void> {
        public postJsonData() {
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        /**
         * Posts a form field named json that holds the network country in upper case and the file
         * name to the log counter URL. When the device ID is known, the Referer is the name
         * without its extension, a colon, and the ID. url[0] is the downloaded file name, not a
         * URL; the response body is closed unread, and errors are only printed.
         */
        @Override
        protected Void doInBackground(String... url) {
            try {
                TelephonyManager tel = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
                // tel is null only when the service is unavailable, and then the country is empty.
                String countryCode = tel != null ? tel.getNetworkCountryIso().toUpperCase() : "";
                JSONObject json = new JSONObject();
                json.put("CC", countryCode);
                json.put("theme", url[0]);
                HttpClient client = new DefaultHttpClient();
                HttpPost post;
                String themeLog = Globals.SERVER + Security.getLogCounterUrl();
                try {
                    post = new HttpPost(themeLog);
                    List<BasicNameValuePair> nameValuePairs = new ArrayList<>(2);
                    nameValuePairs.add(new BasicNameValuePair("json", json.toString()));

                    String ref = url[0].substring(0, url[0].lastIndexOf('.'));
                    String id = Utility.getID(mContext);

                    if (id != null) {
                        post.addHeader("Referer", ref + ":" + id);
                    }

                    post.setEntity(new UrlEncodedFormEntity(nameValuePairs));
                    HttpResponse response = client.execute(post);
                    InputStream instream = null;
                    if (response != null) {
                        instream = response.getEntity().getContent();
                    }
                    instream.close();
                } catch (Exception e) {
                    e.printStackTrace();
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

    /**
     * Sends a HEAD request to urls[0] without following redirects; only HTTP 200 counts as
     * present, so a redirect or any exception counts as missing.
     */
    private class urlExistsAsync extends AsyncTask<String, Void, Boolean> {
        @Override
        protected Boolean doInBackground(String... urls) {
            try {
                HttpURLConnection con = (HttpURLConnection) new URL(urls[0]).openConnection();
                con.setInstanceFollowRedirects(false);
                con.setRequestMethod("HEAD");
                return (con.getResponseCode() == HttpURLConnection.HTTP_OK);
            } catch (Exception e) {
                Log.e("EXCEPTION", e.toString());
                return false;
            }
        }

    }
}
