/*
 * Returns the new-subscription notification flag. It reads the flag from the DataStore when
 * present, and otherwise copies the legacy default-shared-preference value, or true if unset, into
 * the DataStore before returning it.
 */
package sanity.podcast.freak

import android.content.Context
import android.preference.PreferenceManager
import androidx.datastore.preferences.core.edit
import kotlinx.coroutines.flow.first
import timber.log.Timber

suspend fun getNewSubNotificationWithMigration(context: Context): Boolean {
    val key = PreferenceDataManager.newSubNotificationKey
    val default = true
    val name = "prefNewSubNotification"
    val useUserDataPrefs = false

    val dataStore = DataStoreManager.getDataStoreInstance(context)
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
    // Writing the value here means the next call returns at the early null check and never reads
    // shared preferences again.
    dataStore.edit { it[key] = value }
    Timber.w("getPreferenceWithMigration $key = $value")
    return value
}
