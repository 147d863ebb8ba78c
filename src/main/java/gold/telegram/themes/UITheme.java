package gold.telegram.themes;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import androidx.core.content.ContextCompat;

/**
 * Colours of the chosen colour theme. PRIMARY_COLOR names it, e.g. "blue" picks primary_blue,
 * primary_dark_blue and accent_blue; no choice picks primary, primary_dark and accent.
 */
public class UITheme {
    private static int primary, primaryDark, accent;

    public static void updateColors(Context context) {
        String color = PreferenceManager.getDefaultSharedPreferences(context).getString(Prefs.PRIMARY_COLOR, "");
        String suffix = TextUtils.isEmpty(color) ? "" : "_" + color;
        primary = getColor(context, "primary" + suffix);
        primaryDark = getColor(context, "primary_dark" + suffix);
        accent = getColor(context, "accent" + suffix);
    }

    private static int getColor(Context context, String name) {
        return ContextCompat.getColor(context, context.getResources().getIdentifier(name, "color", context.getPackageName()));
    }

    public static int getPrimary() {
        return primary;
    }

    public static int getPrimaryDark() {
        return primaryDark;
    }

    public static int getAccent() {
        return accent;
    }

    /**
     * The NIGHT_MODE preference as a number: 1 is day, 2 is night. Day when it is not set.
     */
    public static int getNightMode(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return Integer.parseInt(prefs.getString(Prefs.NIGHT_MODE, "1"));
    }
}
