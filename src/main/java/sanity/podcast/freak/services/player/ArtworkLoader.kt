package sanity.podcast.freak.services.player

import android.content.Context
import android.graphics.Bitmap
import android.os.Handler
import android.util.LruCache
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.toBitmap
import com.squareup.picasso.Picasso
import java.io.ByteArrayOutputStream
import java.util.concurrent.ExecutorService
import sanity.itunespodcastcollector.podcast.data.Episode
import sanity.podcast.freak.R
import timber.log.Timber

/**
 * Downloads the cover of the playing episode off the main thread for the notification and the
 * session metadata. Covers are kept as JPEG bytes by URL, so the session's bitmap loader can
 * read them back (getArtworkDataCache). Results for an episode that is no longer current, or
 * that arrive after the service is destroyed, are dropped.
 */
class ArtworkLoader(
    private val context: Context,
    private val executor: ExecutorService,
    private val handler: Handler,
    private val currentEpisode: () -> Episode?,
    private val destroyed: () -> Boolean,
    private val onArtwork: (ByteArray?) -> Unit
) {
    // Bytes of the covers loaded so far, by image URL, up to 4 MB in all
    private val cache = object : LruCache<String, ByteArray>(4 * 1024 * 1024) {
        override fun sizeOf(key: String, value: ByteArray): Int = value.size
    }

    @Volatile
    var notificationCover: Bitmap? = null
        private set

    @Volatile
    var currentArtworkData: ByteArray? = null
        private set

    @Volatile
    var currentArtworkUrl: String? = null
        private set

    /** The bundled placeholder cover as JPEG bytes, for episodes without artwork. */
    val placeholderData: ByteArray by lazy {
        val drawable = ContextCompat.getDrawable(context, R.drawable.placeholder)!!
        toJpeg(drawable.toBitmap(
            drawable.intrinsicWidth.takeIf { it > 0 } ?: COVER_SIZE,
            drawable.intrinsicHeight.takeIf { it > 0 } ?: COVER_SIZE))
    }

    fun getArtworkDataCache(url: String?): ByteArray? = url?.let { cache.get(it) }

    /**
     * Loads the episode's cover; onArtwork gets its bytes on the handler's thread, or null when the
     * episode has no image or the download fails.
     */
    fun loadArtwork(episode: Episode?) {
        if (episode == null || destroyed()) return
        val url = episode.imageUrl
        if (url.isNullOrEmpty()) {
            handler.post { deliver(episode, null, null, null) }
            return
        }
        executor.execute {
            var bitmap: Bitmap? = null
            var data: ByteArray? = cache.get(url)
            try {
                bitmap = Picasso.get().load(url).tag(context)
                    .resize(COVER_SIZE, COVER_SIZE).centerInside().onlyScaleDown().get()
                if (data == null) {
                    data = toJpeg(bitmap)
                    cache.put(url, data)
                }
            } catch (e: Exception) {
                Timber.w(e, "Artwork load failed: %s", url)
            }
            val loaded = bitmap
            val bytes = data
            handler.post { deliver(episode, url, loaded, bytes) }
        }
    }

    private fun deliver(episode: Episode, url: String?, bitmap: Bitmap?, data: ByteArray?) {
        if (destroyed()) return
        // A newer episode may have started while this cover was loading
        val current = currentEpisode()
        if (current == null || current.id != episode.id) return
        if (data != null) {
            notificationCover = bitmap
            currentArtworkData = data
            currentArtworkUrl = url
        }
        onArtwork(data)
    }

    /** Forgets the current cover, before another episode is loaded. */
    fun reset() {
        notificationCover = null
        currentArtworkData = null
        currentArtworkUrl = null
    }

    fun destroy() {
        reset()
        cache.evictAll()
    }

    private fun toJpeg(bitmap: Bitmap): ByteArray {
        val out = ByteArrayOutputStream()
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out)
        return out.toByteArray()
    }

    private companion object {
        // Longest side of the covers kept, in pixels
        const val COVER_SIZE = 512
    }
}
