package gold.telegram.themes;

/**
 * Addresses of the themes server. The "themes.server" system property points them at another
 * server, such as the stub server of a test run, and fixed addresses passed through onServer
 * follow it too.
 */
public class Constants {

    public static class PATHS {
        private static final String SERVER = System.getProperty("themes.server");
        public static final String BASE = SERVER != null ? SERVER : "https://themes-server.example/";
        public static final String PLUS_PATH = BASE + "plus/";
        public static final String TELEGRAM_PATH = PLUS_PATH + "telegram/";
        public static final String TELEGRAM_PATH_NOT_SECURE = TELEGRAM_PATH.replaceFirst("^https:", "http:");
        public static final String TELEGRAM_PATH_THEMES_D = TELEGRAM_PATH + "Themes-D.xml";
        public static final String TELEGRAM_PATH_THEMES_D_BACKUP = TELEGRAM_PATH + "backups/Themes-D.xml";
        public static final String TELEGRAM_PATH_THEMES = TELEGRAM_PATH + "Themes.xml";

        /**
         * Returns url as it is, or with the setting the same path on the set server. For example,
         * "http://203.0.113.10/plus/a.xml" becomes "http://127.0.0.1:8080/plus/a.xml".
         */
        public static String onServer(String url) {
            if (SERVER == null) return url;
            return SERVER + url.substring(url.indexOf('/', url.indexOf("//") + 2) + 1);
        }
    }
}
