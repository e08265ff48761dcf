package sanity.podcast.freak

import android.content.Context
import androidx.datastore.preferences.core.edit
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import timber.log.Timber

internal class UserIdPreferenceLoader(private val context: Context) {
    suspend fun load(): String {
        val prefKey = PreferenceDataManager.userIdKey
        // Returned and written to the DataStore when the legacy file has no id, so later calls
        // skip that file.
        val backup = ""
        val dataStore = DataStoreManager.getDataStoreInstance(context)
        // A value already stored in the DataStore wins over the legacy SharedPreferences one
        val stored = dataStore.data.map { it[prefKey] }.first()
        if (stored != null) {
            return stored
        }
        // Reads a dedicated preferences file, not the default one the other loaders use.
        val mgr = context.getSharedPreferences("com.user.data", Context.MODE_PRIVATE)
        val key = "userId3"
        val value = mgr.getString(key, backup) ?: backup
        // Migrate the legacy value into the DataStore
        dataStore.edit { it[prefKey] = value }
        Timber.w("getPreferenceWithMigration $prefKey = $value")
        return value
    }
}
