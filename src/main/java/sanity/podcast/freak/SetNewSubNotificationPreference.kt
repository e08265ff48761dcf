/*
 * Writes the flag under the new-sub-notification key in the data store, replacing any earlier
 * value, and suspends until the edit completes.
 */
package sanity.podcast.freak

import android.content.Context
import androidx.datastore.preferences.core.edit

suspend fun SetNewSubNotificationPreference(context: Context, flag: Boolean) {
    val key = PreferenceDataManager.newSubNotificationKey

    DataStoreManager.getDataStoreInstance(context).edit { preferences ->
        preferences[key] = flag
    }
}
