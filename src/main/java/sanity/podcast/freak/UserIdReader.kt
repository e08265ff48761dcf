/*
 * Returns the user id from DataStore, or on first read copies it from the private "com.user.data"
 * SharedPreferences file into DataStore and returns it.
 */
package sanity.podcast.freak

import android.content.Context
import androidx.datastore.preferences.core.edit
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import timber.log.Timber

internal object UserIdReader {
    suspend fun read(context: Context): String {
        val key = PreferenceDataManager.userIdKey
        val dataStore = DataStoreManager.getDataStoreInstance(context)

        dataStore.data.map { preferences -> preferences[key] }
            .first()
            ?.let { return it }

        // Not in the DataStore yet: copy the legacy SharedPreferences value over.
        val sharedPreferences = context.getSharedPreferences("com.user.data", Context.MODE_PRIVATE)
        // orEmpty() makes the result non-null, which the String return type requires; without a
        // legacy id an empty string is migrated.
        val current = sharedPreferences.getString("userId3", "").orEmpty()
        dataStore.edit { preferences -> preferences[key] = current }
        Timber.w("getPreferenceWithMigration $key = $current")
        return current
    }
}
