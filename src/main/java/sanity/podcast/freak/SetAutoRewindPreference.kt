/*
 * Writes the flag under the auto-rewind key in the data store, replacing any earlier value, and
 * suspends until the edit completes.
 */
package sanity.podcast.freak

import android.content.Context
import androidx.datastore.preferences.core.edit

suspend fun SetAutoRewindPreference(context: Context, flag: Boolean) {
    val key = PreferenceDataManager.autoRewindKey

    DataStoreManager.getDataStoreInstance(context).edit { preferences ->
        preferences[key] = flag
    }

}
