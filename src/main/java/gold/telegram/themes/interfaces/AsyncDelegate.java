/*
 * Callback contract for reading and changing the pager position, forcing a re-sort, and showing
 * snack messages.
 */
package gold.telegram.themes.interfaces;

public interface AsyncDelegate {
    int  getPagerPosition();
    void changePagerPosition(int pos);
    void forceSorting();

    void showSnackMsg(int pos, String msg, String fileName, boolean open, boolean share)  ;
    void showSnackMsg(int pos, String msg)  ;
}
