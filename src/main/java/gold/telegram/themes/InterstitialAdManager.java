/*
 * Loads a Google Mobile Ads interstitial into a static slot that every instance shares, and
 * reports the load, show, dismiss and failure events to an optional delegate and to
 * FirebaseController analytics. The calls run in this order: a constructor calls createAd, the
 * load callback stores the ad and attaches its full-screen callback, a caller takes the ad from
 * one of the static getters and shows it, and the dismiss or show-failure callback then empties
 * the slot. The isInterAdsShowed flag records that the stored ad was handed out.
 * interstitialAdShown reads that flag and clears it.
 */
package gold.telegram.themes;

import android.app.Activity;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

import gold.telegram.themes.firebase.FirebaseController;
import gold.telegram.themes.interfaces.InterstitialAdManagerDelegate;

public class InterstitialAdManager {
    /**
     * Static, so all instances share one loaded ad. Whichever instance finishes a load last
     * replaces it, and the static getters read it without needing an instance.
     */
    private static InterstitialAd interstitialAd;
    private static String TAG = "InterstitialAdManager";
    /**
     * Set by the static getters when they hand the ad out, and cleared by createAd and
     * interstitialAdShown.
     */
    private static boolean isInterAdsShowed = false;
    private String AD_UNIT_ID = "ca-app-pub-0000000000000000/0000000000";
    private Activity activity;
    private InterstitialAdManagerDelegate delegate;
    /**
     * This bundle is reused for every analytics event the instance sends. Once an error message is
     * put under adError it stays, and it goes out with this instance's later events as well.
     */
    private Bundle analyticsBundle = new Bundle();

    public InterstitialAdManager(Activity activity, String ad_unit_id) {
        this.activity = activity;
        this.AD_UNIT_ID = ad_unit_id;
        createAd();
    }

    public InterstitialAdManager(Activity activity) {
        this.activity = activity;
        createAd();
    }

    public InterstitialAdManager(Activity activity, String ad_unit_id, InterstitialAdManagerDelegate delegate) {
        this.activity = activity;
        this.delegate = delegate;
        this.AD_UNIT_ID = ad_unit_id;
        // Only this constructor refreshes the global App.STARTAPP_ADS flag from the default shared
        // preferences (false when the key is unset), and it does so before loading.
        // createStartAppAd reads that flag.
        App.STARTAPP_ADS = PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("STARTAPP_ADS", false);
        createAd();
    }

    private static void logD(String s) {
    }

    private static void logE(String s) {
    }

    /**
     * Starts an asynchronous load and returns at once. The result arrives later through the
     * callbacks below, which fill or empty the static slot and notify the delegate if one is set.
     */
    public void createAd() {
        logD("createAd");
        // Clearing the flag here lets getStaticInterstitialAd hand out the next ad that loads.
        isInterAdsShowed = false;
        AdRequest adRequest = new AdRequest.Builder().build();
        analyticsBundle.putString("addUnit", AD_UNIT_ID);
        InterstitialAd.load(activity, AD_UNIT_ID, adRequest, new InterstitialAdLoadCallback() {
            @Override
            public void onAdLoaded(InterstitialAd loadedAd) {
                interstitialAd = loadedAd;
                logD("onAdLoaded");
                // The ad is stored before the delegate hears about it, so an onAdLoaded handler
                // can already fetch it through the static getters.
                if (delegate != null) {
                    delegate.onAdLoaded();
                }

                // Each newly loaded ad gets its own full-screen callback, which ties its show and
                // dismiss events to this instance's delegate and analytics bundle.
                interstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                    @Override
                    public void onAdDismissedFullScreenContent() {
                        FirebaseController.getInstance().sendAnalytics("OnAdDismissed", analyticsBundle);
                        // Called when fullscreen content is dismissed.
                        // Make sure to set your reference to null so you don't
                        // show it a second time.
                        interstitialAd = null;
                        logD("onAdDismissed");
                        if (delegate != null) {
                            delegate.onAdDismissed();
                        }
                    }

                    @Override
                    public void onAdFailedToShowFullScreenContent(AdError adError) {
                        // Called when fullscreen content failed to show.
                        // Make sure to set your reference to null so you don't
                        // show it a second time.
                        interstitialAd = null;
                        analyticsBundle.putString("adError", adError.getMessage());
                        FirebaseController.getInstance().sendAnalytics("onAdFailedToShow", analyticsBundle);
                        logD("The ad failed to show");
                        if (delegate != null) {
                            // The delegate gets the numeric code plus a combined text. For
                            // example, code 3 with message "No fill" becomes "3:No fill".
                            delegate.onAdFailedToShow(adError.getCode(), adError.getCode() + ":" + adError.getMessage());
                        }
                    }

                    @Override
                    public void onAdShowedFullScreenContent() {
                        FirebaseController.getInstance().sendAnalytics("onAdShowed", analyticsBundle);
                        logD("The ad was shown.");
                        if (delegate != null) {
                            delegate.onAdShowed();
                        }
                    }

                    @Override
                    public void onAdImpression() {
                        // Called when an impression is recorded for an ad.
                        logD("Ad recorded an impression.");
                    }
                });
            }

            @Override
            public void onAdFailedToLoad(LoadAdError adError) {
                // A failed load empties the shared slot, so isInterstitialNull becomes true even
                // if an ad from an earlier load was still held.
                interstitialAd = null;
                analyticsBundle.putString("adError", adError.getMessage());
                FirebaseController.getInstance().sendAnalytics("onAdFailedToLoad", analyticsBundle);
                logD("loadAdError " + adError.getMessage());
                if (delegate != null) {
                    // The text is built the same way as in the show-failure callback, and the
                    // second argument is always true on this path.
                    delegate.onAdFailedToLoad(adError.getCode() + ":" + adError.getMessage(), true);
                }
            }
        });
    }

    public static boolean isInterstitialNull() {
        return interstitialAd == null;
    }

    public static void resetInterstitialAd() {
        interstitialAd = null;
    }

    /**
     * Reads and clears the flag: it reports whether an ad was handed out since the last check, so
     * two calls in a row return true and then false.
     */
    public static boolean interstitialAdShown() {
        boolean shown = isInterAdsShowed;
        logD("interstitialAdShown " + shown);
        isInterAdsShowed = false;
        return shown;
    }

    /**
     * Returns the stored ad even if it was already handed out, and still marks it as handed out.
     * Returns null when no ad is loaded.
     */
    public static InterstitialAd getInterstitialAdNoReset() {
        if (interstitialAd != null) {
            isInterAdsShowed = true;
            return interstitialAd;
        } else {
            return null;
        }
    }

    /**
     * Hands the stored ad out only once. After it returns the ad, later calls return null until
     * createAd or interstitialAdShown clears the flag.
     */
    public static InterstitialAd getStaticInterstitialAd() {
        if (interstitialAd != null && !isInterAdsShowed) {
            isInterAdsShowed = true;
            return interstitialAd;
        } else {
            return null;
        }
    }

    public boolean showStartAppAd() {
        return false;
    }

    public void createStartAppAd() {
        // Returns at once when the StartApp flag, which the three-argument constructor reads from
        // preferences, is off.
        if (!App.STARTAPP_ADS) {
            return;
        }
        logD("createStartAppAd");
    }

    /**
     * The load callbacks read delegate at the moment they fire, so a delegate set after
     * construction still receives events for a load already in progress.
     */
    public void setDelegate(InterstitialAdManagerDelegate delegate) {
        this.delegate = delegate;
    }
}
