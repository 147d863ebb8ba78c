// Stand-in for the content provider of the Telegram client app (package org.telegram.gold) that
// applies a theme file: update() of content://<authority>/theme:<path> answers 10 ("applied").
//
// Nothing registers it here. A run or test registers it as the client's install would: a
// ProviderInfo (authority "org.telegram.gold.provider", name stubs.TelegramThemeProvider,
// packageName "org.telegram.gold", readPermission "org.telegram.gold.android.provider.ACCESS")
// inside a PackageInfo for "org.telegram.gold" installed through Robolectric's ShadowPackageManager,
// and the provider itself through Robolectric.setupContentProvider(TelegramThemeProvider.class,
// "org.telegram.gold.provider").
package stubs;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

public class TelegramThemeProvider extends ContentProvider {
    private static final String PREFIX = "theme:";

    /** The path handed in the last applying update(), or null. */
    public static volatile String appliedPath;

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // The app sends either a saved file's name (theme:alice.Ocean.attheme) or, before Android
        // 11, a file path (theme:/storage/.../alice.Ocean.attheme), so take all after the first
        // path part that starts with "theme:".
        String path = uri.getPath();
        int at = path == null ? -1 : path.indexOf("/" + PREFIX);
        if (at >= 0) {
            appliedPath = path.substring(at + 1 + PREFIX.length());
            return 10;
        }
        return 0;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
