package sanity.podcast.freak

import android.app.Application
import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import androidx.datastore.preferences.preferencesDataStoreFile
import androidx.preference.PreferenceManager
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.FixMethodOrder
import org.junit.Test
import org.junit.runner.RunWith
import org.junit.runners.MethodSorters
import java.io.File

/**
 * The settings DataStore behind PreferenceDataManager and the helpers that read and migrate its keys.
 * The DataStore is one per process, made in the first test's files dir (MainApp.onCreate reads it),
 * so the test that looks at its file runs first; each test uses its own keys.
 */
@RunWith(AppTestRunner::class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
class PreferencesTest {
    private val app: Application = ApplicationProvider.getApplicationContext()

    @Test
    fun a_valueWrittenIsReadByHelperAndSurvivesNewDataStore() = runBlocking {
        PreferenceDataManager.setPremiumDialogSkipCount(app, 2)
        // Stored values win over the migration's default of 6.
        assertEquals(2, PremiumSkipCountReader.read(app))
        app.setLanguage("fr")
        assertEquals("fr", PreferenceDataManager.getLanguage(app))

        val copy = File(app.cacheDir, "restart.preferences_pb")
        app.preferencesDataStoreFile("settings").copyTo(copy)
        val restarted = PreferenceDataStoreFactory.create(scope = CoroutineScope(Dispatchers.IO + SupervisorJob())) { copy }
        assertEquals(2, restarted.data.first()[PreferenceDataManager.premiumDialogSkipCountKey])
        assertEquals("fr", restarted.data.first()[PreferenceDataManager.languageKey])
    }

    @Test
    fun b_oldSharedPreferenceIsCarriedOverOnce() = runBlocking {
        val old = PreferenceManager.getDefaultSharedPreferences(app)
        old.edit().putBoolean("prefAutoDelete", false).putBoolean("prefMoveToSD", true).commit()
        assertFalse(AutoDeleteReader.read(app))
        assertTrue(PrefMoveToSdMigration(app))
        assertTrue(PreferenceDataManager.isMoveToSD(app))

        old.edit().putBoolean("prefAutoDelete", true).putBoolean("prefMoveToSD", false).commit()
        assertFalse(AutoDeleteReader.read(app))
        assertTrue(PrefMoveToSdMigration(app))
        PreferenceDataManager.setAutoDeleteCompletedEpisodes(app, true)
        assertTrue(AutoDeleteReader.read(app))

        // Nothing in the old user data file: premium migrates as false.
        assertFalse(IsPremiumMigration(app))
        assertFalse(PreferenceDataManager.isPremium(app))
    }

    @Test
    fun c_trialPremiumEndsAtItsExpiry() = runBlocking {
        PreferenceDataManager.setTrialPremium(1, app)
        assertTrue(PreferenceDataManager.isTrialPremium(app))
        assertTrue(PremiumExpiryCheck(app))
        PreferenceDataManager.setTrialPremium(-1, app)
        assertFalse(PreferenceDataManager.isTrialPremium(app))
        assertFalse(PremiumExpiryCheck(app))
        assertFalse(PreferenceDataManager.isPremium(app))
    }
}
