/*
 * Returns the stored language code from the DataStore, migrating the legacy prefLanguage string
 * into it on first read, with the device locale's language as fallback.
 */
package sanity.podcast.freak

import android.content.Context
import android.preference.PreferenceManager
import androidx.datastore.preferences.core.edit
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import timber.log.Timber
import java.util.Locale

suspend fun getLanguagePreference(context: Context): String {
    val key = PreferenceDataManager.languageKey
    val default = Locale.getDefault().language
    val dataStore = DataStoreManager.getDataStoreInstance(context)
    val stored = dataStore.data.map { it[key] }.first()
    if (stored != null) {
        return stored
    }
    // Not yet in the data store: take the old shared preference and copy it over
    val sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context)
    // A null default makes getString return null when prefLanguage is unset, so the Elvis
    // substitutes the locale language, e.g. "de".
    val value = sharedPrefs.getString("prefLanguage", null) ?: default
    dataStore.edit { it[key] = value }
    Timber.w("getPreferenceWithMigration $key = $value")
    return value
}
