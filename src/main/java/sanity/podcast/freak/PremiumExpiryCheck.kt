/*
 * Reports whether the trial premium is still active by reading its expiry time in milliseconds
 * from the data store. On the first read, it copies that time over from the old shared
 * preferences.
 */
package sanity.podcast.freak

import android.content.Context
import androidx.datastore.preferences.core.edit
import java.util.Calendar
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import timber.log.Timber

suspend fun PremiumExpiryCheck(context: Context): Boolean {
    val key = PreferenceDataManager.trialPremiumExpireKey
    val dataStore = DataStoreManager.getDataStoreInstance(context)
    val stored = dataStore.data.map { preferences -> preferences[key] }.first()

    val flag: Long = if (stored != null) {
        stored
    } else {
        // Not in the data store yet: take the value from the old shared preferences and store it
        val oldSharedPreferences = context.getSharedPreferences("com.user.data", Context.MODE_PRIVATE)
        // A missing old entry gives 0, and storing it means later calls skip this branch. With 0,
        // the function returns false.
        val preferenceValue: Long = oldSharedPreferences.getLong("testPremiumExpire", 0L)
        dataStore.edit { preferences ->
            preferences[key] = preferenceValue
        }
        Timber.w("getPreferenceWithMigration $key = $preferenceValue")
        preferenceValue
    }

    val current = Calendar.getInstance()
    // The result is true only while the current time is before the expiry. For example, with an
    // expiry of 1000, a current time of 999 gives true and 1000 gives false.
    return current.timeInMillis < flag
}
