package sanity.podcast.freak

import android.content.Context
import android.preference.PreferenceManager
import androidx.datastore.preferences.core.edit
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import timber.log.Timber

internal class PlayerLayoutPreferenceLoader(private val context: Context) {
    suspend fun load(): String {
        val prefKey = PreferenceDataManager.playerLayoutKey
        // Used when the legacy key is absent. It is also written to the DataStore, so it sticks
        // after the first load.
        val default = "auto"
        val dataStore = DataStoreManager.getDataStoreInstance(context)
        // A value already stored in the DataStore wins over the legacy SharedPreferences one
        val stored = dataStore.data.map { it[prefKey] }.first()
        if (stored != null) {
            return stored
        }
        val mgr = PreferenceManager.getDefaultSharedPreferences(context)
        val key = "prefPlayerLayout"
        // The elvis covers getString returning null despite the non-null default.
        val value = mgr.getString(key, default) ?: default
        // Migrate the legacy value into the DataStore
        dataStore.edit { it[prefKey] = value }
        Timber.w("getPreferenceWithMigration $prefKey = $value")
        return value
    }
}
