package sanity.podcast.freak

import android.content.Context
import androidx.datastore.preferences.core.edit

/**
 * Whatever the function name says, this writes only notifAskedInOnboardingKey.
 */
suspend fun Context.setBooleanPreference(value: Boolean) {
    DataStoreManager.getDataStoreInstance(this).edit {
        it[PreferenceDataManager.notifAskedInOnboardingKey] = value
    }
}
