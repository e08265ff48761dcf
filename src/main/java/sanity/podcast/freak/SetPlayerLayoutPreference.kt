/*
 * Saves the chosen player layout string in the shared settings DataStore; the call suspends until
 * the edit is written.
 */
package sanity.podcast.freak

import android.content.Context
import androidx.datastore.preferences.core.edit

/**
 * Stores [value] under [PreferenceDataManager.playerLayoutKey].
 */
suspend fun Context.setPlayerLayout(value: String) {
    DataStoreManager.getDataStoreInstance(this).edit {
        it[PreferenceDataManager.playerLayoutKey] = value
    }
}
