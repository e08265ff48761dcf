/*
 * Saves the chosen language String to the preferences DataStore in one suspending edit.
 */
package sanity.podcast.freak

import android.content.Context
import androidx.datastore.preferences.core.edit
import timber.log.Timber

/**
 * Stores [value] under [PreferenceDataManager.languageKey].
 */
suspend fun Context.setLanguage(value: String) {
    val key = PreferenceDataManager.languageKey
    DataStoreManager.getDataStoreInstance(this).edit { preferences ->
        Timber.d("setPreference $key = $value")
        // The String is stored exactly as passed, with no trimming or checks.
        preferences[key] = value
    }
}
