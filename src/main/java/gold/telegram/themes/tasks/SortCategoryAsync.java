/*
 * Filters a theme list down to one category on a background thread and passes the result to an
 * AsyncSortCategoryDelegate. execute takes the list and an Integer category code. The delegate
 * hears sortingStarted from the background thread, then sortingCompleted or sortingCanceled on the
 * main thread. An optional wallpaper pass runs first; then the code selects the rule: zero or
 * below keeps everything, below 50 matches category ids, 52 keeps favourites, 53 keeps downloads,
 * and other codes keep recent themes. The input list is only read, though for codes of zero or
 * below the caller's own list can come back.
 */
package gold.telegram.themes.tasks;

import android.os.AsyncTask;

import gold.telegram.themes.Downloaded;
import gold.telegram.themes.interfaces.AsyncSortCategoryDelegate;
import gold.telegram.themes.objects.Favourite;
import gold.telegram.themes.objects.Theme;

import java.util.ArrayList;
import java.util.List;

public class SortCategoryAsync extends AsyncTask<Object, Void, List<Theme>> {
    private static final String TAG = "SortCategoryAsync";
    /**
     * Defaults to false with the one-argument constructor.
     */
    private boolean isWallpapers;
    private AsyncSortCategoryDelegate response;

    public SortCategoryAsync(AsyncSortCategoryDelegate response) {
        this.response = response;
    }

    public SortCategoryAsync(boolean isWallpapers, AsyncSortCategoryDelegate response) {
        this.isWallpapers = isWallpapers;
        this.response = response;
    }

    @Override
    protected List<Theme> doInBackground(Object... params) {
        int size;
        int i = 0;
        List<Theme> themes = (List<Theme>) params[0];
        int cat = (Integer) params[1];
        size = themes.size();
        List<Theme> filtered = new ArrayList<>(size);
        if (this.response != null) {
            // Called on the background thread before any filtering, with the unfiltered input.
            this.response.sortingStarted(themes);
        }
        if (this.isWallpapers) {
            for (int t = 0; t < size; t++) {
                Theme theme = themes.get(t);
                if (theme.hasWallpaper()) {
                    filtered.add(theme);
                }
            }
            themes = filtered;
        }
        // With wallpapers on, this returns the wallpaper-only list; otherwise it returns the
        // caller's own list.
        if (cat <= 0) {
            return themes;
        }
        size = themes.size();
        filtered = new ArrayList<>(size);
        int expected;
        int curr;
        if (cat < 50) {
            for (int p = 0; p < size; p++) {
                String theme_cat = themes.get(p).cat;
                if (theme_cat != null) {
                    // A category string can list ids separated by commas, and only the first three
                    // are compared. For example, cat 7 matches "3,7" and "7", but not "1,2,3,7" or
                    // "17".
                    if (theme_cat.contains(",")) {
                        String[] parts = theme_cat.split(",");
                        if (parts[0].equals(cat + "") || (parts.length > 1 && parts[1].equals(cat + "")) || (parts.length > 2 && parts[2].equals(cat + ""))) {
                            filtered.add(themes.get(p));
                        }
                    } else if (theme_cat.equals(cat + "")) {
                        filtered.add(themes.get(p));
                    }
                }
            }
            return filtered;
        } else if (cat == 52) {
            // The stored count lets the scan stop once that many matches are found; a count of
            // zero returns an empty list at once.
            expected = Favourite.getCount();
            if (expected <= 0) {
                return filtered;
            }
            curr = 0;
            while (i < themes.size()) {
                if (Favourite.isFavourite(themes.get(i).title)) {
                    curr++;
                    filtered.add(themes.get(i));
                    if (curr == expected) {
                        break;
                    }
                }
                i++;
            }
            return filtered;
        } else if (cat == 53) {
            // Uses the same early-stopping scan as favourites, keyed on downloaded titles.
            expected = Downloaded.getCount();
            if (expected <= 0) {
                return filtered;
            }
            curr = 0;
            while (i < themes.size()) {
                if (Downloaded.isDownloaded(themes.get(i).title)) {
                    curr++;
                    filtered.add(themes.get(i));
                    if (curr == expected) {
                        break;
                    }
                }
                i++;
            }
            return filtered;
        } else {
            // Codes 50 and 51 split recent themes by whether the date ends in "N". Any other code
            // also reaches this branch and returns an empty list after the scan. Dates are in
            // seconds, hence the multiply by 1000.
            String date;
            long current = System.currentTimeMillis();
            // stops at the first dated theme older than five days (432000000 ms)
            for (int m = 0; m < themes.size(); m++) {
                date = themes.get(m).date;
                if (date != null) {
                    if (date.contains("N")) {
                        // Strips the trailing N before parsing, so "123N" is read as 123 seconds.
                        if (current - Long.parseLong(date.substring(0, date.length() - 1)) * 1000L > 432000000L) {
                            // The first dated theme that is too old ends the scan, so later themes
                            // are skipped even if they are recent; themes with a null date are
                            // passed over.
                            break;
                        }
                        if (cat == 50) {
                            filtered.add(themes.get(m));
                        }
                    } else {
                        if (current - Long.parseLong(date) * 1000L > 432000000L) {
                            break;
                        }
                        if (cat == 51) {
                            filtered.add(themes.get(m));
                        }
                    }
                }
            }
            return filtered;
        }
    }

    @Override
    protected void onPostExecute(List<Theme> list) {
        // Both this and onCancelled call the delegate directly, so it must be non-null.
        this.response.sortingCompleted(list);
    }

    @Override
    protected void onCancelled() {
        this.response.sortingCanceled();
    }
}
