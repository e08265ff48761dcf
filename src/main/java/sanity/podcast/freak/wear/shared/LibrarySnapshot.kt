/*
 * Serializable picture of the podcast library at one moment, with formatVersion defaulting to 1.
 */
package sanity.podcast.freak.wear.shared

import kotlinx.serialization.Serializable

@Serializable
data class LibrarySnapshot(
    val generatedAt: Long,
    val podcasts: List<SyncPodcast>,
    val episodes: List<SyncEpisode>,
    val formatVersion: Int = 1,
)
