/*
 * Saves an Int skip count for the premium dialog. Callers pass the full new count, since nothing
 * here adds to the stored one.
 */
package sanity.podcast.freak

import android.content.Context
import androidx.datastore.preferences.core.edit
import timber.log.Timber

/**
 * Stores [value] under [PreferenceDataManager.premiumDialogSkipCountKey].
 */
suspend fun Context.setPremiumDialogSkipCount(value: Int) {
    val key = PreferenceDataManager.premiumDialogSkipCountKey
    DataStoreManager.getDataStoreInstance(this).edit { preferences ->
        Timber.d("setPreference $key = $value")
        preferences[key] = value
    }
}
