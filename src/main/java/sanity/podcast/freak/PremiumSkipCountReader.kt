/*
 * Returns the premium-dialog skip count from DataStore, or on first read copies the integer from
 * the default SharedPreferences into DataStore and returns it.
 */
package sanity.podcast.freak

import android.content.Context
import android.preference.PreferenceManager
import androidx.datastore.preferences.core.edit
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import timber.log.Timber

internal object PremiumSkipCountReader {
    suspend fun read(context: Context): Int {
        val key = PreferenceDataManager.premiumDialogSkipCountKey
        val dataStore = DataStoreManager.getDataStoreInstance(context)

        // A stored 0 is non-null, so it returns here and is never replaced by the legacy value.
        dataStore.data.map { preferences -> preferences[key] }
            .first()
            ?.let { return it }

        // Not in the DataStore yet: copy the legacy SharedPreferences value over.
        val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)
        // With no legacy entry the count starts at 6, and that 6 is persisted.
        val current = sharedPreferences.getInt("premiumDialogSkipCountKey", 6)
        dataStore.edit { preferences -> preferences[key] = current }
        Timber.w("getPreferenceWithMigration $key = $current")
        return current
    }
}
