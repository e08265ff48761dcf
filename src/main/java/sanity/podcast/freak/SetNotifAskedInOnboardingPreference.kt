/*
 * Writes the onboarding notification-asked flag into the shared settings DataStore in one edit,
 * suspending until the write is stored.
 */
package sanity.podcast.freak

import android.content.Context
import androidx.datastore.preferences.core.edit

/**
 * Stores [value] under [PreferenceDataManager.notifAskedInOnboardingKey].
 */
suspend fun Context.setNotifAskedInOnboarding(value: Boolean) {
    DataStoreManager.getDataStoreInstance(this).edit {
        it[PreferenceDataManager.notifAskedInOnboardingKey] = value
    }
}
