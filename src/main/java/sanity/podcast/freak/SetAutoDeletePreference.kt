/*
 * Writes the flag under the auto-delete key in the data store, replacing any earlier value, and
 * suspends until the edit completes.
 */
package sanity.podcast.freak

import android.content.Context
import androidx.datastore.preferences.core.edit

suspend fun SetAutoDeletePreference(context: Context, flag: Boolean) {
    val key = PreferenceDataManager.autoDeleteKey
    DataStoreManager.getDataStoreInstance(context).edit { preferences ->
        preferences[key] = flag
    }

}
