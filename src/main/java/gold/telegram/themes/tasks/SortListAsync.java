/*
 * Sorts a theme list in place on a background thread by a numeric sort code and passes the list to
 * an AsyncSortListDelegate. execute takes the list and an Integer code. sortAdapter maps the code
 * to one of the nested comparators, reading the saved menuSort preference when the code is -2.
 * Codes 11, 21, 31 and 41 reverse the direction of 1 to 4, and 12 and 13 sort by today's
 * downloads. Comparators treat a null or empty count or rating as zero, compare names
 * case-insensitively and compare ratings at two decimal places.
 */
package gold.telegram.themes.tasks;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import gold.telegram.themes.Globals;
import gold.telegram.themes.interfaces.AsyncSortListDelegate;
import gold.telegram.themes.objects.Theme;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class SortListAsync extends AsyncTask<Object, Void, List<Theme>> {
    private static final String TAG = "SortListAsync";
    private AsyncSortListDelegate delegate;
    private boolean isWallpapers;
    private SharedPreferences prefs;

    /**
     * Newest first. A date is a whole number with an optional trailing "N" that is stripped, so
     * "200N" sorts ahead of "150". A null date throws a NullPointerException, which sortAdapter
     * catches.
     */
    private static class CompareByDate implements Comparator<Theme> {
        private CompareByDate() {
        }

        @Override
        public int compare(Theme theme1, Theme theme2) {
            int date2 = Integer.parseInt(theme2.date.contains("N") ? theme2.date.substring(0, theme2.date.length() - 1) : theme2.date);
            return date2 - Integer.parseInt(theme1.date.contains("N") ? theme1.date.substring(0, theme1.date.length() - 1) : theme1.date);
        }
    }

    /**
     * Most total downloads first; totals "30" and "" compare as 30 and 0.
     */
    private static class CompareByDownloads implements Comparator<Theme> {
        private CompareByDownloads() {
        }

        @Override
        public int compare(Theme p, Theme n) {
            int firstTotal = (p.total == null || p.total.equals("")) ? 0 : Integer.parseInt(p.total);
            return (n.total == null || n.total.equals("") ? 0 : Integer.parseInt(n.total)) - firstTotal;
        }
    }

    /**
     * Highest count for today first, with empty values counted as zero.
     */
    private static class CompareByDownloadsToday implements Comparator<Theme> {
        private CompareByDownloadsToday() {
        }

        @Override
        public int compare(Theme t, Theme d) {
            int firstToday = (t.today == null || t.today.equals("")) ? 0 : Integer.parseInt(t.today);
            return (d.today == null || d.today.equals("") ? 0 : Integer.parseInt(d.today)) - firstToday;
        }
    }

    /**
     * Lowest count for today first.
     */
    private static class CompareByDownloadsTodayUP implements Comparator<Theme> {
        private CompareByDownloadsTodayUP() {
        }

        @Override
        public int compare(Theme t, Theme d) {
            int firstToday = (t.today == null || t.today.equals("")) ? 0 : Integer.parseInt(t.today);
            return firstToday - (d.today == null || d.today.equals("") ? 0 : Integer.parseInt(d.today));
        }
    }

    /**
     * Lowest total downloads first.
     */
    private static class CompareByDownloadsUP implements Comparator<Theme> {
        private CompareByDownloadsUP() {
        }

        @Override
        public int compare(Theme x, Theme y) {
            int firstTotal = (x.total == null || x.total.equals("")) ? 0 : Integer.parseInt(x.total);
            return firstTotal - (y.total == null || y.total.equals("") ? 0 : Integer.parseInt(y.total));
        }
    }

    /**
     * Highest rating first. The rate has the form "value:votes", so "4.5:12" scores 450, while
     * "5:3" scores 0 because it has too few votes.
     */
    private static class CompareByRating implements Comparator<Theme> {
        private CompareByRating() {
        }

        @Override
        public int compare(Theme t, Theme d) {
            int ratingB = 0;
            String[] sp;
            String a;
            // only ratings with at least five votes count
            if (d.rate != null && d.rate.contains(":") && Integer.parseInt((sp = d.rate.split(":"))[1]) >= 5) {
                a = sp[0];
            } else {
                a = "";
            }
            String b;
            if (t.rate != null && t.rate.contains(":") && Integer.parseInt((sp = t.rate.split(":"))[1]) >= 5) {
                b = sp[0];
            } else {
                b = "";
            }
            int ratingA = a.equals("") ? 0 : (int) (Float.parseFloat(a) * 100.0f);
            if (!b.equals("")) {
                ratingB = (int) (Float.parseFloat(b) * 100.0f);
            }
            return ratingA - ratingB;
        }
    }

    /**
     * Highest rating first, using the part before the colon scaled by 100 and truncated, so
     * "4.56:20" becomes 456. The vote count is ignored and a missing rate counts as 0.
     */
    private static class CompareByRatingNew implements Comparator<Theme> {
        private CompareByRatingNew() {
        }

        @Override
        public int compare(Theme theme1, Theme theme2) {
            String rate2 = theme2.rate;
            String rate1 = theme1.rate;
            if (rate2 != null && rate2.contains(":")) {
                rate2 = rate2.substring(0, rate2.indexOf(":"));
            }
            if (rate1 != null && rate1.contains(":")) {
                rate1 = rate1.substring(0, rate1.indexOf(":"));
            }
            return (int) ((rate2 == null || rate2.equals("") ? 0.0f : Float.parseFloat(rate2)) * 100.0f) - ((int) ((rate1 == null || rate1.equals("") ? 0.0f : Float.parseFloat(rate1)) * 100.0f));
        }
    }

    /**
     * Ascending counterpart of CompareByRatingNew: lowest rating first.
     */
    private static class CompareByRatingUp implements Comparator<Theme> {
        private CompareByRatingUp() {
        }

        @Override
        public int compare(Theme theme1, Theme theme2) {
            String rate1 = theme1.rate;
            String rate2 = theme2.rate;
            if (rate1 != null && rate1.contains(":")) {
                rate1 = rate1.substring(0, rate1.indexOf(":"));
            }
            if (rate2 != null && rate2.contains(":")) {
                rate2 = rate2.substring(0, rate2.indexOf(":"));
            }
            return (int) ((rate1 == null || rate1.equals("") ? 0.0f : Float.parseFloat(rate1)) * 100.0f) - ((int) ((rate2 == null || rate2.equals("") ? 0.0f : Float.parseFloat(rate2)) * 100.0f));
        }
    }

    /**
     * A to Z by getThemeName, ignoring case; chosen for wallpaper lists.
     */
    private static class CompareByThemeName implements Comparator<Theme> {
        private CompareByThemeName() {
        }

        @Override
        public int compare(Theme t, Theme d) {
            return t.getThemeName().toLowerCase().compareTo(d.getThemeName().toLowerCase());
        }
    }

    /**
     * Z to A by getThemeName, ignoring case.
     */
    private static class CompareByThemeNameZA implements Comparator<Theme> {
        private CompareByThemeNameZA() {
        }

        @Override
        public int compare(Theme x, Theme y) {
            return y.getThemeName().toLowerCase().compareTo(x.getThemeName().toLowerCase());
        }
    }

    /**
     * A to Z by title, ignoring case; chosen for lists that are not wallpapers.
     */
    private static class CompareByTitle implements Comparator<Theme> {
        private CompareByTitle() {
        }

        @Override
        public int compare(Theme t, Theme d) {
            return t.title.toLowerCase().compareTo(d.title.toLowerCase());
        }
    }

    private static class CompareByTitleZA implements Comparator<Theme> {
        private CompareByTitleZA() {
        }

        @Override
        public int compare(Theme x, Theme y) {
            return y.title.toLowerCase().compareTo(x.title.toLowerCase());
        }
    }

    private static class CompareByVersionNumber implements Comparator<Theme> {
        private CompareByVersionNumber() {
        }

        @Override
        public int compare(Theme one, Theme two) {
            // The arguments are swapped into v1 and v2 so the highest version comes first.
            String v1 = two.version;
            String v2 = one.version;
            // A theme with no version (null or empty) ranks below any version, and two without
            // are equal.
            if (TextUtils.isEmpty(v1) || TextUtils.isEmpty(v2)) {
                return Boolean.compare(!TextUtils.isEmpty(v1), !TextUtils.isEmpty(v2));
            }
            // Versions are split on literal dots and equal leading parts are skipped. The first
            // part that differs is compared as an integer, so "1.10" ranks above "1.9". If one
            // version is a prefix of the other, the longer one ranks higher, so "1.2.1" is above
            // "1.2".
            String[] v1array = v1.split("\\.");
            String[] v2array = v2.split("\\.");
            int i = 0;
            while (i < v1array.length && i < v2array.length && v1array[i].equals(v2array[i])) {
                i++;
            }
            return (i >= v1array.length || i >= v2array.length) ? Integer.signum(v1array.length - v2array.length) : Integer.signum(Integer.valueOf(v1array[i]).compareTo(Integer.valueOf(v2array[i])));
        }
    }

    /**
     * Lowest version first; themes with no version come before all others.
     */
    private static class CompareByVersionNumberUp implements Comparator<Theme> {
        private CompareByVersionNumberUp() {
        }

        @Override
        public int compare(Theme one, Theme two) {
            String v1 = one.version;
            String v2 = two.version;
            if (TextUtils.isEmpty(v1) || TextUtils.isEmpty(v2)) {
                return Boolean.compare(!TextUtils.isEmpty(v1), !TextUtils.isEmpty(v2));
            }
            String[] v1array = v1.split("\\.");
            String[] v2array = v2.split("\\.");
            int i = 0;
            while (i < v1array.length && i < v2array.length && v1array[i].equals(v2array[i])) {
                i++;
            }
            return (i >= v1array.length || i >= v2array.length) ? Integer.signum(v1array.length - v2array.length) : Integer.signum(Integer.valueOf(v1array[i]).compareTo(Integer.valueOf(v2array[i])));
        }
    }

    /**
     * isWallpapers is false, so codes 2 and 21 use the title comparators.
     */
    public SortListAsync(Context context, AsyncSortListDelegate response) {
        this.delegate = response;
        this.prefs = PreferenceManager.getDefaultSharedPreferences(context);
        this.isWallpapers = false;
    }

    public SortListAsync(Context context, boolean isWallpapers, AsyncSortListDelegate response) {
        this.delegate = response;
        this.prefs = PreferenceManager.getDefaultSharedPreferences(context);
        this.isWallpapers = isWallpapers;
    }

    /**
     * Sorts the list in place and returns it; a null list falls back to the shared Globals.THEMES.
     * Codes not listed leave the order unchanged. A NullPointerException from a comparator is
     * logged, and the list is returned as it stands.
     */
    private List<Theme> sortAdapter(List<Theme> list, int sort) {
        try {
            if (list == null) {
                list = Globals.THEMES;
            }
            if (sort == -2) {
                sort = this.prefs.getInt("menuSort", 0);
            }
            switch (sort) {
                case -1:
                    // -1 reverses the current order without using any comparator.
                    Collections.reverse(list);
                    break;
                case 0:
                    Collections.sort(list, new CompareByDate());
                    break;
                case 1:
                    Collections.sort(list, new CompareByDownloads());
                    break;
                case 2:
                    if (!this.isWallpapers) {
                        Collections.sort(list, new CompareByTitle());
                        break;
                    } else {
                        Collections.sort(list, new CompareByThemeName());
                        break;
                    }
                case 3:
                    Collections.sort(list, new CompareByVersionNumber());
                    break;
                case 4:
                    Collections.sort(list, new CompareByRatingNew());
                    break;
                case 11:
                    Collections.sort(list, new CompareByDownloadsUP());
                    break;
                case 12:
                    Collections.sort(list, new CompareByDownloadsToday());
                    break;
                case 13:
                    Collections.sort(list, new CompareByDownloadsTodayUP());
                    break;
                case 21:
                    if (!this.isWallpapers) {
                        Collections.sort(list, new CompareByTitleZA());
                        break;
                    } else {
                        Collections.sort(list, new CompareByThemeNameZA());
                        break;
                    }
                case 31:
                    Collections.sort(list, new CompareByVersionNumberUp());
                    break;
                case 41:
                    Collections.sort(list, new CompareByRatingUp());
                    break;
            }
        } catch (NullPointerException e) {
            Log.e("", e.toString());
        }
        return list;
    }

    @Override
    protected List<Theme> doInBackground(Object... params) {
        // A null list is returned as null. sortAdapter's return value is ignored because it sorts
        // this same list in place.
        List<Theme> list = (List<Theme>) params[0];
        if (list != null) {
            int size = list.size();
            if (size != 0) {
                String test = list.get(0).title;
            }
            sortAdapter(list, (Integer) params[1]);
        }
        return list;
    }

    @Override
    protected void onPostExecute(List<Theme> result) {
        this.delegate.sortingCompleted(result);
    }

    @Override
    protected void onCancelled() {
        try {
            // A missing delegate throws here; the exception is caught and printed.
            this.delegate.processCanceled();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }
}
