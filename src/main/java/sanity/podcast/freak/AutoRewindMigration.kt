/*
 * Returns the auto-rewind flag and moves it once from the default shared preferences into the
 * DataStore. The first call copies the legacy value, or true if it is unset, and later calls find
 * that value already stored.
 */
package sanity.podcast.freak

import android.content.Context
import android.preference.PreferenceManager
import androidx.datastore.preferences.core.edit
import kotlinx.coroutines.flow.first
import timber.log.Timber

suspend fun getAutoRewindWithMigration(context: Context): Boolean {
    val key = PreferenceDataManager.autoRewindKey
    val default = true
    val name = "prefAutoRewind"
    val useUserDataPrefs = false

    val dataStore = DataStoreManager.getDataStoreInstance(context)
    // first() reads only the current DataStore snapshot and then stops collecting; null means this
    // key has never been written.
    val stored = PreferenceMigrationMapFlow(dataStore.data, key).first()
    if (stored != null) {
        return stored
    }

    // Not yet in the data store: read the legacy shared preference and copy it over
    val sharedPreferences = if (useUserDataPrefs) {
        context.getSharedPreferences("com.user.data", 0)
    } else {
        PreferenceManager.getDefaultSharedPreferences(context)
    }
    val value = sharedPreferences!!.getBoolean(name, default)
    dataStore.edit { it[key] = value }
    Timber.w("getPreferenceWithMigration $key = $value")
    return value
}
