/*
 * Loads the UI strings for the device language from a JSON asset and stores them in
 * SdkCore.extraParams, rewriting format markers to %s.
 */
package com.gardafen.members.sdk.utils;

import app.ui.TdLog;

import com.gardafen.members.sdk.SdkCore;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class Translations {

    public static String getErrorMessage() {
        // Before sessionListener is set, the English text is returned as is.
        return SdkCore.sessionListener != null ? SdkCore.sessionListener.getLocalizedString("There has been an error. Please try again later.") : "There has been an error. Please try again later.";
    }

    public static String getLanguage() {
        return SdkCore.appContext.getResources().getConfiguration().locale.getLanguage();
    }

    public static void loadTranslations() {
        try {
            HashSet<String> locales = new HashSet<String>(Arrays.asList("es", "pt", "fr"));
            // Only es, pt and fr have their own files. Any other language, e.g. "de", loads
            // gardafen_sdk/translations/en.json.
            String locale = locales.contains(getLanguage().toLowerCase()) ? getLanguage().toLowerCase() : "en";
            String filePath = "gardafen_sdk/translations/" + locale + ".json";
            String content = SdkUtils.readAssetText(SdkCore.appContext, filePath);

            JSONObject json = new JSONObject(content);
            applyTranslations(json);
        }catch (Exception e) {
            String message = e.getMessage();
            TdLog.logError(SdkUtils.class, "exception parsing translations file: " + message);
        }
    }

    static void applyTranslations(JSONObject json) throws JSONException {
        HashMap<String, Object> translations = JsonUtils.toMap(json);
        // Cleared first so entries from a previously loaded language don't remain; non-string
        // values are skipped.
        SdkCore.extraParams.clear();
        for (Map.Entry<String, Object> entry : translations.entrySet()) {
            if (entry.getValue() instanceof String) {
                // Keys and values get the same rewrite, so both sides stay in step: "%@" and "%d"
                // become "%s" and newlines become spaces, turning "Hi %@,\nyou have %d" into "Hi
                // %s, you have %s".
                String key = entry.getKey().replaceAll("%@", "%s").replaceAll("\\\n", " ").replaceAll("%d", "%s");
                String value = ((String) entry.getValue()).replaceAll("%@", "%s").replaceAll("\\\n", " ").replaceAll("%d", "%s");

                SdkCore.extraParams.put(key, value);
            }
        }
    }

}
