/*
 * Shared constants for watch-phone sync: capability names, data paths, keys and format version,
 * plus helpers that turn an episode id into a fixed-length hex key.
 */
package sanity.podcast.freak.wear.shared

import java.security.MessageDigest

object WearSync {
    const val FORMAT_VERSION = 1

    const val CAPABILITY_WATCH = "podcastgo_watch"
    const val CAPABILITY_PHONE = "podcastgo_phone"

    const val PATH_LIBRARY = "/podcastgo/library"
    const val PATH_PROGRESS_PREFIX = "/podcastgo/progress/"
    const val PATH_EPISODE_FILE_PREFIX = "/podcastgo/episode-file/"
    const val PATH_TRANSFER_PREFIX = "/podcastgo/transfer/"

    const val KEY_TRANSFER = "transfer"

    const val MESSAGE_REQUEST_SYNC = "/podcastgo/request-sync"

    const val KEY_LIBRARY_ASSET = "library"
    const val KEY_PROGRESS = "progress"

    /**
     * Hashing keeps the segment hex-only, so the path has one segment after the prefix, whatever
     * characters the episode id holds.
     */
    fun progressPath(episodeId: String): String = PATH_PROGRESS_PREFIX + transferKey(episodeId)

    // First 32 hex characters of the SHA-256 digest of the episode id.
    fun transferKey(episodeId: String): String {
        val digest = MessageDigest.getInstance("SHA-256")
            .digest(episodeId.toByteArray(Charsets.UTF_8))
        // "%02x" gives each byte two lowercase hex digits, so 32 characters cover the first 16
        // digest bytes.
        val hex = digest.joinToString("") { "%02x".format(it) }
        return hex.take(32)
    }
}
