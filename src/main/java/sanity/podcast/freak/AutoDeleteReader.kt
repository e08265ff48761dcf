/*
 * Returns the auto-delete flag from DataStore, or on first read copies the default
 * SharedPreferences value into DataStore and returns it.
 */
package sanity.podcast.freak

import android.content.Context
import android.preference.PreferenceManager
import androidx.datastore.preferences.core.edit
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import timber.log.Timber

internal object AutoDeleteReader {
    suspend fun read(context: Context): Boolean {
        val key = PreferenceDataManager.autoDeleteKey
        val dataStore = DataStoreManager.getDataStoreInstance(context)

        // Only a missing key, not a stored false, falls through to migration.
        dataStore.data.map { preferences -> preferences[key] }
            .first()
            ?.let { return it }

        // Not in the DataStore yet: copy the legacy SharedPreferences value over.
        val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)
        // The fallback is true, so with no legacy entry auto-delete starts enabled and that true
        // is persisted.
        val current = sharedPreferences.getBoolean("prefAutoDelete", true)
        dataStore.edit { preferences -> preferences[key] = current }
        Timber.w("getPreferenceWithMigration $key = $current")
        return current
    }
}
