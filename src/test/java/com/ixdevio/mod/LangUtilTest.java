/*
 * Checks which language LangUtil picks for the default locale and how its two resource bundles
 * line up. Each case changes the JVM default locale and calls LangUtil.initialize before opening
 * the chat. backToEnglish restores Locale.US after every test, so later tests keep English text.
 */
package com.ixdevio.mod;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Locale;
import java.util.ResourceBundle;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.ixdevio.mod.util.LangUtil;

import net.minecraft.class_332;

class LangUtilTest {
    /**
     * Matches bare keys such as gui.port; no drawn text or widget label may look like one.
     */
    private static final String KEY = "(chat|gui)\\.[a-z_]+";

    @BeforeAll
    static void start() {
        Game.start();
    }

    @AfterEach
    void backToEnglish() {
        Locale.setDefault(Locale.US);
        LangUtil.initialize();
    }

    private static class_332 chatIn(Locale locale) {
        // Re-initializes after setting the locale, in the same order backToEnglish uses.
        Locale.setDefault(locale);
        LangUtil.initialize();
        Game.openChat();
        class_332 frame = Game.run();
        assertFalse(frame.texts.stream().anyMatch(t -> t.text().matches(KEY)), "a bare key in " + locale);
        assertFalse(frame.widgets.stream().anyMatch(w -> w.label().matches(KEY)), "a bare key in " + locale);
        return frame;
    }

    private static boolean hasButton(class_332 frame, String label) {
        return frame.widgets.stream().anyMatch(w -> w.label().equals(label));
    }

    /** Turkish for a Turkish language or country, else English. */
    @Test
    void chatScreenSpeaksTheLanguageOfTheLocale() {
        // Turkish language with Turkish country, English language with Turkish country, and
        // Turkish language elsewhere must all give Turkish.
        for (Locale turkish : new Locale[] {new Locale("tr", "TR"), new Locale("en", "TR"), new Locale("tr", "DE")}) {
            assertTrue(hasButton(chatIn(turkish), "Gönder"), turkish.toString());
            assertTrue(LangUtil.isTurkish());
            assertEquals("ltr", LangUtil.getDirection(), "Turkish is written left to right");
        }
        for (Locale english : new Locale[] {Locale.US, Locale.GERMANY}) {
            assertTrue(hasButton(chatIn(english), "Send"), english.toString());
            assertFalse(LangUtil.isTurkish());
        }
    }

    /** The Turkish bundle holds its own text for every key, and a key that neither holds comes back as itself. */
    @Test
    void bundlesMatchAndUnknownKeysFallBack() {
        ClassLoader loader = LangUtil.class.getClassLoader();
        // Locale.ROOT loads the base bundle, which is taken here as the English one.
        ResourceBundle english = ResourceBundle.getBundle("assets.syrex404mod.lang.messages", Locale.ROOT, loader);
        ResourceBundle turkish = ResourceBundle.getBundle("assets.syrex404mod.lang.messages", new Locale("tr", "TR"), loader);
        assertEquals(19, english.keySet().size());
        for (String key : english.keySet()) {
            // A key fails when its Turkish text equals the English one, except gui.port, which may
            // match.
            assertFalse(english.getString(key).equals(turkish.getString(key)) && !key.equals("gui.port"), key);
        }
        assertEquals("no.such.key", LangUtil.get("no.such.key"));
    }
}
