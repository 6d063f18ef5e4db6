/*
 * Robolectric tests for looking up FontLanguage by name and for FontManager's per-language list of
 * recent fonts. FontManager.instances is a static cache that is cleared before each test, and once
 * more in the middle of a test to act as a restart, so that getInstance builds a new manager from
 * what was stored.
 */
package com.elrivik.image_editor.font;

import com.elrivik.testsupport.AppDriver;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;

/** The rules the font picker rests on: languages by name, and the recent fonts per language. */
@RunWith(RobolectricTestRunner.class)
public class FontManagerTest {

    /**
     * Without this reset, a manager cached by an earlier test would carry its recent fonts into
     * this one.
     */
    @Before
    public void freshProcess() {
        FontManager.instances = null;
    }

    @Test
    public void everyLanguageIsFoundByTheNameItIsSavedUnder() {
        for (FontLanguage language : FontLanguage.values()) {
            // Each language must be found both by its toString() and by its constant name in lower
            // case.
            assertEquals(language, FontLanguage.fromName(language.toString()));
            assertEquals(language, FontLanguage.fromName(language.name().toLowerCase()));
        }
    }

    @Test
    public void recentFontsAreMostRecentFirstWithoutRepeatsPerLanguageAndSurviveARestart() {
        FontManager english = FontManager.getInstance(AppDriver.app(), FontLanguage.ENGLISH);
        CustomFont serif = english.getFonts().get(0), mono = english.getFonts().get(1);
        // A new English manager starts with only the first font in its recent list.
        assertEquals(Arrays.asList(serif), english.getRecentlyUsedFonts());

        english.markRecentlyUsed(mono);
        english.markRecentlyUsed(serif);
        english.markRecentlyUsed(mono);
        // Marking mono, then serif, then mono again moves mono back to the front without a second
        // copy: [mono, serif].
        assertEquals(Arrays.asList(mono, serif), english.getRecentlyUsedFonts());

        // After the cache is cleared, a new manager reads back the same order. The Hindi list
        // still holds only its default font, so each language keeps its own recent list.
        FontManager.instances = null;
        assertEquals(Arrays.asList(mono, serif), FontManager.getInstance(AppDriver.app(), FontLanguage.ENGLISH).getRecentlyUsedFonts());
        FontManager hindi = FontManager.getInstance(AppDriver.app(), FontLanguage.HINDI);
        assertEquals(Arrays.asList(hindi.getDefaultFont()), hindi.getRecentlyUsedFonts());
    }
}
