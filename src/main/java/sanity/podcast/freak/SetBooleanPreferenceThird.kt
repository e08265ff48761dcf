/*
 * Persists the premium flag through one suspending DataStore edit, logging the key and new value
 * before assigning it.
 */
package sanity.podcast.freak

import android.content.Context
import androidx.datastore.preferences.core.edit
import timber.log.Timber

/**
 * Stores [value] under [PreferenceDataManager.isPremiumKey].
 */
suspend fun Context.setIsPremium(value: Boolean) {
    val key = PreferenceDataManager.isPremiumKey
    // Suspends until the edit has been written.
    DataStoreManager.getDataStoreInstance(this).edit { preferences ->
        Timber.d("setPreference $key = $value")
        preferences[key] = value
    }
}
