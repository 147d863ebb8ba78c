/*
 * Receives the sorted Theme list on completion, or a cancel signal.
 */
package gold.telegram.themes.interfaces;

import gold.telegram.themes.objects.Theme;

import java.util.List;

public interface AsyncSortListDelegate {
    void sortingCompleted(List<Theme> list) ;
    void processCanceled();
}
