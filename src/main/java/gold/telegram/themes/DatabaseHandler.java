/*
 * Stores favourite and downloaded theme records in a local SQLite database with two tables. Each
 * table has an auto-increment id and a title id, and the downloaded table also keeps a time in
 * seconds. One shared instance comes from getInstance. Each write method opens the writable
 * database, runs one insert, delete or update, then closes it. Lookups match on title id and build
 * an object from the first matching row, falling back to null or 0 when nothing matches or the
 * query throws, while counts select every row and read the cursor's row count.
 */
package gold.telegram.themes;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import gold.telegram.themes.objects.Favourite;

public class DatabaseHandler extends SQLiteOpenHelper {
    /**
     * While false, every Log.e call here is skipped; setting it to true logs each add and delete
     * and any query exception.
     */
    private boolean log = false;

    private static final int VER_LAUNCH = 1; // Launch version
    private static final int NEW_DOWNLOAD_TABLE_VERSION = 2;

    /**
     * SQLiteOpenHelper compares this value with the stored version, and onUpgrade is empty, so a
     * database created at an older version only gets the new number and keeps its old tables.
     */
    private static final int DATABASE_VERSION = NEW_DOWNLOAD_TABLE_VERSION;
    private final static String DATABASE_NAME = "themesdb";
    private static final String TABLE_DOWNLOADED = "tbl_downloaded";
    private static final String TABLE_FAVS = "tbl_favs";
    //Table columns
    private final static String KEY_ID = "id";
    private final static String KEY_TITLE_ID = "title_id";

    /**
     * Holds Unix time in whole seconds as an INTEGER.
     */
    private final static String KEY_TIME = "time";
    private static DatabaseHandler mInstance;

    private DatabaseHandler(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Returns the shared instance, created from the application context on first use.
     */
    public static DatabaseHandler getInstance(Context context) {
        if (mInstance == null) {
            // Using the application context keeps the long-lived helper from holding on to an
            // activity.
            mInstance = new DatabaseHandler(context.getApplicationContext());
        }
        return mInstance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The favourites table has no time column, and title_id is not unique, so adding the same
        // title twice stores two rows.
        String CREATE_FAVS_TABLE = "CREATE TABLE " + TABLE_FAVS + "("
                + KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT," + KEY_TITLE_ID + " VARCHAR(32)"
                + ")";

        String CREATE_DOWNLOADED_TABLE = "CREATE TABLE " + TABLE_DOWNLOADED + "("
                + KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT," + KEY_TITLE_ID + " VARCHAR(32),"
                + KEY_TIME + " INTEGER" + ")";

        db.execSQL(CREATE_FAVS_TABLE);

        db.execSQL(CREATE_DOWNLOADED_TABLE);
    }

    public void addDownloaded(Downloaded downloaded) {
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        if (log) Log.e("DatabaseHandler", "addDownloaded " + downloaded.getTitleID());
        values.put(KEY_TITLE_ID, downloaded.getTitleID());
        // Milliseconds are divided down to seconds before the int cast, e.g. 1,700,000,000,000 ms
        // is stored as 1,700,000,000.
        values.put(KEY_TIME, (int) (System.currentTimeMillis() / 1000));

        db.insert(TABLE_DOWNLOADED, null, values);
        db.close();
    }

    public void addFavourite(Favourite favourite) {

        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        if (log) Log.e("DatabaseHandler", "addFavourite " + favourite.getTitleID());
        values.put(KEY_TITLE_ID, favourite.getTitleID());

        db.insert(TABLE_FAVS, null, values);
        db.close();
    }

    // Deleting rows with the given title id
    public void deleteDownloaded(String id) {

        SQLiteDatabase db = this.getWritableDatabase();

        if (log) Log.e("DatabaseHandler", "deleteDownloaded " + id);
        // Removes every row with this title id; if none match, the table is left as it was and no
        // error is raised.
        db.delete(TABLE_DOWNLOADED, KEY_TITLE_ID + " = ?",
                new String[]{id});

        db.close();
    }

    // Deleting rows with the given title id
    public void deleteFavourite(String id) {

        SQLiteDatabase db = this.getWritableDatabase();

        if (log) Log.e("DatabaseHandler", "deleteFavourite " + id);
        db.delete(TABLE_FAVS, KEY_TITLE_ID + " = ?",
                new String[]{id});

        db.close();
    }

    public Downloaded getDownloadedById(String id) {

        SQLiteDatabase db = this.getReadableDatabase();

        Cursor cursor = null;
        Downloaded downloaded = null;

        try {
            cursor = db.query(TABLE_DOWNLOADED, new String[]{KEY_ID,
                            KEY_TITLE_ID, KEY_TIME}, KEY_TITLE_ID + "=?",
                    new String[]{id}, null, null, null);

            // Only the first matching row is read; index 1 is title_id because of the projection
            // order, and the Downloaded built here carries just the title id, not the row id or
            // time.
            if (cursor != null && cursor.moveToFirst())
                downloaded = new Downloaded(cursor.getString(1));
        } catch (Exception e) {
            if (cursor != null) cursor.close();
            if (log) Log.e("DatabaseHandler", e.toString());
            return null;
        } finally {
            if (cursor != null) cursor.close();
        }
        return downloaded;
    }

    public int getDownloadedTime(String id) {
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = null;
        try {
            cursor = db.query(TABLE_DOWNLOADED, new String[]{KEY_ID,
                            KEY_TITLE_ID, KEY_TIME}, KEY_TITLE_ID + "=?",
                    new String[]{id}, null, null, null);

            // Index 2 is the time column; a missing row also yields 0, so callers cannot tell "not
            // downloaded" apart from a stored time of 0.
            if (cursor != null && cursor.moveToFirst())
                return cursor.getInt(2);
        } catch (Exception e) {
            if (cursor != null) cursor.close();
            if (log) Log.e("DatabaseHandler", e.toString());
            return 0;
        } finally {
            if (cursor != null) cursor.close();
        }
        return 0;
    }

    public int getDownloadedCount() {
        int count = 0;
        Cursor cursor = null;
        try {
            // Every row is fetched just to count it, so the cost grows with table size; an empty
            // table gives 0, as does a failed query.
            String countQuery = "SELECT  * FROM " + TABLE_DOWNLOADED;
            SQLiteDatabase db = this.getReadableDatabase();
            cursor = db.rawQuery(countQuery, null);
            count = cursor.getCount();
            cursor.close();
        } catch (Exception e) {
            if (cursor != null) cursor.close();
        } finally {
            if (cursor != null) cursor.close();
        }

        return count;
    }

    public int getFavoritesCount() {
        int count = 0;
        Cursor cursor = null;
        try {
            String countQuery = "SELECT  * FROM " + TABLE_FAVS;
            SQLiteDatabase db = this.getReadableDatabase();
            cursor = db.rawQuery(countQuery, null);
            count = cursor.getCount();
            cursor.close();
        } catch (Exception e) {
            if (cursor != null) cursor.close();
        } finally {
            if (cursor != null) cursor.close();
        }

        return count;
    }

    public Favourite getFavouriteByTitleId(String titleId) {

        SQLiteDatabase db = this.getReadableDatabase();

        Cursor cursor = null;
        Favourite favourite = null;

        try {
            cursor = db.query(TABLE_FAVS, new String[]{KEY_ID, KEY_TITLE_ID}
                    , KEY_TITLE_ID + "=?",
                    new String[]{titleId}, null, null, null);

            // Like the download lookup, only the first match is used and only its title id (column
            // 1) reaches the Favourite.
            if (cursor != null && cursor.moveToFirst())
                favourite = new Favourite(cursor.getString(1));
        } catch (Exception e) {
            if (cursor != null) cursor.close();
            if (log) Log.e("DatabaseHandler", e.toString());
            return null;
        } finally {
            if (cursor != null) cursor.close();
        }

        return favourite;
    }

    /**
     * Left empty, so schema changes for existing installs never run here.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Update download time.
     * Returns the number of affected rows
     *
     * @param titleId Colum "title_id"
     */
    public int updateDownloadTime(String titleId) {
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put(KEY_TITLE_ID, titleId);
        values.put(KEY_TIME, (int) (System.currentTimeMillis() / 1000));

        // Rewrites the time on every row with this title id and returns how many changed; a title
        // with no row returns 0 and nothing is inserted.
        int rowsAffected = db.update(TABLE_DOWNLOADED, values, KEY_TITLE_ID + "=?", new String[]{titleId});
        db.close();
        return rowsAffected;
    }
}
