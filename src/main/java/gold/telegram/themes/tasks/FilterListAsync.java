/*
 * Filters a list of themes on a background thread and reports the outcome to a listener on the
 * main thread. The filter mode is fixed when the task is built, and execute must be given the list
 * first and then two strings. In BY_NAME mode it keeps the themes whose user equals the first
 * string and whose name differs from the second. In BY_CATEGORIES mode it keeps the themes whose
 * first category equals the second string and whose title differs from the first. A null list ends
 * in nullList, an exception ends in cancelled, and any other run ends in completed.
 */
package gold.telegram.themes.tasks;

import android.os.AsyncTask;
import android.text.TextUtils;

import gold.telegram.themes.objects.Theme;

import java.util.ArrayList;
import java.util.List;

public class FilterListAsync extends AsyncTask<Object, Void, List<Theme>> {

    private static String TAG = "FilterListAsync";

    /**
     * These fields hold the string arguments of the latest doInBackground run, and only that
     * method writes them.
     */
    private String title, user, category, theme;
    private FilterListListener delegate;

    private int filterType;

    public static int BY_NAME = 0;
    public static int BY_CATEGORIES = 5;

    /**
     * AsyncTask calls onCancelled instead of onPostExecute on a cancelled run, so each run reaches
     * exactly one of these three callbacks.
     */
    public interface FilterListListener {
        void completed(List<Theme> themes);
        void cancelled(String result);
        void nullList();
    }

    public FilterListAsync(FilterListListener delegate) {
        this.delegate = delegate;
        filterType = BY_NAME;
    }

    public FilterListAsync(FilterListListener delegate, int filterType) {
        this.delegate = delegate;
        this.filterType = filterType;

    }

    @Override
    protected List<Theme> doInBackground(Object... params) {


        // A null list goes to onPostExecute, which tells the delegate nullList on the main thread.
        if (params[0] == null) {
            return null;
        }
        
        List<Theme> filteredList = new ArrayList<>();
        List<Theme> passedList;
        // A filterType other than BY_NAME or BY_CATEGORIES skips both branches, so an empty list
        // is returned and passed to completed.
        if (filterType == BY_NAME) {
            try {
                // A wrong argument type or fewer than three arguments throws here, and the catch
                // below turns that into a cancel.
                passedList = ((List<Theme>) params[0]);
                user = (String) params[1];
                theme = (String) params[2];
                for (Theme s: passedList) {
                    // For example, with user "ann" and theme "Dark", ann's "Light" is kept, ann's
                    // "Dark" is dropped and every other user's theme is dropped.
                    if (s.getThemeUser().equals(user) && !s.getThemeName().equals(theme)) {
                            filteredList.add(s);

                    }

                }
            } catch (Exception e) {
                // The task ends as cancelled, so the delegate hears cancelled on the main thread
                // and never completed with a partial list.
                cancel(false);
                e.printStackTrace();
            }
        } else if (filterType == BY_CATEGORIES) {
            try {
                passedList = ((List<Theme>) params[0]);
                title = (String) params[1];
                category = (String) params[2];
                for (Theme s: passedList) {
                    String toCheck = s.getCategories();
                    if (!TextUtils.isEmpty(toCheck)) {

                        // only the first listed category counts
                        toCheck = toCheck.contains(",") ? toCheck.split(",")[0] : toCheck;

                        // For example, categories "Dark,Blue" match category "Dark" but
                        // "Blue,Dark" does not, and an empty categories value never matches.
                        if (toCheck.equals(category) && !s.getTitle().equals(title)) {
                            filteredList.add(s);
                        }
                    }

                }
            } catch (Exception e) {
                cancel(false);
                e.printStackTrace();
            }

        }

        return filteredList;
    }

    @Override
    protected void onCancelled() {
        // Exceptions thrown by the listener are caught and printed here, so they do not escape
        // onCancelled.
        try {
            if (delegate != null) {
                delegate.cancelled("Cancelled");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onPostExecute(List<Theme> themes) {
        if (themes == null) {
            if (delegate != null) delegate.nullList();
            return;
        }

        if (delegate != null) delegate.completed(themes);
    }
}
