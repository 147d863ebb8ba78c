/*
 * Static helpers for theme files: copying files, choosing a storage folder, sharing or saving
 * files, reading device and package details, posting work through App.applicationHandler, and
 * registering a push token with a server. shareFile uses getDownloadPath to find a theme file,
 * then either shares it or, when the file is missing, hands the download to DownloaderAsync.
 * saveFile copies a file into the public downloads area on a worker thread and reports back
 * through SaveFileDelegate. sendRegistrationToServer relies on runOnUIThread to issue its HTTP
 * post. State shared across calls is the cached screen height and the default SharedPreferences
 * keys "downloadPath" and "token".
 */
package gold.telegram.themes;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.content.res.Resources;
import android.graphics.Point;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;
import android.webkit.MimeTypeMap;

import androidx.core.content.FileProvider;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import gold.telegram.themes.firebase.FirebaseController;
import gold.telegram.themes.tasks.DownloaderAsync;
import gold.telegram.themes.util.Security;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.nio.channels.FileChannel;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class Utility {
    public static final String TAG = "Utility";
    /**
     * Cached screen height in pixels. 0 means not yet measured, and getScreenHeight fills it on
     * the first call.
     */
    private static int screenHeight = 0;
    private static int screenWidth = 0;

    /**
     * Relative folder placed under the external storage root before Android 11 (API 30), and under
     * the app's external files directory from Android 11 on. getDownloadPath and resetPath both
     * build on it.
     */
    public static final String downloadPath_TG_THEMES = "Telegram/Themes/";

    private static final String EMAIL_PATTERN =
            "^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@" +
                    "[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$";


    /**
     * Copies src into dst through a 1 KB buffer, overwriting dst. Both streams are closed by
     * try-with-resources, also on failure, and any IOException reaches the caller.
     */
    public static void copy(File src, File dst) throws IOException {
        try (InputStream in = new FileInputStream(src)) {
            try (OutputStream out = new FileOutputStream(dst)) {
                byte[] buf = new byte[1024];
                int len;
                while ((len = in.read(buf)) > 0) {
                    out.write(buf, 0, len);
                }
            }
        }
    }


    public static boolean copyFile(File oldLocation, java.io.File newLocation) throws java.io.IOException {
        // File.equals compares abstract pathnames, so only an identical path counts as the same
        // file. That case returns true without copying.
        if (oldLocation.equals(newLocation)) {
            return true;
        }
        if (!newLocation.exists()) {
            // This call sits outside the try, so an IOException from creating the file propagates
            // to the caller instead of producing false.
            newLocation.createNewFile();
        }
        try (FileInputStream inputStream = new FileInputStream(oldLocation)) {
            try (FileOutputStream outputStream = new FileOutputStream(newLocation)) {
                // A single transferFrom call is asked for the whole source size. Any exception
                // while opening or copying is logged and turned into a false result.
                outputStream.getChannel().transferFrom(inputStream.getChannel(), 0, inputStream.getChannel().size());
            }
        } catch (Exception e) {
            Log.e(TAG, "copyFile " + e.toString());
            return false;
        }
        return true;
    }


    /**
     * Opening the FileOutputStream truncates the target. The overload called here closes that
     * stream and either returns true or throws.
     */
    public static boolean copyFile(InputStream inputStream, File out) throws IOException {
        return copyFile(inputStream, new FileOutputStream(out));
    }


    public static boolean copyFile(InputStream inputStream, OutputStream out) throws IOException {
        // Copies in 4 KB chunks until read returns -1. A true result only means no exception was
        // thrown, because failures surface as IOException.
        byte[] buf = new byte[4096];
        int len;
        try {
            while ((len = inputStream.read(buf)) > 0) {
                // Yields between chunks so a long copy gives other threads a chance to run.
                Thread.yield();
                out.write(buf, 0, len);
            }
        } finally {
            // Only the output stream is closed here, also when the copy fails. The input stream
            // stays open and belongs to the caller.
            out.close();
        }
        return true;
    }

    /**
     * Scales by the system display density and truncates. For example, 3 dp at density 2.625 gives
     * 7.875, which becomes 7 px.
     */
    public static int dpToPx(int dp) {
        DisplayMetrics displayMetrics = Resources.getSystem().getDisplayMetrics();
        return (int) (dp * displayMetrics.density);
    }

    /**
     * Maps a category code to a display title. Codes 1 to 24 are theme categories and 50 to 53 are
     * list kinds. Any other code, including 0 and 25 to 49, falls to the generic themes title.
     */
    public static String getCatTitle(Context context, int cat) {
        String res;
        Resources r = context.getResources();
        switch (cat) {
            case 1:
                res = r.getString(R.string.cat_abstract);
                break;
            case 2:
                res = r.getString(R.string.cat_animals);
                break;
            case 3:
                res = r.getString(R.string.cat_anime);
                break;
            case 4:
                res = r.getString(R.string.cat_cartoons);
                break;
            case 5:
                res = r.getString(R.string.cat_games);
                break;
            case 6:
                res = r.getString(R.string.cat_love);
                break;
            case 7:
                res = r.getString(R.string.cat_movies);
                break;
            case 8:
                res = r.getString(R.string.cat_music);
                break;
            case 9:
                res = r.getString(R.string.cat_nature);
                break;
            case 10:
                res = r.getString(R.string.cat_people);
                break;
            case 11:
                res = r.getString(R.string.cat_sport);
                break;
            case 12:
                res = r.getString(R.string.cat_tech);
                break;
            case 13:
                res = r.getString(R.string.cat_others);
                break;
            case 14:
                // Category 14 returns a fixed English string rather than a resource, so it is not
                // localized.
                res = "Halloween";
                break;
            case 15:
                res = r.getString(R.string.cat_sexy);
                break;
            case 16:
                res = r.getString(R.string.cat_dark);
                break;
            case 17:
                res = r.getString(R.string.cat_world);
                break;
            case 18:
                res = r.getString(R.string.cat_fashion);
                break;
            case 19:
                res = r.getString(R.string.cat_terror);
                break;
            case 20:
                res = r.getString(R.string.cat_winter);
                break;
            case 21:
                res = r.getString(R.string.cat_kids);
                break;
            case 22:
                res = r.getString(R.string.cat_motor);
                break;
            case 23:
                res = r.getString(R.string.cat_summer);
                break;
            case 24:
                res = r.getString(R.string.cat_christmas);
                break;
            case 53:
                res = r.getString(R.string.Downloaded);
                break;
            case 52:
                res = r.getString(R.string.Favorites);
                break;
            case 51:
                // The title is lowercased and its first letter raised, so "UPDATES" becomes
                // "Updates". The resource must be non-empty, because substring(0, 1) needs one
                // character.
                res = r.getString(R.string.update).toLowerCase();
                res = res.substring(0, 1).toUpperCase() + res.substring(1);
                break;
            case 50:
                res = r.getString(R.string.newTheme).toLowerCase();
                res = res.substring(0, 1).toUpperCase() + res.substring(1);
                break;
            default:
                res = r.getString(R.string.themes);
        }
        return res;
    }

    /**
     * Reads the first signing certificate of this package, parses it as X.509, and returns its
     * subject and issuer names joined by "/". It returns "" when parsing throws a
     * CertificateException.
     */
    public static String getCertificateDetails(Context context) {
        PackageManager pm = context.getPackageManager();
        String packageName = context.getPackageName();
        int flags = PackageManager.GET_SIGNATURES;
        PackageInfo packageInfo = null;

        try {
            packageInfo = pm.getPackageInfo(packageName, flags);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        Signature[] signatures = packageInfo.signatures;
        byte[] cert = signatures[0].toByteArray();
        InputStream input = new ByteArrayInputStream(cert);
        CertificateFactory cf = null;
        try {
            cf = CertificateFactory.getInstance("X509");
            X509Certificate c = (X509Certificate) cf.generateCertificate(input);
            return c.getSubjectDN() + "/" + c.getIssuerDN();
        } catch (CertificateException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Resolves the folder for theme files. The default folder is created if it is missing. The
     * stored "downloadPath" preference wins only if it names an existing, writable directory;
     * otherwise, and on any exception, the default path is returned.
     */
    public static String getDownloadPath(Context context) {
        File defaultPath = new File(Environment.getExternalStorageDirectory().getPath(), downloadPath_TG_THEMES);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            defaultPath = new File(context.getExternalFilesDir(null), downloadPath_TG_THEMES);
        }
        if (!defaultPath.exists()) {
            defaultPath.mkdirs();
        }
        String path = defaultPath.getAbsolutePath();
        try {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
            // When no preference is stored, this yields the default path itself, so the check
            // below simply confirms the folder that was just created.
            String localPath = preferences.getString("downloadPath", defaultPath.getAbsolutePath());
            File out = new File(localPath);
            if (out.exists() && out.isDirectory() && out.canWrite()) {
                path = out.getAbsolutePath();
            }
        } catch (Exception e) {
            Log.e(e.toString(), e.getMessage());
        }
        return path;
    }

    /**
     * Returns the Settings.Secure ANDROID_ID, which is also the device key used by
     * sendRegistrationToServer.
     */
    public static String getID(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * Measures the default display once and caches the result. Later calls ignore context. A
     * measured height of 0 would be measured again on every call.
     */
    public static int getScreenHeight(Context context) {
        if (screenHeight == 0) {
            WindowManager mWindowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            Display mDisplay = mWindowManager.getDefaultDisplay();
            Point screenSize = new Point();
            mDisplay.getSize(screenSize);
            screenHeight = screenSize.y;
        }
        return screenHeight;
    }

    /**
     * Returns "versionName-versionCode", for example "2.1-45", or "" if the package lookup fails.
     */
    public static String getVersionInfo(Context context) {
        String version = "";
        String versionName = "";
        int versionNum = 0;

        try {
            PackageInfo pinfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            versionName = pinfo.versionName;
            versionNum = pinfo.versionCode;
            version = versionName + "-" + versionNum;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }


        return version;
    }

    /**
     * Grants read access on uri to every package whose activity answers the HOME intent, meaning
     * the installed launchers, so that content they host can open the uri.
     */
    public static void grantUriAccessToWidget(Context context, Uri uri) {
        Intent defaultLauncherIntent = new Intent(Intent.ACTION_MAIN);
        defaultLauncherIntent.addCategory(Intent.CATEGORY_HOME);
        List<ResolveInfo> resolvedActivitiesList = context.getPackageManager()
                .queryIntentActivities(defaultLauncherIntent, PackageManager.MATCH_DEFAULT_ONLY);
        for (ResolveInfo resolvedActivity : resolvedActivitiesList) {
            context.grantUriPermission(resolvedActivity.activityInfo.packageName, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
    }

    /**
     * Forces the "downloadPath" preference back to the default folder unless the stored value
     * already contains the default path as a substring.
     */
    public static void resetPath(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        File defaultPath = new File(Environment.getExternalStorageDirectory().getPath(), downloadPath_TG_THEMES);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            defaultPath = new File(context.getExternalFilesDir(null), downloadPath_TG_THEMES);
        }
        String localPath = preferences.getString("downloadPath", defaultPath.getAbsolutePath());
        // Example: with the default "/storage/emulated/0/Telegram/Themes", the stored value
        // "/storage/emulated/0/Telegram/Themes/mine" is kept, while "/sdcard/other" is replaced.
        // When nothing is stored, the default is read back and nothing is written.
        if (!localPath.contains(defaultPath.getAbsolutePath())) {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString("downloadPath", defaultPath.getAbsolutePath());
            editor.apply();
        }

    }

    /**
     * Removes pending posts of this exact Runnable instance from App.applicationHandler. It does
     * nothing while that handler is null.
     */
    public static void cancelRunOnUIThread(Runnable runnable) {
        if (App.applicationHandler == null)
            return;

        App.applicationHandler.removeCallbacks(runnable);
    }

    public static void runOnUIThread(Runnable runnable) {
        runOnUIThread(runnable, 0);
    }

    /**
     * A delay of 0 uses post and any other value uses postDelayed. While App.applicationHandler is
     * null the runnable is dropped silently and never runs.
     */
    public static void runOnUIThread(Runnable runnable, long delay) {
        if (App.applicationHandler == null)
            return;
        if (delay == 0) {
            App.applicationHandler.post(runnable);
        } else {
            App.applicationHandler.postDelayed(runnable, delay);
        }
    }

    /**
     * fileName is the source path, fname is the name given to the saved copy, and mineType is used
     * only on the pre-Android 10 path, when registering with DownloadManager. A null or missing
     * source returns silently without calling the delegate.
     */
    public static void saveFile(final String fileName, final Context mContext, final String fname, final String mineType, final SaveFileDelegate delegate) {

        if (fileName == null || mContext == null)
            return;


        File path = null;
        if (!TextUtils.isEmpty(fileName)) {
            File temp = new File(fileName);
            if (temp.exists()) {
                path = temp;
            }
        }

        if (path == null) {
            return;
        }

        final File finalPath = path;
        // Checked between copy chunks on the pre-Android 10 path. When it is set, the partial file
        // is deleted and the delegate is not called.
        final boolean[] canceled = new boolean[]{false};


        if (finalPath.exists()) {
            final File sourceLocation = path;
            // The whole copy runs on a new thread, so the delegate is called on that thread, not
            // the UI thread. A delegate that touches views must post that work itself, for example
            // through runOnUIThread.
            Thread thread = new Thread(() -> {
                boolean fileSaved = true;
                Uri resultUri = null;
                String resultPath = "";
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    // Scoped storage: publish the file through the MediaStore downloads collection
                    try {
                        ContentValues values = new ContentValues();
                        // The MIME type comes from the source file's extension. An unknown
                        // extension leaves it null, and MediaStore then receives a null MIME_TYPE.
                        final String extension = MimeTypeMap.getFileExtensionFromUrl(sourceLocation.getAbsolutePath());
                        String mimeType = null;
                        if (extension != null)
                            mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);

                        // Builds the relative path "Download/", so MediaStore places the entry in
                        // the shared Download collection.
                        final File relativeLocation = new File(Environment.DIRECTORY_DOWNLOADS, "");
                        values.put(MediaStore.MediaColumns.RELATIVE_PATH, relativeLocation + File.separator);
                        values.put(MediaStore.MediaColumns.DISPLAY_NAME, fname);
                        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
                        final Uri uri = mContext.getContentResolver().insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values);

                        if (uri != null) {
                            // This overload closes the output stream it is given. The input stream
                            // is closed here by the caller, also when the copy fails.
                            try (FileInputStream inputStream = new FileInputStream(sourceLocation)) {
                                copyFile(inputStream, mContext.getContentResolver().openOutputStream(uri));
                            }
                            resultUri = uri;
                        }

                        // The reported path is built from fname, the display name given to
                        // MediaStore. It is set even when insert returned null, in which case
                        // the delegate still fires with a null Uri.
                        resultPath = new File(Environment.getExternalStorageDirectory().getPath(), relativeLocation.getAbsolutePath() + "/" + fname).getAbsolutePath();

                    } catch (Exception e) {
                        Log.e(TAG, e.toString());
                        fileSaved = false;
                    }
                } else {

                    try {
                        // Before Android 10, the file is written directly into the public Download
                        // directory.
                        File dstPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
                        File pictureDirectory = new File(dstPath, "");
                        pictureDirectory.mkdirs();
                        File pictureFile = new File(pictureDirectory, fname);
                        // Duplicate names get a counter before the last dot, so "theme.attheme"
                        // becomes "theme(1).attheme", and "a.b.attheme" becomes "a.b(1).attheme".
                        // A name without a dot gets the counter at its end.
                        if (pictureFile.exists()) {
                            int dot = fname.lastIndexOf('.');
                            if (dot != -1) {
                                // Only ten candidates are tried. If names (1) through (10) all
                                // exist, the loop ends on the (10) name and that file is
                                // overwritten.
                                for (int a = 0; a < 10; a++) {
                                    String newName = fname.substring(0, dot) + "(" + (a + 1) + ")" + fname.substring(dot);
                                    pictureFile = new File(pictureDirectory, newName);
                                    if (!pictureFile.exists()) {
                                        break;
                                    }
                                }
                            } else {
                                for (int a = 0; a < 10; a++) {
                                    String newName = fname + "(" + (a + 1) + ")";
                                    pictureFile = new File(pictureDirectory, newName);
                                    if (!pictureFile.exists()) {
                                        break;
                                    }
                                }
                            }
                        }
                        resultPath = pictureFile.getAbsolutePath();
                        if (!pictureFile.exists())
                            pictureFile.createNewFile();

                        System.currentTimeMillis();
                        final FileInputStream inChannel = new FileInputStream(sourceLocation);

                        try (FileChannel src = inChannel.getChannel()) {
                            try (FileChannel dst = new FileOutputStream(pictureFile).getChannel()) {
                                long chunk = 4 * 1024;
                                long size = src.size();
                                long offset = 0;
                                // Each pass asks for at most 4096 bytes at offset, and offset
                                // always grows by a full chunk. For a 10000-byte file the passes
                                // request 4096, 4096 and 1808 bytes; offset then reaches 12288,
                                // which ends the loop.
                                while (offset < size && !canceled[0]) {
                                    dst.transferFrom(src, offset, Math.min(chunk, size - offset));
                                    offset += chunk;
                                }
                            }

                            inChannel.close();
                        }
                        if (canceled[0]) {
                            pictureFile.delete();
                            fileSaved = false;
                        }

                        if (fileSaved) {
                            // Registers the finished file with DownloadManager so it appears in
                            // the downloads list. The arguments mark it as not media-scannable and
                            // ask for a completion notification. The system service is taken from
                            // App.applicationContext, not mContext.
                            DownloadManager downloadManager = (DownloadManager) App.applicationContext.getSystemService(Context.DOWNLOAD_SERVICE);
                            downloadManager.addCompletedDownload(pictureFile.getName(), pictureFile.getName(), false, mineType, pictureFile.getAbsolutePath(), pictureFile.length(), true);
                        }

                    } catch (Exception e) {
                        Log.e(TAG, e.toString());
                        fileSaved = false;
                    }
                }

                try {
                    // The delegate runs only on success. resultUri is non-null only on Android 10
                    // and later when the insert succeeded. On older versions the Uri is null and
                    // the path is the real file. Exceptions thrown by the delegate are logged and
                    // swallowed.
                    if (fileSaved && delegate != null)
                        delegate.onFileSaved(resultPath, resultUri);
                } catch (Exception e) {
                    Log.e(TAG, e.toString());
                }

            });
            thread.start();
        }
    }


    /**
     * Callback from saveFile that receives the saved location: a path, plus a MediaStore Uri where
     * one exists.
     */
    public interface SaveFileDelegate {
        void onFileSaved(String path, Uri uri);
    }

    /**
     * Sends deviceID, token, version, model and a signature hash to the registration URL from
     * Security. When FirebaseController.SEND_TOKEN_TO_FIREBASE is set, it also hands the same
     * fields, without deviceID, to FirebaseController keyed by the device ID. The token is stored
     * locally only after the server confirms it.
     */
    public static void sendRegistrationToServer(Context context, String token) {
        final RequestParams params = new RequestParams();
        params.put("deviceID", getID(context));
        params.put("token", token);
        String version = getVersionInfo(context);
        params.put("version", version);

        // Joins brand, model and OS release with spaces. The OS release is a version string such
        // as "14".
        String model = Build.BRAND + " " + Build.MODEL + " " + Build.VERSION.RELEASE;
        params.put("model", model);

        try {
            PackageManager pm = context.getPackageManager();
            PackageInfo mypackageinfo = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            // Sends the hashCode of the first signature as an int. On a lookup failure or a
            // missing signature array, it sends the string "-1" instead.
            params.put("hash", mypackageinfo.signatures[0].hashCode());
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            params.put("hash", "-1");
        } catch (NullPointerException e) {
            e.printStackTrace();
            params.put("hash", "-1");
        }


        if (FirebaseController.SEND_TOKEN_TO_FIREBASE) {
            Map<String, Object> data = new HashMap<>();
            data.put("token", token);
            data.put("version", version);
            data.put("model", model);
            try {
                PackageManager pm = context.getPackageManager();
                PackageInfo mypackageinfo = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
                data.put("hash", mypackageinfo.signatures[0].hashCode());
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
                data.put("hash", "-1");
            } catch (NullPointerException e) {
                e.printStackTrace();
                data.put("hash", "-1");
            }
            FirebaseController.getInstance().setFirestoreUsersData(getID(context), data);
        }

        try {

            final AsyncHttpClient client = new AsyncHttpClient();

            // The HTTP post is issued inside a Runnable posted through runOnUIThread. If
            // App.applicationHandler is null, nothing is sent and no error is reported.
            Utility.runOnUIThread(new Runnable() {
                @Override
                public void run() {

                    // The response handler is constructed inside the posted Runnable, so it binds
                    // to the looper of that handler's thread, which the non-synchronous mode set
                    // below requires.
                    client.post(context, Security.getRegisterUrl(), params, new AsyncHttpResponseHandler() {
                        @Override
                        public boolean getUseSynchronousMode() {
                            return false;
                        }

                        @Override
                        public void onSuccess(int statusCode, Header[] headers, byte[] bytes) {
                            try {
                                String msg = new String(bytes, "UTF-8");
                                try {
                                    // Expects a body such as
                                    // {"error":"false","success":"1","message":"ok"}. A missing
                                    // key throws JSONException, which is logged.
                                    JSONObject resObj = new JSONObject(msg);

                                    String resMessage = resObj.getString("message");
                                    // Boolean.parseBoolean treats any value other than a
                                    // case-insensitive "true" as false, so a malformed "error"
                                    // field counts as no error.
                                    boolean isError = Boolean.parseBoolean(resObj.getString("error"));

                                    if (!isError) {
                                        // Only a positive "success" count saves the token under
                                        // "token". Any other reply logs the server message and
                                        // leaves the stored token unchanged.
                                        if (Integer.parseInt(resObj.getString("success")) > 0) {
                                            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
                                            preferences.edit().putString("token", token).apply();
                                        } else {
                                            Log.i(TAG, resMessage);
                                        }
                                    } else {
                                        Log.i(TAG, resMessage);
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
                            // A failed request only logs the HTTP status. The token is not stored.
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
     * Shares downloadPath/filename.attheme, optionally renamed first. When share is false and the
     * target launch intent resolves, the file is handed to that package instead of the chooser.
     * When the file is missing, a download is started instead of a share.
     */
    public static void shareFile(Context context, String filename, boolean share) {
        String name = "";

        if (context instanceof Activity) {
            name = ((Activity) context).getClass().getSimpleName();
        }

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        // Defaults to true, so renaming is on unless the user turned the preference off.
        boolean onlyName = preferences.getBoolean(context.getString(R.string.USE_ONLY_THEME_NAME), true);

        String downloadPath = getDownloadPath(context);
        // filename must come without its extension, because ".attheme" is appended here.
        File file = new File(downloadPath, filename + ".attheme");
        Log.e(name, file.getAbsolutePath() + "/exists:" + file.exists() + "/send:" + share);
        if (file.exists()) {
            if (onlyName) {
                try {
                    String ext_name = file.getName();
                    String[] parts = ext_name.split("\\.");
                    // Keeping what lies between the first and the last dot drops the first segment
                    // of the name, so "author.Night.attheme" becomes "Night.attheme" and
                    // "author.Night v1.2.attheme" becomes "Night v1.2.attheme". onlyName is
                    // always true at this point, so the ternary adds nothing. A name with fewer
                    // than three dot-separated parts throws, the generic catch logs it, and the
                    // original file is shared unchanged.
                    String nFile = ext_name.substring(ext_name.indexOf('.') + 1, ext_name.lastIndexOf('.')) + (onlyName ? "" : ("." + parts[0])) + "." + parts[parts.length - 1];
                    File outFile = new File(getDownloadPath(context), nFile);
                    copy(file, outFile);
                    // The copy replaces the original only if the original can be deleted.
                    // Otherwise the original is shared, and the renamed copy also stays on disk.
                    if (outFile.exists() && file.delete()) {
                        file = outFile;
                    }
                } catch (IOException e) {
                    Log.e(name, "" + e.toString());
                } catch (Exception e) {
                    Log.e(name, "" + e.toString());
                }
            }
            Intent intentShareFile = new Intent(Intent.ACTION_SEND);
            // A wildcard type with the file extension as subtype, which lets any receiver willing
            // to take arbitrary files appear in the chooser.
            intentShareFile.setType("*/attheme");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                try {
                    Uri contentUri = FileProvider.getUriForFile(context, "gold.telegram.themes.provider", file);

                    // A false share turns the intent into a launch intent for the other package
                    // and also sets it as the result of the calling Activity, so context must be
                    // an Activity here. Without that package the file goes to the share chooser.
                    Intent launchIntent = share ? null : context.getPackageManager().getLaunchIntentForPackage("org.telegram.gold");
                    if (launchIntent != null) {
                        intentShareFile = launchIntent;
                        intentShareFile.setData(contentUri);
                        ((Activity) context).setResult(Activity.RESULT_OK, intentShareFile);
                        intentShareFile.putExtra("themePath", file.getAbsolutePath());
                    }

                    intentShareFile.putExtra(Intent.EXTRA_STREAM, contentUri);
                    // setFlags replaces every flag already on the intent with read-URI permission,
                    // including any flags a launch intent carried.
                    intentShareFile.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                } catch (Exception e) {
                    intentShareFile.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
                }
            } else {
                intentShareFile.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
            }

            // The chooser title is the file name with ".attheme" removed, for example "Night" for
            // "Night.attheme".
            context.startActivity(Intent.createChooser(intentShareFile, file.getName().replace(".attheme", "")));
        } else {
            // The missing file is fetched by DownloaderAsync on the shared thread pool, using its
            // full name in the URL Globals.SERVER + "themes/" + name, for example
            // ".../themes/Night.attheme".
            new DownloaderAsync(context, file.getName(), true, 0).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, Globals.SERVER + "themes/" + file.getName());
        }
    }

    /**
     * Shares a text link to the theme on a fixed base address. Only spaces are percent-encoded, so
     * "My Theme.attheme" becomes "My%20Theme.attheme", while other reserved characters are passed
     * through unchanged.
     */
    public static void shareLink(Context context, String filename) {
        String downloadUrl = "https://themes.example/attheme/" + filename.replace(" ", "%20");

        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, downloadUrl);
        // The chooser title replaces every dot with a space, so "author.Night.attheme" shows as
        // "author Night attheme".
        context.startActivity(Intent.createChooser(shareIntent, filename.replace('.', ' ')));
    }

}
