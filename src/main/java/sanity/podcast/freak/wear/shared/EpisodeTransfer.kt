package sanity.podcast.freak.wear.shared

import kotlinx.serialization.Serializable

/**
 * An episode sent to the watch together with the title of its podcast.
 */
@Serializable
data class EpisodeTransfer(
    val episode: SyncEpisode,
    val podcastTitle: String
)
