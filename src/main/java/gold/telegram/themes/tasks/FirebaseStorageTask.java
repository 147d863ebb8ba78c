/*
 * Downloads a theme list file from Firebase Storage into the app's files directory, parses it as
 * XML into themes, and publishes the result through Globals and the AsyncLoadDelegate. The
 * constructor shows loading text at once, and start() then begins the download, whose listeners
 * parse the file or record the failure. Failures go through loadError, which counts them in static
 * fields shared by every instance and tells the delegate "STOP" once the count passes four. Each
 * outcome also sends an analytics event through FirebaseController.
 */
package gold.telegram.themes.tasks;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.storage.FileDownloadTask;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;

import gold.telegram.themes.App;
import gold.telegram.themes.Globals;
import gold.telegram.themes.R;
import gold.telegram.themes.XmlParser;
import gold.telegram.themes.firebase.FirebaseController;
import gold.telegram.themes.interfaces.AsyncLoadDelegate;
import gold.telegram.themes.objects.Theme;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.List;

import org.xmlpull.v1.XmlPullParserException;

public class FirebaseStorageTask {

    private static final String TAG = "FirebaseStorageTask";

    /**
     * Because these are static, failures add up across retries that build new instances, and the
     * constructor resets the count once it has passed 6.
     */
    private static int error;
    private static String msg;

    private String location, loading = "";
    private AsyncLoadDelegate delegate;
    private Context mContext;

    public FirebaseStorageTask(AsyncLoadDelegate delegate, String loc) {
        this.delegate = delegate;
        // The delegate must also be a Context, or this cast throws.
        mContext = (Context) delegate;
        location = loc;

        // A location containing "Themes.xml" shows the backup loading text, and any other location
        // shows the normal one.
        delegate.updateDataTv(loading = loc.contains("Themes.xml") ? mContext.getString(R.string.LoadingDataBackup) : mContext.getString(R.string.LoadingData));

        if (error > 6) error = 0;
    }
    private File getLocalFile() {
        final File rootPath = mContext.getFilesDir();
        if(!rootPath.exists()) {
            rootPath.mkdirs();
        }

        String localDir = rootPath + "/";
        // The local name is the last path segment, so "lists/Themes.xml" is saved as files-dir
        // "/Themes.xml" and overwrites any earlier copy of that name.
        String lastBitUrl = location.substring(location.lastIndexOf('/')+1);
        return new File(localDir + lastBitUrl);
    }

    /**
     * The count goes up before the check, so the fifth failure in a row (error 5 > 4) is the first
     * one that sends "STOP" instead of msg.
     */
    private void loadError() {
        error++;
        if (error > 4) {
            delegate.asyncIncomplete("STOP", "firebase");
        } else {
            delegate.asyncIncomplete(msg, "firebase");
        }
        Bundle b = new Bundle();
        b.putString("errorMsg", msg + " " + error);
        b.putInt("errors", error);
        FirebaseController.getInstance().sendAnalytics("FirebaseStorageTaskOnFailure", b);

    }
    private List<Theme> parseFile(File file) {
        List<Theme> entries = null;
        SharedPreferences sPref = PreferenceManager.getDefaultSharedPreferences(App.getInstance().getApplicationContext());
        // Globals.lastTime receives the stamp of the previous load (0 on the first), and only then
        // is the stored value replaced with now, even if parsing later fails.
        Globals.lastTime = sPref.getLong("lastTime", 0);
        SharedPreferences.Editor editor = sPref.edit();
        editor.putLong("lastTime", System.currentTimeMillis());
        editor.apply();

        XmlParser parser = new XmlParser();
        FileInputStream stream = null;
        try {
            stream = new FileInputStream(file);
            entries = parser.parse(stream);
            if (entries == null) msg = "entries null";
        } catch (IOException | XmlPullParserException e) {
            msg = e.toString();
            // A parse exception raises the counter here, and onSuccess then calls loadError, which
            // raises it again, so such a failure adds two.
            error++;
            e.printStackTrace();
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return entries;
    }

    public void start() {
        StorageReference storageRef = FirebaseStorage.getInstance().getReference().child(location);

        final File file = getLocalFile();

        storageRef.getFile(file).addOnSuccessListener(new OnSuccessListener<FileDownloadTask.TaskSnapshot>() {
            @Override
            public void onSuccess(FileDownloadTask.TaskSnapshot taskSnapshot) {

                List<Theme> entries = parseFile(file);
                // Both globals are replaced even with null, so a failed parse also clears any list
                // loaded earlier.
                Globals.TELEGRAM_THEMES = entries;
                Globals.THEMES = entries;

                if (entries != null) {
                    delegate.asyncComplete("firebase");
                    Bundle b = new Bundle();
                    b.putString("file", file.getAbsolutePath());

                    b.putInt("size", entries.size());
                    FirebaseController.getInstance().sendAnalytics("FirebaseStorageTaskonSuccess", b);

                } else {
                    msg = "result null";
                    loadError();
                    Bundle b = new Bundle();
                    b.putString("file", file.getAbsolutePath());

                    FirebaseController.getInstance().sendAnalytics("FirebaseStorageTaskonSuccessError", b);
                }
                // Only the success listener stamps App.timeOut, and a download failure leaves it
                // unchanged.
                App.timeOut = System.currentTimeMillis();
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception ex) {
                // The exception's message becomes the text that loadError passes to the delegate
                // unless the count has reached "STOP".
                msg = ex.getMessage();
                loadError();
            }
        });


    }
}
