/*
 * Downloads a theme list XML from a URL, caches it in the app's files directory, parses it into
 * themes, and publishes the result through Globals and the AsyncLoadDelegate. doInBackground calls
 * parseXmlFromUrl, which calls downloadXMLFileFromUrl to get a stream over the cached or freshly
 * written file and then passes that stream to XmlParser. Errors are recorded in a static counter
 * and message shared by every instance, and onPostExecute tells the delegate "STOP" once that
 * counter passes four. The delegate must be a Context, and its updateDataTv is called from the
 * worker thread while the download runs.
 */
package gold.telegram.themes.tasks;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import gold.telegram.themes.App;
import gold.telegram.themes.Constants;
import gold.telegram.themes.Globals;
import gold.telegram.themes.R;
import gold.telegram.themes.XmlParser;
import gold.telegram.themes.interfaces.AsyncLoadDelegate;
import gold.telegram.themes.objects.Theme;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.List;

import org.apache.http.conn.ConnectTimeoutException;
import org.xmlpull.v1.XmlPullParserException;

@SuppressWarnings("ResultOfMethodCallIgnored")
public class LoadTelegramXmlAsync extends AsyncTask<String, Void, List<Theme>> {

    private static final boolean LOG = false;

    private static final String TAG = "LoadTelegramXmlAsync";

    /**
     * Being static, these carry over between tasks, so repeated attempts add up toward the "STOP"
     * threshold until the constructor resets a count above 6.
     */
    private static int error;
    private static String msg;

    /**
     * Start time of the run, used only in the download log line.
     */
    private long time;

    private String loading = "";
    private AsyncLoadDelegate delegate;

    public LoadTelegramXmlAsync(AsyncLoadDelegate delegate) {
        this.delegate = delegate;
        if (error > 6) error = 0;
    }

    @Override
    protected List<Theme> doInBackground(String... urls) {
        time = System.currentTimeMillis();

        // downloadXMLFileFromUrl catches its own errors and returns null, but for a missing file,
        // so the catches here mostly see that, parsing and stream-closing errors.
        try {
            log("url:" + urls[0]);
            return parseXmlFromUrl(urls[0]);
        } catch (FileNotFoundException e) {
            error++;
            log("FileNotFoundException error " + error + " urls[0] " + urls[0] + " getMessage " + e.getMessage() + " hashCode " + e.hashCode());
            msg = e.toString();
            // A missing file under TELEGRAM_PATH_THEMES jumps the count to 5, so onPostExecute
            // reports "STOP" at once (5 > 4) instead of after repeated attempts.
            if (urls[0].contains(Constants.PATHS.TELEGRAM_PATH_THEMES)) error = 5;
        } catch (SocketTimeoutException e) {
            error++;
            log("SocketTimeoutException error " + error + " urls[0] " + urls[0] + " getMessage " + e.getMessage() + " hashCode " + e.hashCode());
            msg = e.toString();
        } catch (ConnectException e) {
            error++;
            log("ConnectException error " + error + " urls[0] " + urls[0] + " getMessage " + e.getMessage() + " hashCode " + e.hashCode());
            msg = e.toString();
        } catch (IOException e) {
            error++;
            log("IOException error " + error + " urls[0] " + urls[0] + " getMessage " + e.getMessage() + " hashCode " + e.hashCode());
            msg = e.toString();
        } catch (XmlPullParserException e) {
            log("XmlPullParserException error " + error + " urls[0] " + urls[0] + " getMessage " + e.getMessage() + " hashCode " + e.hashCode());
            error++;
            msg = e.getMessage();
        } catch (RuntimeException e) {
            log("RuntimeException error " + error + " urls[0] " + urls[0] + " getMessage " + e.getMessage() + " hashCode " + e.hashCode());
            msg = e.getMessage();
        } catch (Exception e) {
            log("Exception error " + error + " urls[0] " + urls[0] + " getMessage " + e.getMessage() + " hashCode " + e.hashCode());
            msg = e.getMessage();
        }
        return null;
    }

    private void log(String s) {
        if (LOG) Log.d(TAG, s);
    }

    // Downloads the XML at the given URL and parses it into themes.
    private List<Theme> parseXmlFromUrl(String urlString) throws XmlPullParserException, IOException {
        InputStream stream = null;
        List<Theme> entries = null;
        // The URL is stored before any download, so onPostExecute passes it to the delegate
        // whether the load succeeds or fails.
        Globals.FULL_SERVER_URL = urlString;

        SharedPreferences sPref = PreferenceManager.getDefaultSharedPreferences(App.getInstance().getApplicationContext());
        Globals.lastTime = sPref.getLong("lastTime", 0);
        log("parseXmlFromUrl lastTime:" + Globals.lastTime);
        SharedPreferences.Editor editor = sPref.edit();
        editor.putLong("lastTime", System.currentTimeMillis());
        editor.apply();

        Globals.SERVER = urlString.contains("http://") ? Constants.PATHS.TELEGRAM_PATH_NOT_SECURE : Constants.PATHS.TELEGRAM_PATH;

        XmlParser parser = new XmlParser();

        // This text is appended to the percentage during the download and shown alone once a
        // stream is returned.
        loading = urlString.contains("Themes.xml") ? ((Context) delegate).getString(R.string.LoadingDataBackup) : ((Context) delegate).getString(R.string.LoadingData);

        try {
            stream = downloadXMLFileFromUrl(urlString);
            delegate.updateDataTv(loading);

            if (stream != null) {
                entries = parser.parse(stream);
                if (entries == null) msg = "entries null";
                return entries;
            } else if (TextUtils.isEmpty(msg)) msg = "stream null";

            // Makes sure that the InputStream is closed after the app is
            // finished using it.
        } finally {
            // If close throws, the IOException replaces the return value, and doInBackground
            // reports a failure even after a successful parse.
            if (stream != null) {
                stream.close();
            }
        }

        return entries;
    }

    /**
     * Downloads XML from a URL
     */
    private InputStream downloadXMLFileFromUrl(String urlString) throws FileNotFoundException {
        HttpURLConnection con = null;
        InputStream inputStream = null;
        OutputStream output = null;
        InputStream result = null;

        delegate.updateDataTv(R.string.ConnectingToServer);

        try {
            URL url;

            long lastModified;
            int diff;

            final File rootPath = ((Context)delegate).getFilesDir();
            if(!rootPath.exists()) {
                rootPath.mkdirs();
            }

            String localDir = rootPath + "/";
            // The cache file is named after the last URL segment, e.g. ".../lists/Telegram.xml"
            // maps to files-dir "/Telegram.xml".
            String lastBitUrl = urlString.substring(urlString.lastIndexOf('/')+1,urlString.length());
            File file = new File(localDir + lastBitUrl);

            String path = localDir + lastBitUrl;

            System.setProperty("http.keepAlive", "false");
            url = new URL(urlString);
            con = (HttpURLConnection) url.openConnection();
            // Asking for identity encoding keeps Content-Length equal to the raw byte count, which
            // the cache-size check below compares against.
            con.setRequestProperty("Accept-Encoding", "identity");
            con.setRequestProperty("connection", "close");
            // Timeouts of 7 s for reads and 10 s for connecting surface as SocketTimeoutException,
            // caught below.
            con.setReadTimeout(7000);
            con.setConnectTimeout(10000);
            con.setRequestMethod("GET");
            con.setDoInput(true);
            con.connect();

            int response = con.getResponseCode();

            // A non-200 response is only logged, and the code still goes on to read the length and
            // fetch the body.
            if (response == HttpURLConnection.HTTP_OK) {
                delegate.updateDataTv(R.string.Connected);
            } else {
                log("server response:" + response);
            }

            int lengthOfFile = con.getContentLength();

            log("file.exists:" + file.exists() + "/length:" + file.length()+ "/server response:" + response + "/lengthOfFile:" + lengthOfFile);

            diff = 0;
            if (file.exists()) {
                lastModified = file.lastModified();
                // diff is used only in the final log line.
                diff = (int) (lengthOfFile - file.length());

                // reuse the cached file when it matches the server size
                if (file.length() == lengthOfFile) {
                    log("RETURN LOCAL FILE");
                    return new FileInputStream(file);
                } else {
                    // The body is fetched over a second connection opened by url.openStream, while
                    // con supplies only the status and the length.
                    inputStream = new BufferedInputStream(url.openStream(), 8192);
                    output = new FileOutputStream(path);
                    byte data[] = new byte[1024];
                    long total = 0;
                    int count;
                    while ((count = inputStream.read(data)) != -1) {
                        total += count;
                        // For example, with lengthOfFile 4096, after 2048 bytes this gives
                        // 2048*50/4096 = 25, shown as "25%" above the loading text. The value is
                        // 50 once the whole length is read, and an unknown or zero length skips
                        // the progress text.
                        if (lengthOfFile > 0) delegate.updateDataTv(total*50 / lengthOfFile + "%\n" + loading);
                        output.write(data, 0, count);
                    }
                    // flushing output
                    output.flush();
                    output.close();
                }
            } else {
                inputStream = new BufferedInputStream(url.openStream(), 8192);
                output = new FileOutputStream(path);

                byte data[] = new byte[1024];

                long total = 0;
                int count;
                while ((count = inputStream.read(data)) != -1) {
                    total += count;
                    if (lengthOfFile > 0) delegate.updateDataTv(total*50 / lengthOfFile + "%\n" + loading);
                    output.write(data, 0, count);
                }

                // flushing output
                output.flush();
                output.close();

            }

            // The returned stream reads the file just written, not the network.
            result = new FileInputStream(file);

            log("Downloaded at: " + localDir + lastBitUrl + "/time:" + (System.currentTimeMillis()- time) + "ms/dif:" + diff);
        } catch (SocketTimeoutException e) {
            log( "Socket Timeout: " + e.getMessage() );
            msg = e.toString();
        } catch (ConnectTimeoutException e) {
            log( "Connection Timeout: " +  e.getMessage() );
            msg = e.toString();
        } catch (FileNotFoundException e) {
            // a list the server lacks: doInBackground counts it
            throw e;
        }catch (Exception e) {
            log("downloadXMLFileFromUrl exception:" + e.toString());
            // The "0:" prefix marks messages from this general catch.
            msg = "0:" + e.toString();
        } finally {
            // The connection and both streams are released here whether the method returns,
            // catches or rethrows.
            if (con != null) {
                con.disconnect();
            }
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (output != null) {
                try {
                    output.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return result;

    }
    // Publishes the parsed themes and notifies the delegate.
    @Override
    protected void onPostExecute(List<Theme> result) {
        // Both globals are replaced even with null, so a failed load clears the list loaded
        // earlier.
        Globals.TELEGRAM_THEMES = result;
        Globals.THEMES = result;

        log("onPostExecute result:" + result + "/error:" + error);
        if (result != null) {
            log("onPostExecute " + Globals.THEMES.size());
            delegate.asyncComplete(Globals.FULL_SERVER_URL);
        } else {
            // The counter decides the outcome: more than four recorded errors sends "STOP",
            // otherwise the last stored message goes to the delegate.
            if (error > 4) {
                delegate.asyncIncomplete("STOP", Globals.FULL_SERVER_URL);
            } else {
                delegate.asyncIncomplete(msg, Globals.FULL_SERVER_URL);
            }
        }
        // App.timeOut is stamped after every finished run, whether it succeeded or failed.
        App.timeOut = System.currentTimeMillis();
    }
}
