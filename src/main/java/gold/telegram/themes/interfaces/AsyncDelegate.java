package gold.telegram.themes.interfaces;

/**
 * Host of the pager. Snack messages take the page position they belong to.
 */
public interface AsyncDelegate {
    int  getPagerPosition();
    void changePagerPosition(int pos);
    void forceSorting();

    void showSnackMsg(int pos, String msg, String button, boolean long_duration, boolean is_important)  ;
    void showSnackMsg(int pos, String msg)  ;
}
