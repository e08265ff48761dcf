/*
 * Writes the flag under the allow-mobile key in the data store, replacing any earlier value, and
 * suspends until the edit completes.
 */
package sanity.podcast.freak

import android.content.Context
import androidx.datastore.preferences.core.edit

suspend fun SetAllowMobilePreference(context: Context, flag: Boolean) {
    val key = PreferenceDataManager.allowMobileKey
    DataStoreManager.getDataStoreInstance(context).edit { preferences ->
        preferences[key] = flag
    }
}
