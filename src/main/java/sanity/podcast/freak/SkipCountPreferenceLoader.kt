package sanity.podcast.freak

import android.content.Context
import android.preference.PreferenceManager
import androidx.datastore.preferences.core.edit
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import timber.log.Timber

/**
 * Migrates the count once. Afterwards the DataStore value is returned without reading
 * SharedPreferences.
 */
internal class SkipCountPreferenceLoader(private val context: Context) {
    suspend fun load(): Int {
        val prefKey = PreferenceDataManager.premiumDialogSkipCountKey
        val dataStore = DataStoreManager.getDataStoreInstance(context)
        // A value already stored in the DataStore wins over the legacy SharedPreferences one
        val stored = dataStore.data.map { it[prefKey] }.first()
        if (stored != null) {
            return stored
        }
        val mgr = PreferenceManager.getDefaultSharedPreferences(context)
        val key = "premiumDialogSkipCountKey"
        // 6 is returned and persisted when the legacy key is absent. getInt throws if the stored
        // value is not an Int.
        val value = mgr.getInt(key, 6)
        // Migrate the legacy value into the DataStore
        dataStore.edit { it[prefKey] = value }
        Timber.w("getPreferenceWithMigration $prefKey = $value")
        return value
    }
}
