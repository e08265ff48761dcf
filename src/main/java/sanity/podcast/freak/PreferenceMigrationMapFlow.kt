/*
 * Maps each upstream Preferences snapshot to one key's nullable value; every collect call
 * subscribes to upstream anew through a PreferenceMigrationMapCollector.
 */
package sanity.podcast.freak

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class PreferenceMigrationMapFlow<T>(
    private val upstream: Flow<Preferences>,
    private val key: Preferences.Key<T>,
) : Flow<T?> {
    override suspend fun collect(collector: FlowCollector<T?>) {
        upstream.collect(
            PreferenceMigrationMapCollector(
                collector,
                key,
            )
        )
    }
}
