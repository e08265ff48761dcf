/*
 * Saves the move-to-SD Boolean through the same edit-and-log pattern as the other preference
 * setters.
 */
package sanity.podcast.freak

import android.content.Context
import androidx.datastore.preferences.core.edit
import timber.log.Timber

/**
 * Stores [value] under [PreferenceDataManager.moveToSdKey].
 */
suspend fun Context.setMoveToSd(value: Boolean) {
    val key = PreferenceDataManager.moveToSdKey
    // Because edit suspends, callers need a coroutine.
    DataStoreManager.getDataStoreInstance(this).edit { preferences ->
        Timber.d("setPreference $key = $value")
        preferences[key] = value
    }
}
