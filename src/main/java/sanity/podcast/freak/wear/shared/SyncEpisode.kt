/*
 * Holds one episode's metadata and playback progress as an immutable, serializable value.
 */
package sanity.podcast.freak.wear.shared

import kotlinx.serialization.Serializable

/**
 * When decoding, a missing defaulted property takes its default (null, 0, or false), so only the
 * first four properties must be present.
 */
@Serializable
data class SyncEpisode(
    val id: String,
    val podcastId: String,
    val title: String,
    val audioUrl: String,
    val imageUrl: String? = null,
    val publishedAt: Long = 0L,
    val durationMs: Long = 0L,
    val positionMs: Long = 0L,
    val finished: Boolean = false,
)
