/*
 * Callbacks for an interstitial ad: load success or failure, shown, dismissed, and show failure
 * with a number.
 */
package gold.telegram.themes.interfaces;

public interface InterstitialAdManagerDelegate {
    void onAdLoaded();
    void onAdFailedToLoad(String message, boolean isMessage);
    void onAdShowed();
    void onAdDismissed();
    void onAdFailedToShow(int number, String message);
}
