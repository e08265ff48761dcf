package sanity.podcast.freak

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore
import kotlin.jvm.JvmStatic

/**
 * The app's one Preferences DataStore (file datastore/settings.preferences_pb). The delegate
 * keeps a single instance for the process, whichever context reads it.
 */
val Context.dataStore: DataStore<Preferences> by preferencesDataStore(name = "settings")

object DataStoreManager {
    @JvmStatic
    fun getDataStoreInstance(context: Context): DataStore<Preferences> = context.dataStore
}
