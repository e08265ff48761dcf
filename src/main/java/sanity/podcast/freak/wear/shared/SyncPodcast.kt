/*
 * Serializable podcast record; artworkUrl is optional and decodes as null when absent.
 */
package sanity.podcast.freak.wear.shared

import kotlinx.serialization.Serializable

@Serializable
data class SyncPodcast(
    val id: String,
    val feedUrl: String,
    val title: String,
    val author: String,
    val artworkUrl: String? = null
)
