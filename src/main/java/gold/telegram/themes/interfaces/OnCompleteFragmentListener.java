/*
 * Callback reporting that a fragment finished, with its count of entries.
 */
package gold.telegram.themes.interfaces;

public interface OnCompleteFragmentListener {
    void onComplete(int entries);
}
