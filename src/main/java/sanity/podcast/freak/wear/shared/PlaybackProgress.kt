/*
 * Serializable playback state of one episode: position, duration, finished flag and update time.
 */
package sanity.podcast.freak.wear.shared

import kotlinx.serialization.Serializable

@Serializable
data class PlaybackProgress(
    val episodeId: String,
    val positionMs: Long,
    val durationMs: Long,
    val finished: Boolean,
    val updatedAt: Long,
)
