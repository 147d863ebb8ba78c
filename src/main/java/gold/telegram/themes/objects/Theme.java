/*
 * Holds one theme's fields as strings and derives values from them. Themes are found by title or
 * by position in the shared Globals.THEMES list. Image URLs are formed from the title under a
 * fixed base path. The date is parsed from seconds with an optional "N" new-theme marker. The
 * title is split at dots into user and name, and the rate string has the form "average" or
 * "average:count".
 */
package gold.telegram.themes.objects;

import gold.telegram.themes.Globals;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Objects;

public class Theme {
    public final String title, date, version, wp, total, today, rate, cat;
    private static final String IP_URL = "https://203.0.113.77/plus/themes/";
    /**
     * A single static formatter is used by every Theme instance.
     */
    private static final SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yy");
    /**
     * The only mutable field; it is set through setUrl and read through getUrl.
     */
    public String current_url = null;

    public Theme(String title, String date, String version, String wp, String cat, String total, String today, String rate) {
        this.title = title;
        this.date = date;
        this.version = version;
        this.wp = wp;
        this.total = total;
        this.today = today;
        this.rate = rate;
        this.cat = cat;
    }

    /**
     * Each getId call searches the list again, so this lookup scans the list once per element; it
     * returns null when nothing matches.
     */
    public static Theme getItem(int id) {
        for (Theme theme : Globals.THEMES) {
            if (theme.getId() == id) {
                return theme;
            }
        }
        return null;
    }

    /**
     * Returns the first theme whose title is equal, or null; a null name matches only a null
     * title.
     */
    public static Theme getItem(String themeName) {
        for (Theme theme : Globals.THEMES) {
            if (Objects.equals(theme.getIdTheme(), themeName)) {
                return theme;
            }
        }
        return null;
    }

    public String getCategories() {
        return this.cat;
    }

    public String getChatThumbnailUrl() {
        // For the title "user.Dark" this gives the base followed by
        // "thumbs/user.Dark_chat_thumb.jpg"; the other URL getters follow the same pattern.
        return IP_URL + "thumbs/" + getTitle() + "_chat_thumb.jpg";
    }

    public String getChatUrl() {
        return IP_URL + getTitle() + "_chat.jpg";
    }

    public String getContactsThumbnailUrl() {
        return IP_URL + "thumbs/" + getTitle() + "_contacts_thumb.jpg";
    }

    public String getContactsUrl() {
        return IP_URL + getTitle() + "_contacts.jpg";
    }

    public String getDate() {
        return date;
    }

    public String getDateFormatted() {
        // A date that cannot be parsed gives 0, so it is formatted as the epoch start.
        return formatter.format(new Date(getDateLong()));
    }

    public long getDateLong() {
        long dateLong;
        try {
            if (date.contains("N")) {
                // The stored value is in seconds, with an optional trailing "N" that is stripped:
                // "120N" and "120" both give 120000 ms.
                dateLong = 1000*Long.parseLong(date.substring(0, date.length()-1));
            } else {
                dateLong = 1000*Long.parseLong(date);
            }
            return dateLong;
        } catch (NumberFormatException e) {
            // Only parse errors are caught; a null date throws NullPointerException.
            return 0;
        }
    }

    public int getId() {
        // The index of the first theme with the same title, or -1 when this theme is not in
        // Globals.THEMES.
        return Globals.THEMES.indexOf(getItem(title));
    }

    public String getIdTheme() {
        return title;
    }

    public String getMainThumbnailUrl() {
        return IP_URL + "thumbs/" + getTitle() + "_main_thumb.jpg";
    }

    public String getMainUrl() {
        return IP_URL + getTitle() + "_main.jpg";
    }

    public String getRate() {
        if (rate == null)
            return "0";
        return rate;
    }

    public Float getRating() {
        float rating = 0f;
        if (rate == null)
            return rating;
        String ratingText = rate;
        // "4.5:20" gives 4.5, and an empty average gives 0; non-numeric text makes parseFloat
        // throw.
        if(ratingText.contains(":"))
            ratingText = ratingText.substring(0, ratingText.indexOf(":"));
        if (!ratingText.equals(""))
            rating = Float.parseFloat(ratingText);
        return rating;
    }

    public String getThemeName() {
        // A title without a dot makes this throw, while getThemeUser then returns the whole title.
        return title.split("\\.")[1];
    }

    public String getThemeUser() {
        return title.split("\\.")[0];
    }

    public String getTitle() {
        return title;
    }

    public String getToday() {
        return today;
    }

    public String getTotal() {
        return total;
    }

    public String getUrl() {
        return current_url;
    }

    public String getVersion() {
        return version;
    }

    public String getWP() {
        return wp;
    }

    public String getWallpaperThumbnailUrl() {
        return IP_URL + "thumbs/" + getTitle() + "_wallpaper_thumb.jpg";
    }

    public String getWallpaperUrl() {
        return IP_URL + getTitle() + "_wallpaper.jpg";
    }

    public boolean hasWallpaper() {
        // A contains check, so any value that includes "1" counts as having a wallpaper.
        return wp.contains("1");
    }

    public boolean isNewTheme() {
        return date.contains("N");
    }

    public void setUrl(String url) {
        this.current_url = url;
    }
}
