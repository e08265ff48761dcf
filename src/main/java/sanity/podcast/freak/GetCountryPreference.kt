/*
 * Returns the stored country code from the DataStore, migrating it once from the legacy shared
 * preferences when missing; afterwards the DataStore copy is returned directly.
 */
package sanity.podcast.freak

import android.content.Context
import android.preference.PreferenceManager
import androidx.datastore.preferences.core.edit
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import timber.log.Timber
import java.util.Locale

suspend fun getCountryPreference(context: Context): String {
    val key = PreferenceDataManager.countryKey
    val default = Locale.getDefault().language
    val dataStore = DataStoreManager.getDataStoreInstance(context)
    val stored = dataStore.data.map { it[key] }.first()
    if (stored != null) {
        return stored
    }
    // Not yet in the data store: take the old shared preference and copy it over
    val sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context)
    // An unset prefCountry gives the locale language, e.g. "en"; the Elvis only covers getString's
    // nullable return type.
    val value = sharedPrefs.getString("prefCountry", default) ?: default
    dataStore.edit { it[key] = value }
    Timber.w("getPreferenceWithMigration $key = $value")
    return value
}
