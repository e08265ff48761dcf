/*
 * Stores the reference's current element under the user ID key in the DataStore, replacing any
 * earlier value.
 */
package sanity.podcast.freak

import android.content.Context
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import kotlin.jvm.internal.Ref

suspend fun setUserId(context: Context, value: Ref.ObjectRef<Any>) {
    val key = PreferenceDataManager.userIdKey
    val userId = value.element
    DataStoreManager.getDataStoreInstance(context)
        .edit {
            // The unchecked cast lets the element be assigned whatever its declared type.
            @Suppress("UNCHECKED_CAST")
            it[key as Preferences.Key<Any>] = userId
        }
}
