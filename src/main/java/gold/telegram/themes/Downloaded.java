/*
 * Carries a downloaded record's row id and title id, and offers static helpers that pass straight
 * to the shared App.databaseHandler. The time, presence and update helpers catch any exception,
 * log it, and fall back to 0, false or doing nothing. Adding, deleting and counting pass
 * exceptions on to the caller.
 */
package gold.telegram.themes;

import android.util.Log;

public class Downloaded {
    long id;// DB id
    String title_id;

    public Downloaded() {

    }

    /**
     * The lone string is stored as the title id, not as the database row id.
     */
    public Downloaded(String id) {
        this.title_id = id;
    }

    public Downloaded(long id, String titleId) {
        this.id = id;
        this.title_id = titleId;
    }

    public static void addDownloaded(String titleId) {
        Downloaded downloaded = new Downloaded(titleId);
        App.databaseHandler.addDownloaded(downloaded);
    }

    public static void deleteDownloaded(String id) {
        App.databaseHandler.deleteDownloaded(id);
    }

    public static int getCount() {
        return App.databaseHandler.getDownloadedCount();
    }

    public static int getDownloadedTime(String id) {
        try {
            return App.databaseHandler.getDownloadedTime(id);
        } catch (Exception e) {
            Log.e("Downloaded", e.toString());
        }
        return 0;
    }

    public static boolean isDownloaded(String id) {
        try {
            // True when at least one row with this title id exists.
            return null != App.databaseHandler.getDownloadedById(id);
        } catch (Exception e) {
            Log.e("Downloaded", e.toString());
        }

        return false;
    }

    /**
     * Only refreshes the time of existing rows; it does not add a row for an unknown title.
     */
    public static void updateDownloadTime(String titleId) {
        try {
            App.databaseHandler.updateDownloadTime(titleId);
        } catch (Exception e) {
            Log.e("Downloaded", e.toString());
        }
    }

    public long getID() {
        return this.id;
    }

    public String getTitleID() {
        return this.title_id;
    }

    public void setID(long id) {
        this.id = id;
    }

    public void setTitleID(String id) {
        this.title_id = id;
    }
}
