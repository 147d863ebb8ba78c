/*
 * Sort callbacks that carry Theme lists; sortingStarted has an empty default, so implementers must
 * supply only completion and cancel.
 */
package gold.telegram.themes.interfaces;

import gold.telegram.themes.objects.Theme;

import java.util.List;

public interface AsyncSortCategoryDelegate {
    default void sortingStarted(List<Theme> list ){};
    void sortingCompleted(List<Theme> list) ;
    void sortingCanceled();
}
