package gold.telegram.themes.tasks;

import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads a profile or channel page (the URL is the single execute argument) and answers {name,
 * status or bio, photo URL, subscribers text} from its og:title, og:description and og:image meta
 * tags and its "tgme_page_extra" element. Anything missing, or a failed request, stays null.
 */
public class FetchWebsiteDataAsync extends AsyncTask<String, Void, String[]> {
    private static final String TAG = "FetchWebsiteDataAsync";
    private static final Pattern EXTRA = Pattern.compile("class=\"tgme_page_extra\"[^>]*>([^<]*)<");
    private AsyncFetchWebsiteDataListener delegate;

    public interface AsyncFetchWebsiteDataListener {
        void fetchWebsiteCompleted(String[] result);
    }

    public FetchWebsiteDataAsync(AsyncFetchWebsiteDataListener delegate) {
        this.delegate = delegate;
    }

    @Override
    protected String[] doInBackground(String... urls) {
        String[] data = new String[4];
        HttpURLConnection con = null;
        try {
            con = (HttpURLConnection) new URL(urls[0]).openConnection();
            con.setConnectTimeout(5000);
            con.setReadTimeout(7000);
            StringBuilder page = new StringBuilder();
            BufferedReader reader = new BufferedReader(new InputStreamReader(con.getInputStream(), "UTF-8"));
            String line;
            while ((line = reader.readLine()) != null) {
                page.append(line).append('\n');
            }
            reader.close();
            data[0] = meta(page, "og:title");
            data[1] = meta(page, "og:description");
            data[2] = meta(page, "og:image");
            Matcher extra = EXTRA.matcher(page);
            if (extra.find()) data[3] = decode(extra.group(1).trim());
        } catch (Exception e) {
            // no answer: the values stay null
        } finally {
            if (con != null) con.disconnect();
        }
        return data;
    }

    private static String meta(CharSequence page, String property) {
        Matcher m = Pattern.compile("<meta property=\"" + property + "\" content=\"([^\"]*)\"").matcher(page);
        return m.find() ? decode(m.group(1)) : null;
    }

    private static String decode(String text) {
        return text.replace("&quot;", "\"").replace("&#39;", "'").replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&");
    }

    @Override
    protected void onPostExecute(String[] result) {
        delegate.fetchWebsiteCompleted(result);
    }
}
