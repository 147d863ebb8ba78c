package gold.telegram.themes;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class HTTPDataHandler {
    /**
     * Returns the body of a 200 response, or null when the call fails or gets another status.
     */
    public String GetHTTPData(String urlString) {
        String data = null;
        HttpURLConnection urlConnection = null;
        try {
            URL url = new URL(urlString);
            urlConnection = (HttpURLConnection) url.openConnection();
            // Timeouts are in milliseconds: 5 s to connect, and 3 s for each blocking read.
            urlConnection.setReadTimeout(3000);
            urlConnection.setConnectTimeout(5000);

            if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) //check response code, 200 means valid data
            {
                BufferedInputStream in = new BufferedInputStream(urlConnection.getInputStream());
                BufferedReader r = new BufferedReader(new InputStreamReader(in));
                StringBuilder s = new StringBuilder();
                String line;

                //read all data from stream
                while ((line = r.readLine()) != null) {
                    s.append(line);
                }
                data = s.toString(); // save data
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
        return data; // return data
    }
}
