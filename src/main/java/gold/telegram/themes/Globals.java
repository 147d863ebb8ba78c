/*
 * Holds app-wide static state: server URLs built from Constants, three theme lists, and two
 * thread-safe string lists. A lazily created singleton adds a load time, an integer value and a
 * fixed refresh interval.
 */
package gold.telegram.themes;

import gold.telegram.themes.objects.Theme;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class Globals {
    public static String SERVER = Constants.PATHS.PLUS_PATH;

    /**
     * Built once when the class loads, so assigning SERVER later does not change URL.
     */
    public static String URL = SERVER + "themes/";

    /**
     * Single calls are synchronized, but iterating these lists still needs a synchronized block on
     * the list itself.
     */
    public static final List<String> updatedImages = Collections.synchronizedList(new LinkedList<String>());
    public static final List<String> displayedImages = Collections.synchronizedList(new LinkedList<String>());
    public static List<Theme> THEMES;
    public static List<Theme> PLUS_THEMES;
    public static List<Theme> TELEGRAM_THEMES;
    public static String FULL_SERVER_URL;
    public static boolean SHOW_TELEGRAM_THEMES = false;
    public static boolean needRecreate = false;
    public static long lastTime = 0;
    public static final int newUpdateHours = 120;
    private static Globals instance;
    private long load_time;
    /**
     * 1000 × 60 × 10 = 600,000 ms, returned by getRefreshTime.
     */
    private final int REFRESH_TIME = 1000 * 60 * 10;// Default 10 minutes
    private int data;

    private Globals() {
    }

    /**
     * Synchronized so threads racing on first use still share one instance.
     */
    public static synchronized Globals getInstance() {
        if (instance == null) {
            instance = new Globals();
        }
        return instance;
    }

    public int getData() {
        return this.data;
    }

    public void setData(int data) {
        this.data = data;
    }

    public long getLoadTime() {
        return load_time;
    }

    public void setLoadTime(long time) {
        load_time = time;
    }

    public int getRefreshTime() {
        return REFRESH_TIME;
    }
}
