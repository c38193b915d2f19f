/*
 * Loads the translation table for the device language into SdkCore.translations. loadTranslations
 * picks a supported language or English, reads that language's JSON asset and hands it to
 * registerTranslations, which replaces the table. Reading or parsing failures are logged, and the
 * table is left as it was.
 */
package app.ui;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import com.gardafen.members.sdk.AppCallbacks;
import com.gardafen.members.sdk.SdkCore;

public class TranslationLoader {
    public static void loadTranslations() {
        try {
            // Languages that have a bundled file; any other device language loads en.json.
            HashSet<String> availableLanguages = new HashSet<>(Arrays.asList(new String[]{
                    "es",
                    "pt",
                    "fr",
                    "el",
                    "de",
                    "da",
                    "zh",
                    "it"}));
            String language;
            // Example: a device language of "ja" loads en.json, while "FR" is lowercased and loads
            // fr.json.
            if (availableLanguages.contains(getLanguageCode().toLowerCase())) {
                language = getLanguageCode().toLowerCase();
            } else {
                language = "en";
            }
            String json = AppUtils.readAsset(SdkCore.context, "gardafen_sdk/translations/" + language + ".json");
            registerTranslations(new JSONObject(json));
        } catch (Exception e) {
            String message = e.getMessage();
            DebugLog.error(AppUtils.class, "exception parsing translations file: " + message);
        }
    }

    /**
     * Replaces the loaded translations with the string entries of the given JSON,
     * turning format specifiers into %s and line breaks into spaces
     */
    static void registerTranslations(JSONObject translations) throws JSONException {
        HashMap<String, Object> result = JsonConverter.toMap(translations);
        // Clearing first means the table never mixes entries from two languages.
        SdkCore.translations.clear();
        for (Map.Entry<String, Object> entry : result.entrySet()) {
            // Only string values are stored; nested objects, arrays and numbers are dropped.
            if (entry.getValue() instanceof String) {
                // Keys are normalized the same way as values, so "%d visits" becomes "%s visits"
                // on both sides and a newline becomes a space.
                String key = entry.getKey().replaceAll("%@", "%s")
                        .replaceAll("\\\n", " ")
                        .replaceAll("%d", "%s");
                String translation = ((String) entry.getValue()).replaceAll("%@", "%s")
                        .replaceAll("\\\n", " ")
                        .replaceAll("%d", "%s");
                SdkCore.translations.put(key, translation);
            }
        }
    }

    public static String getGenericErrorMessage() {
        AppCallbacks listener = SdkCore.listener;
        // Without a listener, the English text is returned untranslated.
        return listener != null
                ? listener.getLocalizedString("There has been an error. Please try again later.")
                : "There has been an error. Please try again later.";
    }

    public static String getLanguageCode() {
        return SdkCore.context.getResources().getConfiguration().locale.getLanguage();
    }
}
