package sanity.podcast.freak.wear

import sanity.itunespodcastcollector.podcast.data.Episode
import sanity.podcast.freak.wear.shared.SyncEpisode

/**
 * A missing image falls back to fallbackImage, a missing publish date becomes 0 and a null title
 * becomes empty.
 */
fun Episode.toSync(
    podcastId: String,
    audioUrl: String,
    fallbackImage: String?,
    positionMs: Long,
    finished: Boolean = false
): SyncEpisode =
    SyncEpisode(
        id = id,
        podcastId = podcastId,
        title = title.orEmpty(),
        audioUrl = audioUrl,
        imageUrl = imageUrl ?: fallbackImage,
        publishedAt = orGeneratePublishedDate?.time ?: 0L,
        durationMs = durationTime,
        positionMs = positionMs,
        finished = finished
    )
