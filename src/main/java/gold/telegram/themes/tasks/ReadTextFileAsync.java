/*
 * Downloads a small text file from a URL on a background thread and acts on up to its first three
 * lines once back on the main thread. doInBackground fills a three-slot array. onPostExecute picks
 * a branch from which slots are filled: the second line goes to readAlias, otherwise the first
 * line goes to the listener, otherwise an empty result is reported. A filled third line is then
 * also passed to readAlias. With a listener, results arrive as callbacks; with only an Activity, a
 * user entry opens a VIEW intent and other outcomes show a Toast.
 */
package gold.telegram.themes.tasks;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.widget.Toast;

import gold.telegram.themes.R;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.net.URL;

public class ReadTextFileAsync extends AsyncTask<String, Integer, String[]> {
    /**
     * Held weakly so the task does not keep the Activity alive; it stays null when the task is
     * built with a listener.
     */
    private WeakReference<Activity> activityReference;
    /**
     * When non-null, callbacks replace the intent and toast paths; it is null when the task is
     * built with an Activity.
     */
    private AsyncReadTextFileListener delegate;

    public ReadTextFileAsync(Activity activity) {
        this.delegate = null;
        this.activityReference = new WeakReference<>(activity);
    }

    public ReadTextFileAsync(AsyncReadTextFileListener callback) {
        this.delegate = callback;
    }

    /**
     * lineIndex is 1 for the second line and 2 for the third. Only the second line's channel triggers
     * the extra readNull(null).
     */
    private void readAlias(String line, int lineIndex) {
        String target;
        // The prefix is matched anywhere in the line and replace removes every occurrence, so
        // "user:abc" yields "abc", while a bare "user:" yields an empty target that is ignored.
        if (line.contains("user:")) {
            target = line.replace("user:", "");
            if (TextUtils.isEmpty(target)) {
                return;
            }
            if (this.delegate != null) {
                this.delegate.readAlias(target);
            } else {
                // With no listener, the name is joined to a URL and opened; if the Activity has
                // been collected, get() returns null and the resulting exception is caught and
                // printed.
                try {
                    target = "https://t.me/" + target;
                    Intent intent = new Intent("android.intent.action.VIEW");
                    intent.setData(Uri.parse(target));
                    this.activityReference.get().startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else if (line.contains("channel:")) {
            target = line.replace("channel:", "");
            // Channel entries are delivered only through the listener; without one they are
            // dropped with no message.
            if (!TextUtils.isEmpty(target) && this.delegate != null) {
                this.delegate.readChannel(target);
                if (lineIndex == 1) {
                    this.delegate.readNull(null);
                }
            }
        } else if (this.activityReference != null) {
            Toast.makeText(this.activityReference.get(), R.string.no_details, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected String[] doInBackground(String... params) {
        URL url;
        // There are only three slots, so storing a fourth line throws; the catch closes the reader
        // and the first three lines are returned. Lines that were never read stay null, and a bad
        // URL or failed connection returns all three as null.
        String[] fullText = new String[3];
        BufferedReader reader = null;
        try {
            String readLine;
            int t = 0;
            url = new URL(params[0]);
            reader = new BufferedReader(new InputStreamReader(url.openStream()));
            while (true) {
                readLine = reader.readLine();
                if (readLine == null) {
                    break;
                }
                fullText[t] = readLine;
                t++;
            }
            // Closes the reader on success; on any failure the catch closes it instead.
            reader.close();
        } catch (Exception e) {
            try {
                if (reader != null) reader.close();
            } catch (Exception ignore) {
            }
        }
        return fullText;
    }

    @Override
    protected void onPostExecute(String[] result) {
        boolean readLast = result[2] != null;
        if (result[1] != null) {
            readAlias(result[1], 1);
        } else if (result[0] != null) {
            if (this.delegate != null) {
                this.delegate.readFirstLine(result[0]);
            } else {
                Toast.makeText(this.activityReference.get(), R.string.no_details, Toast.LENGTH_SHORT).show();
            }
        } else if (this.delegate != null) {
            // No lines were read: the listener gets readNull with a reason, while the Activity
            // path shows a generic error toast.
            this.delegate.readNull("result null");
        } else {
            Toast.makeText(this.activityReference.get(), "Unknown error", Toast.LENGTH_SHORT).show();
        }
        if (readLast) {
            readAlias(result[2], 2);
        }
    }

    /**
     * Called on the main thread from onPostExecute. readNull receives null after a channel on the
     * second line, and a reason string when nothing was read.
     */
    public interface AsyncReadTextFileListener {
        void readAlias(String alias);

        void readChannel(String channel);

        void readFirstLine(String line);

        void readNull(String reason);
    }
}
