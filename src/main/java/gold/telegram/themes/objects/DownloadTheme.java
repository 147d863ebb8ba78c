/*
 * Builds and shows a confirmation dialog that fetches a theme file from Globals.SERVER + "themes/"
 * through DownloaderAsync, optionally applying it. Each constructor stores the context and theme
 * name, sets apply to the caller's request AND the IS_PLUS_INSTALLED preference, then shows its
 * dialog at once, so creating the object is the whole action. The dated path compares the local
 * file's modification time with the server date. That comparison picks the message and the neutral
 * button. Download buttons do nothing unless external storage is mounted, and they delete any
 * existing local copy before starting.
 */
package gold.telegram.themes.objects;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Environment;
import android.preference.PreferenceManager;

import androidx.appcompat.app.AlertDialog;

import gold.telegram.themes.Globals;
import gold.telegram.themes.R;
import gold.telegram.themes.Utility;
import gold.telegram.themes.tasks.DownloaderAsync;

import java.io.File;

/**
 * Download theme if not exists or newer else show message theme exists
 */
public class DownloadTheme {
    private Context mContext;
    private String sTheme, sDate;
    /**
     * True only when the caller asked to apply and the plus-installed preference is set; it picks
     * the dialog title and the flag passed to DownloaderAsync.
     */
    private boolean apply;

    /**
     * date is seconds as a decimal string, optionally ending in N; showDialogWithDate parses it
     * during construction, so a non-numeric date throws NumberFormatException out of this
     * constructor.
     */
    public DownloadTheme(Context context, String theme,  String date, boolean applyTheme) {
        mContext = context;
        sTheme   = theme;
        sDate    = date;

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        boolean is_plus_installed = prefs.getBoolean(mContext.getString(R.string.IS_PLUS_INSTALLED), false);
        apply = (applyTheme && is_plus_installed);

        // The dialog is shown as part of construction; callers create the object and need not keep
        // the reference.
        showDialogWithDate();
    }

    /**
     * Takes no date, so this path uses showDialogWithoutDate, which has no freshness check and
     * always uses the .attheme file.
     */
    public DownloadTheme(Context context, String theme, boolean applyTheme) {
        mContext = context;
        sTheme   = theme;

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        boolean is_plus_installed = prefs.getBoolean(mContext.getString(R.string.IS_PLUS_INSTALLED), false);
        apply = (applyTheme && is_plus_installed);

        showDialogWithoutDate();
    }

    private void showDialogWithoutDate() {
        AlertDialog.Builder alert = new AlertDialog.Builder(mContext);
        alert.setTitle(apply ? R.string.menu_item_apply : R.string.menu_item_download);  //apply or download theme
        alert.setMessage(sTheme);

        final String sXml = sTheme + ".attheme";
        alert.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
                    // Any existing copy is removed first, so the download writes a fresh file in
                    // its place.
                    File themeFile = new File(Utility.getDownloadPath(mContext), sXml);
                    if (themeFile.exists())
                        themeFile.delete();
                    // For theme "user.Blue" the URL is SERVER + "themes/user.Blue.attheme".
                    new DownloaderAsync(mContext, sXml, apply).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, Globals.SERVER + "themes/" + sXml);
                }
            }
        });
        alert.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.cancel();
            }
        });
        alert.show();
    }

    public  void showDialogWithDate()  {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        // Offers an Apply button when the dialog was opened for download only and plus is
        // installed; it is always false when apply is already true.
        boolean show_apply =  (!apply && prefs.getBoolean(mContext.getString(R.string.IS_PLUS_INSTALLED), false));

        AlertDialog.Builder alert = new AlertDialog.Builder(mContext);
        alert.setTitle(apply ? R.string.menu_item_apply : R.string.menu_item_download);  //apply or download theme
        alert.setMessage(sTheme);

        // The extension follows the global SHOW_TELEGRAM_THEMES switch: .attheme when set, .xml
        // otherwise.
        final String sXml = sTheme + (Globals.SHOW_TELEGRAM_THEMES  ? ".attheme" : ".xml" );
        final File themeFile = new File(Utility.getDownloadPath(mContext), sXml);

        long lDate;
        // a trailing "N" marks the date and is stripped before parsing
        String sSeconds = sDate.contains("N") ? sDate.substring(0, (sDate.length()-1) ) : sDate;
        // Seconds become milliseconds to match File.lastModified, e.g. "120N" → "120" → 120000;
        // the last character is dropped whenever the string contains an N.
        lDate = (Long.parseLong(sSeconds) * 1000);
        // A local file strictly newer than the server date counts as current, and the message
        // changes to the themeExists text; equal timestamps do not count.
        if (themeFile.exists() && themeFile.lastModified() > lDate) {
            alert.setMessage(mContext.getString(R.string.themeExists, sTheme));
        }

        alert.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
                    if (themeFile.exists())  themeFile.delete();
                    new DownloaderAsync(mContext, sXml, apply).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, Globals.SERVER + "themes/" + sXml);
                }
            }
        });

        // Neutral button, first match wins. With apply and a current local file, the theme is
        // applied by the four-argument DownloaderAsync (2, true) without deleting it. Otherwise
        // show_apply gives download-and-apply. Otherwise, when plus is not installed, the button
        // shares the file.
        if (apply && (themeFile.exists() && themeFile.lastModified() > lDate)) {
            alert.setNeutralButton(R.string.menu_item_apply, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    new DownloaderAsync(mContext, sXml, 2,true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, Globals.SERVER + "themes/" + sXml);
                }
            });
        } else if (show_apply) {
            alert.setNeutralButton(R.string.menu_item_apply, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
                        if (themeFile.exists())  themeFile.delete();
                        new DownloaderAsync(mContext, sXml, true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, Globals.SERVER + "themes/" + sXml);
                    }
                }
            });
        } else if (!prefs.getBoolean(mContext.getString(R.string.IS_PLUS_INSTALLED), false)) {
                // The label is split onto two lines at its first space.
                alert.setNeutralButton(mContext.getString(R.string.menu_item_share_file).replaceFirst(" ", "\n"), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
                        // Only ".attheme" is stripped, so an .xml name reaches shareFile
                        // unchanged.
                        Utility.shareFile(mContext, sXml.replace(".attheme", ""), true);
                    }
                }
            });
        }

        alert.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            dialog.cancel();
            }
        });
        alert.show();
    }


}
