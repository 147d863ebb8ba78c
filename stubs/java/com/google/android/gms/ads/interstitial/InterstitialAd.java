// Stand-in for Google Mobile Ads' InterstitialAd. There is no ad service: every load fails with
// "No fill" (code 3) on the main thread, unless a test called fillNextLoad() first; then that one
// load gets an ad. Showing a loaded ad reports shown, then dismissed, on the main thread; showing
// it again reports that it failed to show, as an ad can be shown only once.
package com.google.android.gms.ads.interstitial;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.ResponseInfo;

import java.util.concurrent.atomic.AtomicBoolean;

public class InterstitialAd {

    private static final String DOMAIN = "com.google.android.gms.ads";
    private static final AtomicBoolean fillNext = new AtomicBoolean();

    private final String adUnitId;
    private final ResponseInfo responseInfo = new ResponseInfo(InterstitialAd.class.getName());
    private volatile FullScreenContentCallback callback;
    private final AtomicBoolean shown = new AtomicBoolean();

    private InterstitialAd(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    /** Only tests call this: the next load (only that one) gets an ad. */
    public static void fillNextLoad() {
        fillNext.set(true);
    }

    public static void load(Context context, String adUnitId, AdRequest request, InterstitialAdLoadCallback loadCallback) {
        boolean fill = fillNext.getAndSet(false);
        postToMain(() -> {
            if (fill) {
                loadCallback.onAdLoaded(new InterstitialAd(adUnitId));
            } else {
                loadCallback.onAdFailedToLoad(new LoadAdError(3, "No fill", DOMAIN));
            }
        });
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public ResponseInfo getResponseInfo() {
        return responseInfo;
    }

    public void setFullScreenContentCallback(FullScreenContentCallback callback) {
        this.callback = callback;
    }

    public void show(Activity activity) {
        if (shown.getAndSet(true)) {
            postToMain(() -> {
                FullScreenContentCallback cb = callback;
                if (cb != null) {
                    cb.onAdFailedToShowFullScreenContent(new AdError(1, "The ad has already been shown.", DOMAIN));
                }
            });
            return;
        }
        postToMain(() -> {
            FullScreenContentCallback cb = callback;
            if (cb != null) {
                cb.onAdShowedFullScreenContent();
            }
        });
        postToMain(() -> {
            FullScreenContentCallback cb = callback;
            if (cb != null) {
                cb.onAdDismissedFullScreenContent();
            }
        });
    }

    private static void postToMain(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
