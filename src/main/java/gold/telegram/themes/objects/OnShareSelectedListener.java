/*
 * Click handler that shows a popup of share choices for one theme, built from menu_share and
 * headed by the disabled theme title. Share link and share file pass the theme name to
 * Utility.shareLink or Utility.shareFile. Any other item is ignored but still reported as handled.
 */
package gold.telegram.themes.objects;

import android.content.Context;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.widget.PopupMenu;

import gold.telegram.themes.R;
import gold.telegram.themes.Utility;

public class OnShareSelectedListener implements View.OnClickListener {
    private static final String TAG = "OnShareSelectedListener";

    private String theme;
    private String user;
    private Context mContext;

    public OnShareSelectedListener(Context context, String theme) {
        mContext    = context;
        this.theme  = theme;
        // theme must contain a dot, or substring throws StringIndexOutOfBoundsException here,
        // outside any catch.
        user = theme.substring(0,theme.indexOf("."));
    }

    private void showPopupMenu(View anchor) {
        PopupMenu popup = new PopupMenu(mContext, anchor);
        try {
            // The heading is the second dot part, e.g. user.Blue gives Blue; if that fails it is
            // logged and the menu shows without a heading.
            popup.getMenu().add( theme.split("\\.")[1]).setEnabled(false);
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }
        //inflate
        popup.getMenuInflater().inflate(R.menu.menu_share, popup.getMenu());

        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                int item_Id = item.getItemId();
                if ( item_Id == R.id.item_share_link ) {
                    Utility.shareLink(mContext, theme);
                } else if (item_Id == R.id.item_share_file) {
                    Utility.shareFile(mContext, theme, true);
                }
                return true;
            }
        });

        popup.show();
    }

    @Override
    public void onClick(View view) {
        try {
            // Errors while building or showing the popup are logged instead of reaching the view.
            showPopupMenu(view);
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }
    }


}
