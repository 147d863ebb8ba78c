/*
 * Shows an information dialog for one theme, built from raw strings: new or updated status,
 * timestamp, wallpaper flag, rating with vote count, download totals and categories. The
 * constructor stores its arguments and shows the dialog at once. The download button starts
 * DownloadTheme, and the rate button opens RateDialog with the same title and rating string. Any
 * exception while building the message is shown as a toast instead of the dialog.
 */
package gold.telegram.themes.objects;

import android.content.Context;
import android.content.DialogInterface;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import gold.telegram.themes.R;
import gold.telegram.themes.Utility;

import java.text.SimpleDateFormat;
import java.util.Date;

public class ShowOkAlertDialog {
    private Context mContext;
    private String cat, sDate, dTotal, dToday, wallp, themeTitle, rate;
    private long dateMillis;

    /**
     * The tag argument carries the "N" new-theme marker and is stored in sDate.
     */
    public ShowOkAlertDialog(Context mContext, String title, String tag, long date, String isWallp, String total, String today, String cats, String rate) {
        this.mContext = mContext;
        this.rate = rate;
        // date is in milliseconds, as passed to new Date(dateMillis).
        this.dateMillis = date;
        this.wallp = isWallp;
        dTotal = total;
        dToday = today;
        cat = cats;
        sDate = tag;
        themeTitle = title;

        showDialog();
    }

    private void showDialog() {
        // With a null context nothing is shown.
        if (mContext != null) {
            SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
            try {
                // Only exactly "1" counts as yes; a null wallp throws here, and the catch below
                // turns that into a toast.
                String isWP = wallp.equals("1") ? mContext.getString(R.string.yes) : mContext.getString(R.string.no);
                String ratingText = "";
                if (rate != null) {
                    // "4.2:15" gives "4.2" followed by the localized votes text for 15 in
                    // parentheses; a value without a colon is shown as it is.
                    String[] rateSt = rate.split(":");
                    int rateStLength = rateSt.length;
                    if (rateStLength > 0)
                        ratingText = rateSt[0];
                    if (rateStLength > 1)
                        ratingText = rateSt[0] + " (" + mContext.getString(R.string.votes, rateSt[1]) + ")";
                }

                // Any "N" in the tag selects the new-theme label; otherwise the update label is
                // used.
                String msg = (sDate.contains("N") ? mContext.getString(R.string.newTheme) : mContext.getString(R.string.update)) + "\n" +
                        formatter.format(new Date(dateMillis)) + "\n\n" +
                        mContext.getString(R.string.wallpaper) + ": " + isWP + "\n" +
                        mContext.getString(R.string.action_sort_by_rating) + ": " + ratingText + "\n" +
                        mContext.getString(R.string.action_sort_by_downloads) + ": " + dTotal + "\n" +
                        mContext.getString(R.string.action_sort_by_downloads_today) + ": " + dToday;
                if (cat != null) {
                    String cats;
                    // At most three comma-separated category ids are shown: "3,7,9,12" lists 3, 7
                    // and 9. A non-numeric id throws NumberFormatException, which ends in the
                    // toast.
                    if (cat.contains(",")) {
                        String[] catSep = cat.split(",");
                        cats = Utility.getCatTitle(mContext, Integer.parseInt(catSep[0])) + ", " +
                                        Utility.getCatTitle(mContext, Integer.parseInt(catSep[1]));
                        if (catSep.length > 2)
                            cats += ", " + Utility.getCatTitle(mContext, Integer.parseInt(catSep[2]));
                    } else {
                        cats = Utility.getCatTitle(mContext, Integer.parseInt(cat));
                    }
                    msg += "\n" + mContext.getString(R.string.categories) + ": " + cats;
                }

                showOkAlertDialog(msg);

            } catch (Exception e) {
                Toast.makeText(mContext, e.toString(), Toast.LENGTH_SHORT).show();
                e.printStackTrace();
            }
        }
    }

    private void showOkAlertDialog(String msg) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle(themeTitle);
        builder.setMessage(msg);
        builder.setCancelable(true);
        // The empty handler only lets the default button behaviour close the dialog.
        builder.setPositiveButton("OK",
                (dialog, which) -> {
                });

        builder.setNegativeButton(R.string.menu_item_download,
                (dialog, which) -> new DownloadTheme(mContext, themeTitle, false));

        builder.setNeutralButton(R.string.menu_item_rate,
                (dialog, which) -> new RateDialog(mContext, themeTitle, rate));

        AlertDialog alertDialog = builder.create();

        alertDialog.show();
    }
}
