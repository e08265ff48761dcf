/*
 * For each Preferences snapshot it receives, passes only the value under one key to the wrapped
 * collector, or null if that key is absent.
 */
package sanity.podcast.freak

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class PreferenceMigrationMapCollector<T>(
    private val collector: FlowCollector<T?>,
    private val key: Preferences.Key<T>,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        collector.emit(value[key])
    }
}
