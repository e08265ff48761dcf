/*
 * Records the Boolean GDPR choice by editing the preferences DataStore that DataStoreManager
 * returns, inside a coroutine.
 */
package sanity.podcast.freak

import android.content.Context
import androidx.datastore.preferences.core.edit
import timber.log.Timber

/**
 * Stores [value] under [PreferenceDataManager.gdprKey].
 */
suspend fun Context.setGdpr(value: Boolean) {
    val key = PreferenceDataManager.gdprKey
    DataStoreManager.getDataStoreInstance(this).edit { preferences ->
        Timber.d("setPreference $key = $value")
        // Replaces any earlier value stored under this key.
        preferences[key] = value
    }
}
