package sanity.podcast.freak

import android.content.Context
import androidx.datastore.preferences.core.edit

/**
 * Whatever the function name says, this writes only playerLayoutKey.
 */
suspend fun Context.setStringPreference(value: String) {
    DataStoreManager.getDataStoreInstance(this).edit {
        it[PreferenceDataManager.playerLayoutKey] = value
    }
}
