/*
 * Checks that on a German-configured device, settings written to the default SharedPreferences
 * before startup survive opening the settings screen, and that the stored language follows the
 * device locale. A player service is obtained before the test and destroyed after it; JUnit runs
 * the teardown even when an assertion fails.
 */
package sanity.podcast.freak.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import androidx.preference.CheckBoxPreference;
import androidx.preference.PreferenceManager;
import androidx.test.core.app.ApplicationProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

import java.util.Locale;

import sanity.podcast.freak.AppHost;
import sanity.podcast.freak.AppTestRunner;
import sanity.podcast.freak.PreferenceDataManager;
import sanity.podcast.freak.services.player.URLPlayerService;

/**
 * The first start of this version on a German device, after a version that kept its settings in
 * the default SharedPreferences (each setting goes through its migration reader once).
 */
@RunWith(AppTestRunner.class)
@Config(qualifiers = "de-rDE")
public class SettingsUpgradeTest {
    private final Application app = ApplicationProvider.getApplicationContext();
    private URLPlayerService player;

    @Before
    public void setUp() {
        player = AppHost.playerService();
    }

    @After
    public void tearDown() {
        player.onDestroy();
    }

    @Test
    public void oldSettingsAndDeviceLocaleAreKept() {
        // commit() writes synchronously, so both values are stored before the activity is built
        // and its fragment reads them.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean("prefMoveToSD", true).putBoolean("prefDownloadNewEpisodes", true).commit();

        // setup() moves the activity through create, start and resume, so its fragment is in place
        // before the lookups below.
        PrefsActivity settings = Robolectric.buildActivity(PrefsActivity.class).setup().get();
        PrefsActivity.PrefsFragment prefs = (PrefsActivity.PrefsFragment) settings.getSupportFragmentManager().findFragmentById(android.R.id.content);
        // Reads the value through the data manager, separately from the checkbox the screen shows.
        assertTrue(PreferenceDataManager.isMoveToSD(app));
        assertTrue(((CheckBoxPreference) prefs.findPreference("prefMoveToSD")).isChecked());
        assertTrue(((CheckBoxPreference) prefs.findPreference("prefDownloadNewEpisodes")).isChecked());

        // The de-rDE qualifier in @Config sets this default locale, which the language getters
        // must match.
        assertEquals("de", Locale.getDefault().getLanguage());
        assertEquals("de", PreferenceDataManager.getLanguage(app));
        assertEquals("de", PreferenceDataManager.getCountryLanguage(app));
    }
}
