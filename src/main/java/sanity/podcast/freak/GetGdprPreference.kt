/*
 * Returns the stored GDPR flag, taking it from the DataStore or, on first use, copying the legacy
 * gdprkey boolean into it.
 */
package sanity.podcast.freak

import android.content.Context
import android.preference.PreferenceManager
import androidx.datastore.preferences.core.edit
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import timber.log.Timber

suspend fun getGdprPreference(context: Context): Boolean {
    val key = PreferenceDataManager.gdprKey
    val default = false
    val dataStore = DataStoreManager.getDataStoreInstance(context)
    val stored = dataStore.data.map { it[key] }.first()
    if (stored != null) {
        return stored
    }
    // Not yet in the data store: take the old shared preference and copy it over
    val sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context)
    // With no legacy value this is false, and that false is then persisted, so later calls no
    // longer consult shared preferences.
    val value = sharedPrefs.getBoolean("gdprkey", default)
    dataStore.edit { it[key] = value }
    Timber.w("getPreferenceWithMigration $key = $value")
    return value
}
