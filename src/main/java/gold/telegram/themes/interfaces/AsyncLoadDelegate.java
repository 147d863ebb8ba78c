/*
 * Callbacks a loader reports to: completion with a result, incompletion with message and size, and
 * progress labels.
 */
package gold.telegram.themes.interfaces;

public interface AsyncLoadDelegate {
    void asyncComplete(String result);
    void asyncIncomplete(String msg, String size);

    void updateLoading(String label);
    void updateDataTv(int pos);
    void updateDataTv(String label);
}
