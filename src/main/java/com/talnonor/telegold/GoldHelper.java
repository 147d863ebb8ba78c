/*
 * Stores the first-launch time, starts the update check, then schedules an invitation to the
 * developer's channel for one hour after that first launch. Stored state lives in
 * SharedPrefsHelper, which init prepares first because every later call reads it. Tapping the
 * channel button sets a flag that keeps the invitation from returning.
 */
package com.talnonor.telegold;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;

import java.lang.ref.WeakReference;

public class GoldHelper {
    private static final long ONE_HOUR_MILLIS = 60 * 60 * 1000;
    private static final String TELEGRAM_URL = "https://t.me/SampleDevChannel";

    public static void init(Activity activity) {
        SharedPrefsHelper.init(activity);
        StringManager strings = new StringManager(activity);

        if (!SharedPrefsHelper.hasInstallTime()) {
            SharedPrefsHelper.saveInstallTime(System.currentTimeMillis());
        }

        UpdateChecker.checkForUpdate(activity, strings);

        // Both flags are checked again when the delay ends, so a popup disabled or already
        // followed in the meantime is not shown. The activity is held weakly and a closed one
        // shows nothing: its next start posts the popup again.
        WeakReference<Activity> screen = new WeakReference<>(activity);
        // Handler() binds to the calling thread's looper, so init must run on a thread that has
        // one, such as the main thread.
        new Handler().postDelayed(() -> {
            Activity shown = screen.get();
            if (shown != null && !shown.isFinishing() && !shown.isDestroyed() &&
                SharedPrefsHelper.isFollowPopupEnabled() &&
                !SharedPrefsHelper.hasFollowedDeveloper()) {
                showFollowDeveloper(shown, strings);
            }
        }, getRemainingTime());
    }

    private static long getRemainingTime() {
        long installTime = SharedPrefsHelper.getInstallTime();
        long passed = System.currentTimeMillis() - installTime;
        // Example: installed 20 minutes ago gives 2,400,000 ms to wait; installed two hours ago
        // gives 0, so the popup is posted to run at once.
        return Math.max(0, ONE_HOUR_MILLIS - passed);
    }

    private static void showFollowDeveloper(Activity activity, StringManager strings) {
        new AlertDialog.Builder(activity)
            .setTitle("\ud83d\udca1 " + strings.get("developer_channel"))
            .setMessage(strings.get("follow_message"))
            .setPositiveButton(strings.get("developer_channel"), (dialog, which) -> {
                // The flag is set before the link opens, so the popup stays off even if starting
                // the viewer fails.
                SharedPrefsHelper.setFollowedDeveloper(true);
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(TELEGRAM_URL));
                activity.startActivity(intent);
            })
            .setNegativeButton(strings.get("close"), null)
            .show();
    }
}
