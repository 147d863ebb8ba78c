/*
 * Callback that delivers the finished search query string.
 */
package gold.telegram.themes.interfaces;

public interface SearchDelegate {
    void searchComplete(String query);
}
