/*
 * Turns library snapshots, playback progress and episode transfers into UTF-8 JSON bytes and back,
 * all through one shared Json configuration; each encode function has a matching decode function
 * for the same type.
 */
package sanity.podcast.freak.wear.shared

import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

object SyncCodec {
    private val json = Json {
        // Keys the receiving class does not declare are skipped instead of failing the decode.
        ignoreUnknownKeys = true
        // Default-valued fields such as formatVersion are still written, so the receiver always
        // gets them.
        encodeDefaults = true
    }

    fun encodeLibrary(snapshot: LibrarySnapshot): ByteArray = json.encodeToString(snapshot).encodeToByteArray()
    fun decodeLibrary(bytes: ByteArray): LibrarySnapshot = json.decodeFromString(bytes.decodeToString())

    fun encodeProgress(progress: PlaybackProgress): ByteArray = json.encodeToString(progress).encodeToByteArray()
    fun decodeProgress(bytes: ByteArray): PlaybackProgress = json.decodeFromString(bytes.decodeToString())

    fun encodeTransfer(transfer: EpisodeTransfer): ByteArray = json.encodeToString(transfer).encodeToByteArray()
    fun decodeTransfer(bytes: ByteArray): EpisodeTransfer = json.decodeFromString(bytes.decodeToString())
}
