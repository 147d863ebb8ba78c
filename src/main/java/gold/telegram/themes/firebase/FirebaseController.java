/*
 * Wraps Firebase anonymous sign-in, analytics events and Firestore writes for theme downloads,
 * likes, ratings and user records behind one lazily created shared instance. Each write method
 * stamps the caller's map with a server timestamp and sets it at
 * themes/<theme>/<subcollection>/<user> or users/<user> in the Firestore database named by
 * DATABASE. Downloads take a second pass: the stored document is read back, its server date
 * becomes a day key, and a per-device counter in default shared preferences numbers a copy written
 * to a dated subcollection. Static switches turn off the download, like and rating writes.
 */
package gold.telegram.themes.firebase;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.Timestamp;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.CollectionReference;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FieldValue;
import com.google.firebase.firestore.FirebaseFirestore;

import gold.telegram.themes.App;
import gold.telegram.themes.Utility;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class FirebaseController {

    public static final String TAG = "FirebaseController";
    public static boolean SEND_DOWNLOADS_TO_FIREBASE = true;
    public static boolean SEND_LIKES_TO_FIREBASE = true;
    public static boolean SEND_RATING_TO_FIREBASE = true;
    public static boolean SEND_TOKEN_TO_FIREBASE = true;
    public static final String DATABASE = "database";
    public static final String USERS_COLLECTION = "users";
    public static final String THEMES_COLLECTION = "themes";
    public static final String TOKENS_COLLECTION = "tokens";
    public static final String DEFAULT_DATABASE = "default";
    /**
     * Volatile so that a thread reading Instance outside the lock sees a fully constructed object,
     * which the double-checked locking in getInstance relies on.
     */
    private static volatile FirebaseController Instance = null;
    private FirebaseAuth mAuth;
    private FirebaseUser currentUser;

    private static HashMap<String, Integer> themesDownloads;

    public static FirebaseController getInstance() {
        // Reads the volatile field once into a local, then re-checks it under the class lock so
        // that two racing callers cannot both construct an instance.
        FirebaseController localInstance = Instance;
        if (localInstance == null) {
            synchronized (FirebaseController.class) {
                localInstance = Instance;
                if (localInstance == null) {
                    Instance = localInstance = new FirebaseController();
                }
            }
        }
        return localInstance;
    }


    public void auth(Activity activity) {
        // Initialize Firebase Auth
        mAuth = FirebaseAuth.getInstance();
        // A cached session is reused as is; currentUser is replaced only on a successful anonymous
        // sign-in and stays null if that sign-in fails.
        currentUser = mAuth.getCurrentUser();
        Log.d(TAG, "currentUser:" + (currentUser != null ? currentUser.getUid() : "null"));
        if (currentUser == null) {
            mAuth.signInAnonymously()
                    .addOnCompleteListener(activity, new OnCompleteListener<AuthResult>() {
                        @Override
                        public void onComplete(Task<AuthResult> task) {
                            if (task.isSuccessful()) {
                                // Sign in success, remember the signed-in user
                                currentUser = mAuth.getCurrentUser();
                                Log.d(TAG, "signInAnonymously:success " + (currentUser.getUid()));
                            } else {
                                // If sign in fails, log the error
                                Log.d(TAG, "signInAnonymously:failure", task.getException());
                            }
                        }
                    });
        }
    }


    public void sendAnalytics(String type, Bundle data) {
        // Mutates the caller's bundle, so the version code also stays in it after the call.
        data.putInt("versionCode", App.versionCode);
        FirebaseAnalytics.getInstance(App.applicationContext).logEvent(type, data);
    }

    public void setFirestoreThemesDownloadsData(String theme_id, String user_id, Map<String, Object> data) {
        if (!SEND_DOWNLOADS_TO_FIREBASE) {
            return;
        }
        // The sentinel is resolved on the server, so the local map never holds the actual time;
        // the same map is reused for the dated copy below.
        data.put("timestamp", FieldValue.serverTimestamp());
        CollectionReference themesRef = FirebaseFirestore.getInstance(DATABASE).collection(THEMES_COLLECTION);
        final DocumentReference docRef = themesRef.document(theme_id).
                collection("downloads").document(user_id);
        // One document per user, so repeat downloads by the same user overwrite it rather than
        // adding more.
        docRef.set(data);

        // Read back the server timestamp and also file the download under its date
        Utility.runOnUIThread(() ->
                docRef.get().addOnCompleteListener(task -> {
                    // A failed read, a missing document or an unresolved timestamp skips the dated
                    // copy and the counter entirely.
                    if (task.isSuccessful()) {
                        DocumentSnapshot document = task.getResult();
                        if (document.exists()) {
                            Timestamp timestamp = document.getTimestamp("timestamp");
                            if (timestamp != null) {
                                // Locale.US keeps the English month abbreviation whatever the
                                // device locale, so the same day always yields the same key and
                                // collection name.
                                String time = new SimpleDateFormat("dd-MMM-yyyy", Locale.US).format(timestamp.toDate());

                                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(App.applicationContext);
                                // The counter is local to this device and keyed by theme and day,
                                // so the first download of a theme on a day stores 1 and the next
                                // stores 2.
                                int count = preferences.getInt(theme_id + "_" + time, 0);
                                count += 1;
                                // The map still carries the server-timestamp sentinel, so the
                                // dated copy gets its own server time along with the count.
                                data.put("count", count);

                                SharedPreferences.Editor editor = preferences.edit();
                                editor.putInt(theme_id + "_" + time, count);
                                editor.apply();

                                themesRef.document(theme_id).
                                        collection("downloads_" + time).document(user_id).set(data);
                            }
                        }
                    }
                }), 2000);
    }

    public void setFirestoreThemesLikesData(String theme_id, String user_id, boolean add, Map<String, Object> data) {
        if (!SEND_LIKES_TO_FIREBASE) {
            return;
        }
        data.put("timestamp", FieldValue.serverTimestamp());
        // Adding sets the user's like document; removing deletes it, in which case the timestamp
        // added to data is not sent.
        if (add) {
            FirebaseFirestore.getInstance(DATABASE).collection(THEMES_COLLECTION).
                    document(theme_id).collection("likes").document(user_id).set(data);
        } else {
            FirebaseFirestore.getInstance(DATABASE).collection(THEMES_COLLECTION).
                    document(theme_id).collection("likes").document(user_id).delete();
        }

    }

    public void setFirestoreThemesRatingData(String theme_id, String user_id, Map<String, Object> data) {
        if (!SEND_RATING_TO_FIREBASE) {
            return;
        }
        data.put("timestamp", FieldValue.serverTimestamp());
        // One rating document per user, so a new rating replaces the earlier one.
        FirebaseFirestore.getInstance(DATABASE).collection(THEMES_COLLECTION).
                document(theme_id).collection("rating").document(user_id).set(data);
    }

    public void setFirestoreUsersData(String user_id, Map<String, Object> data) {
        // Unlike the theme writes, this one has no switch and always runs.
        data.put("timestamp", FieldValue.serverTimestamp());
        FirebaseFirestore.getInstance(DATABASE).collection(USERS_COLLECTION).document(user_id).set(data);
    }
}
