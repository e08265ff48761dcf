/*
 * Reads the language setting from the DataStore. On the first read, it copies the value from the
 * legacy default SharedPreferences into the DataStore, or the device locale's language if there is
 * none, so later calls return the stored value.
 */
package sanity.podcast.freak

import android.content.Context
import android.preference.PreferenceManager
import androidx.datastore.preferences.core.edit
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import timber.log.Timber
import java.util.Locale

internal class LanguagePreferenceLoader(private val context: Context) {
    suspend fun load(): String {
        val prefKey = PreferenceDataManager.languageKey
        val backup = Locale.getDefault().language
        val dataStore = DataStoreManager.getDataStoreInstance(context)
        // A value already stored in the DataStore wins over the legacy SharedPreferences one
        val stored = dataStore.data.map { it[prefKey] }.first()
        if (stored != null) {
            return stored
        }
        val mgr = PreferenceManager.getDefaultSharedPreferences(context)
        val key = "prefLanguage"
        // A missing legacy key falls back to the default locale's language code, for example "fr"
        // on a French device.
        val value = mgr.getString(key, null) ?: backup
        // Migrate the legacy value into the DataStore
        dataStore.edit { it[prefKey] = value }
        Timber.w("getPreferenceWithMigration $prefKey = $value")
        return value
    }
}
