/*
 * Loads UI strings from the assets file strings.json, taking the object for the device language or
 * else the "en" object.
 */
package com.talnonor.telegold;

import android.content.Context;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import org.json.JSONObject;

public class StringManager {
    private JSONObject strings;

    public StringManager(Context context) {
        try {
            InputStream is = context.getAssets().open("strings.json");
            byte[] buffer = new byte[is.available()];
            is.read(buffer);
            is.close();
            String json = new String(buffer, StandardCharsets.UTF_8);
            JSONObject allStrings = new JSONObject(json);

            String currentLang = Locale.getDefault().getLanguage();
            if (!allStrings.has(currentLang)) {
                currentLang = "en";
            }
            strings = allStrings.getJSONObject(currentLang);
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure leaves an empty object, so every lookup returns its own key.
            strings = new JSONObject();
        }
    }

    public String get(String key) {
        // Falling back to the key keeps text visible when the file, language or entry is missing.
        return strings.optString(key, key);
    }
}
