/*
 * SpectraLocal: the language from lang.pref, and the OS locale when its line is too short.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Locale;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class SpectraLocalTest {
    static final Path PREF = Paths.get("lang.pref");
    /**
     * Captured when the test instance is built, so restore can put back the default locale that
     * the tests change.
     */
    final Locale start = Locale.getDefault();

    @AfterEach
    void restore() throws Exception {
        Files.deleteIfExists(PREF);
        Locale.setDefault(start);
        // Called after lang.pref is deleted and the locale restored, so SpectraLocal's language
        // follows the restored state in later tests.
        SpectraLocal.refresh();
    }

    @Test
    void languageComesFromLangPref() throws Exception {
        Files.write(PREF, "language=de\n".getBytes());
        SpectraLocal.refresh();
        assertEquals("de", SpectraLocal.getLocalLanguage());
        assertEquals(Locale.GERMANY, Locale.getDefault());
    }

    @Test
    void aTooShortLineKeepsTheOsLocale() throws Exception {
        // Italy differs from the start locale, so the "it" asserted below can only come from the
        // OS locale.
        Locale.setDefault(Locale.ITALY);
        Files.write(PREF, "lang=fr\n".getBytes());
        SpectraLocal.refresh();
        assertEquals("it", SpectraLocal.getLocalLanguage());
    }
}
