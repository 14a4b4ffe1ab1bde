package com.ixdevio.mod.util;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Language utility for TR/EN support
 */
public class LangUtil {

    private static final String DEVELOPER = "Developed by Example Dev - Example Team";
    private static final String BASE_NAME = "assets.syrex404mod.lang.messages";

    private static ResourceBundle bundle;
    private static boolean isTurkish = false;

    /**
     * Initialize language system based on system locale
     */
    public static void initialize() {
        Locale currentLocale = Locale.getDefault();
        // Either a Turkish country or the Turkish language selects Turkish, so both en_TR and
        // tr_DE count.
        isTurkish = "TR".equalsIgnoreCase(currentLocale.getCountry()) ||
                "tr".equals(currentLocale.getLanguage());

        Locale locale = isTurkish ? new Locale("tr", "TR") : Locale.ENGLISH;

        // Only the first lookup is guarded. If the English fallback is also missing,
        // MissingResourceException escapes initialize.
        try {
            bundle = ResourceBundle.getBundle(BASE_NAME, locale, LangUtil.class.getClassLoader());
        } catch (MissingResourceException e) {
            // Fallback to English
            bundle = ResourceBundle.getBundle(BASE_NAME, Locale.ENGLISH, LangUtil.class.getClassLoader());
        }

        System.out.println("[P2P Chat Mod] Language initialized: " +
                (isTurkish ? "Turkish" : "English") +
                " by Example Dev - Example Team");
    }

    /**
     * Get localized string by key
     */
    public static String get(String key) {
        // Before initialize, or for a key absent from the bundle, the key itself is returned, so a
        // non-null key always yields a non-null string.
        if (bundle == null) {
            return key;
        }
        try {
            return bundle.getString(key);
        } catch (MissingResourceException e) {
            return key;
        }
    }

    /**
     * Check if Turkish language is active
     */
    public static boolean isTurkish() {
        return isTurkish;
    }

    /**
     * Get text direction for chat
     * TR: ltr
     * EN: ltr
     */
    public static String getDirection() {
        return "ltr";
    }
}
