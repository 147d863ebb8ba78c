/*
 * Click handler for a theme's overflow button that offers per-theme actions, either as a popup
 * menu or as a list dialog. The SHOW_POPUP_MENU preference chooses between them and defaults to
 * the popup. Both routes pass the chosen menu id to itemClick, which starts download or apply,
 * rating, contact lookup or reporting, copies a link, or shares the file. Names are expected as
 * user.title: the text before the first dot is the user, and the second dot-separated part is the
 * heading. Constructor flags decide whether apply, download and share-file are offered.
 */
package gold.telegram.themes.objects;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.widget.PopupMenu;

import gold.telegram.themes.Globals;
import gold.telegram.themes.R;
import gold.telegram.themes.ReportRadioDialog;
import gold.telegram.themes.Utility;
import gold.telegram.themes.activities.DetailsActivity;
import gold.telegram.themes.activities.MainActivity;
import gold.telegram.themes.tasks.ReadTextFileAsync;

import java.util.ArrayList;

public class OnOverflowSelectedListener implements View.OnClickListener  {
    private static final String TAG = "OnOverflowSelected";
    private String sName, sDate, sUser, sRate;
    private Context mContext;

    /**
     * Visibility of the optional actions; the list dialog always adds rate, copy link, contact and
     * report after them.
     */
    private boolean showApply =  false;
    private boolean showDownload =  false;
    private boolean showShareFile =  false;

    /**
     * name must contain a '.'; otherwise substring throws. The user part is the text before the
     * first dot, so "user.Blue" gives "user". This constructor leaves share, apply and download
     * hidden.
     */
    public OnOverflowSelectedListener(Context context, String name, String date, String rating) {
        mContext = context;
        sName = name;
        sDate = date;
        sRate = rating;
        sUser = name.substring(0,name.indexOf("."));
        this.showApply = false;
        this.showDownload = false;

    }

    /**
     * Apply is offered only when requested and plus is installed; share-file is then offered
     * exactly when apply is not.
     */
    public OnOverflowSelectedListener(Context context, String name, String date, String rating, boolean apply, boolean download) {
        mContext = context;
        sName    = name;
        sDate    = date;
        sRate    = rating;
        sUser    = name.substring(0,name.indexOf("."));

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        boolean is_plus_installed = prefs.getBoolean(mContext.getString(R.string.IS_PLUS_INSTALLED), false);
        this.showApply = false || (apply && is_plus_installed);

        this.showDownload = download;
        this.showShareFile = !this.showApply;

    }

    /**
     * Parallel label and id lists let a tapped position map back to a menu id. Optional items come
     * first in share, apply, download order. For example, with share and download on, position 1
     * is download and position 2 is rate.
     */
    private void createDialog(final Context context) {
        ArrayList<String> names = new ArrayList<String>();
        final ArrayList<Integer> ids = new ArrayList<>();

        if (showShareFile) {
            names.add(context.getString(R.string.menu_item_share_file));
            ids.add(R.id.item_share_file);
        }
        if (showApply) {
            names.add(context.getString(R.string.menu_item_apply));
            ids.add(R.id.item_apply);
        }
        if (showDownload) {
            names.add(context.getString(R.string.menu_item_download));
            ids.add(R.id.item_download);
        }

        names.add(context.getString(R.string.menu_item_rate));
        ids.add(R.id.item_rate);

        names.add(context.getString(R.string.menu_item_copy_link));
        ids.add(R.id.item_copy_link);

        names.add(context.getString(R.string.menu_item_contact));
        ids.add(R.id.item_contact);

        names.add(context.getString(R.string.menu_item_report));
        ids.add(R.id.item_report);

        CharSequence[] array = names.toArray(new CharSequence[names.size()]);
        // The heading is the second dot-separated part, so user.Blue gives Blue. A name such as
        // "user." has no second part, so this line throws, and onClick's catch logs it.
        AlertDialog dialog = new AlertDialog.Builder(context)
                .setTitle(sName.split("\\.")[1])
                .setItems(array, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        itemClick(ids.get(which));
                    }
                }).create();
        dialog.show();
    }

    /**
     * Maps a menu id to its action and always returns true, so the popup treats every click as
     * handled; apply and download need sDate in the format DownloadTheme parses.
     */
    private boolean itemClick(int item_Id) {
        if (item_Id == R.id.item_apply) {
            new DownloadTheme(mContext, sName, sDate, true);
        } else if (item_Id == R.id.item_download) {
            new DownloadTheme(mContext, sName, sDate, false);
        } else if (item_Id == R.id.item_rate) {
            new RateDialog(mContext, sName, sRate);
        } else if (item_Id == R.id.item_contact) {
            // The context is cast to Activity, so the host must be one; the URL ends in
            // uploads/themers/user.txt for user.Blue.
            new ReadTextFileAsync((Activity) mContext).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, Globals.SERVER + "uploads/themers/" + sUser + ".txt"); //show user contact info
        } else if (item_Id == R.id.item_report) {
            new ReportRadioDialog(mContext, sName);
        } else if (item_Id == R.id.item_copy_link) {
            try {
                // Spaces become %20, e.g. "user.My Theme" → ".../theme/user.My%20Theme"; the
                // attheme path is chosen when SHOW_TELEGRAM_THEMES is set.
                String themeUrl = "https://themes-site.example/theme/" + sName.replace(" ", "%20");
                String sText = Globals.SHOW_TELEGRAM_THEMES ? "https://themes-site.example/attheme/" + sName.replace(" ", "%20") : themeUrl;

                ClipboardManager clipboard = (ClipboardManager)mContext.getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText("label", sText);
                clipboard.setPrimaryClip(clip);
                String msg = mContext.getString(R.string.Copied, sName);
                // Feedback goes to MainActivity's snackbar at its current pager position, or to
                // DetailsActivity's snackbar; any other host gets a short Toast.
                if (mContext instanceof MainActivity)
                    ((MainActivity) mContext).showSnackMsg(((MainActivity) mContext).getPagerPosition(), msg );
                else if (mContext instanceof DetailsActivity)
                    ((DetailsActivity) mContext).showSnackMsg( msg );
                else
                    Toast.makeText(mContext, msg, Toast.LENGTH_SHORT).show();
            } catch (Exception e) {
                // A failure while copying, such as a null clipboard service, is only logged and
                // the click still reports handled.
                Log.e("Copying: ", e.toString());
            }
        } else if (item_Id == R.id.item_share_file) {
            Utility.shareFile(mContext, sName, true);
        }
        return true;
    }

    private void showPopupMenu(View anchor) {
        PopupMenu popup = new PopupMenu(mContext, anchor);
        try {
            // A disabled first entry holding the theme title serves as a heading; if the name
            // lacks a second part it is skipped and the menu still shows.
            popup.getMenu().add( sName.split("\\.")[1]).setEnabled(false);
        } catch (Exception e) {
            Log.e("PopupMenu", e.toString());
        }
        //inflate
        popup.getMenuInflater().inflate(R.menu.menu_pager, popup.getMenu());
        Menu menu = popup.getMenu();
        // Items come from menu_pager and each is changed only if present; rate is always hidden
        // here, unlike in the list dialog.
        MenuItem item = menu.findItem(R.id.item_apply);
        if (item != null)
            item.setVisible(showApply);
        item = menu.findItem(R.id.item_download);
        if (item != null)
            item.setVisible(showDownload);
        item = menu.findItem(R.id.item_rate);
        if (item != null)
           item.setVisible(false);
        item = menu.findItem(R.id.item_share_file);
        if (item != null)
            item.setVisible(showShareFile);
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                return itemClick(item.getItemId());
            }
        });

        popup.show();
    }

    @Override
    public void onClick(View view) {
        try {
            final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
            // The popup is used unless this preference has been set to false.
            boolean showPopup = prefs.getBoolean("SHOW_POPUP_MENU", true);
            if(showPopup) {
                showPopupMenu(view);
            } else {
                createDialog(mContext);
            }
        } catch (Exception e) {
            // An exception while building either menu is logged and the click has no further
            // effect.
            Log.e("PopupMenu", e.toString());
        }
    }



}
