/*
 * Callbacks for showing a snackbar message and for showing the total theme count.
 */
package gold.telegram.themes.interfaces;

public interface ShowSnackBarDelegate {
    void showSnackBarMsg(String msg) ;

    void showTotalThemes() ;


}
