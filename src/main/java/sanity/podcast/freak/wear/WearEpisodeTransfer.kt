package sanity.podcast.freak.wear

import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.widget.Toast

import com.google.android.gms.tasks.Tasks
import com.google.android.gms.wearable.CapabilityClient
import com.google.android.gms.wearable.ChannelClient
import com.google.android.gms.wearable.PutDataMapRequest
import com.google.android.gms.wearable.Wearable

import java.io.File
import java.util.concurrent.TimeUnit

import sanity.itunespodcastcollector.podcast.data.Episode
import sanity.podcast.freak.CommonOperations
import sanity.podcast.freak.R
import sanity.podcast.freak.wear.shared.EpisodeTransfer
import sanity.podcast.freak.wear.shared.SyncCodec
import sanity.podcast.freak.wear.shared.WearSync

/**
 * Sends downloaded episodes to the paired Wear OS device.
 *
 * Two channels, each doing what it's good at:
 *  - the small metadata rides a DataItem at /podcastgo/transfer/<key>;
 *  - the audio file rides a ChannelClient stream to the same key.
 */
object WearEpisodeTransfer {

    @JvmStatic
    fun canSend(episode: Episode): Boolean {
        // A recorded download state alone is not enough: the file must also still exist on disk.
        return watchAvailable &&
            episode.downloadState == Episode.DOWNLOAD_STATE_DOWNLOADED &&
            episode.fileExist()
    }

    // Watch availability, cached so the UI can show or hide the send button
    // without a Play Services call. Refreshed asynchronously.
    @Volatile
    private var watchAvailable = false

    /**
     * Keeps the capability listener from being added again on each refresh.
     */
    private var listenerRegistered = false

    @JvmStatic
    fun isWatchAvailable(): Boolean = watchAvailable

    @JvmStatic
    fun refreshWatchAvailability(context: Context) {
        try {
            val client = Wearable.getCapabilityClient(context.applicationContext)
            // The one-off query sets the first value. The listener below keeps it current and
            // counts only nearby nodes.
            client.getCapability("podcastgo_watch", CapabilityClient.FILTER_REACHABLE)
                .addOnSuccessListener { watchAvailable = it.nodes.isNotEmpty() }
                .addOnFailureListener { watchAvailable = false }
            if (!listenerRegistered) {
                listenerRegistered = true
                client.addListener({ watchAvailable = it.nodes.any { node -> node.isNearby } },
                    "podcastgo_watch")
            }
        } catch (e: Exception) {
            // Play Services unavailable — no watch support.
            watchAvailable = false
        }
    }

    @JvmStatic
    fun send(context: Context, episode: Episode) {
        val appContext = context.applicationContext
        val file = episode.filePath?.let { File(it) }
        val podcast = episode.podcast
        // The audio URL becomes the sync audio URL below, so an episode without one cannot be sent.
        // Every failed check ends with the failure toast and no transfer.
        if (file == null || !file.exists() || podcast == null || episode.audioUrl == null) {
            showToastOnMainThread(appContext, R.string.send_to_watch_failed)
            return
        }
        // The transferred copy always carries a play time of 0.
        val transfer = EpisodeTransfer(
            episode = episode.toSync(
                podcastId = podcast.collectionId,
                audioUrl = episode.audioUrl!!,
                fallbackImage = podcast.artworkUrlBig,
                positionMs = 0L,
            ),
            podcastTitle = podcast.collectionName ?: "",
        )
        showToastOnMainThread(appContext, R.string.sending_to_watch)
        // Tasks.await throws on the main thread, so the blocking send runs on its own thread.
        Thread { sendInBackground(appContext, transfer, file) }.start()
    }

    private fun sendInBackground(context: Context, transfer: EpisodeTransfer, file: File) {
        try {
            sendBlocking(context, transfer, file)
        } catch (e: Exception) {
            // Any failure, including a timeout or no reachable watch, ends with the failure toast.
            CommonOperations.crashLog("WearEpisodeTransfer failed: $e")
            showToastOnMainThread(context, R.string.send_to_watch_failed)
        }
    }

    private fun sendBlocking(context: Context, transfer: EpisodeTransfer, file: File) {
        val capability = Tasks.await(
            Wearable.getCapabilityClient(context)
                .getCapability("podcastgo_watch", CapabilityClient.FILTER_REACHABLE),
            10, TimeUnit.SECONDS)
        // With several reachable watches, only the first one gets the file.
        val node = capability.nodes.firstOrNull()
            ?: throw IllegalStateException("No reachable watch")

        // The DataItem path and the channel path share this key, so the watch can pair the
        // metadata with its file.
        val transferKey = WearSync.transferKey(transfer.episode.id)

        // 1. Metadata first, as a replicated DataItem.
        val item = PutDataMapRequest.create("/podcastgo/transfer/$transferKey").apply {
            dataMap.putByteArray("transfer", SyncCodec.encodeTransfer(transfer))
        }.asPutDataRequest().setUrgent()
        // The metadata put is awaited before the channel opens, so a failed put means no file is
        // sent.
        Tasks.await(Wearable.getDataClient(context).putDataItem(item), 30, TimeUnit.SECONDS)

        // 2. Then the audio file over a channel to the same key.
        val channelClient = Wearable.getChannelClient(context)
        val channel = Tasks.await(
            channelClient.openChannel(node.id, "/podcastgo/episode-file/$transferKey"),
            30, TimeUnit.SECONDS)

        // Reports the outcome once the outgoing side of the channel is closed.
        val callback = object : ChannelClient.ChannelCallback() {
            override fun onOutputClosed(closedChannel: ChannelClient.Channel, closeReason: Int, appSpecificErrorCode: Int) {
                // Closures of other channels are ignored.
                if (closedChannel.path != channel.path) return
                // Unregistering first means a later close event cannot show a second toast.
                channelClient.unregisterChannelCallback(this)
                channelClient.close(channel)
                showToastOnMainThread(
                    context,
                    if (closeReason == ChannelClient.ChannelCallback.CLOSE_REASON_NORMAL) {
                        R.string.sent_to_watch
                    } else {
                        R.string.send_to_watch_failed
                    },
                )
            }
        }
        // Registered before sendFile so that an early close is not missed.
        try {
            Tasks.await(channelClient.registerChannelCallback(channel, callback))

            Tasks.await(channelClient.sendFile(channel, Uri.fromFile(file)))
        } catch (e: Exception) {
            channelClient.unregisterChannelCallback(callback)
            channelClient.close(channel)
            throw e
        }
    }

    /**
     * Toasts need the main looper, but callers run on background threads.
     */
    fun showToastOnMainThread(context: Context, messageId: Int) {
        Handler(Looper.getMainLooper()).post { Toast.makeText(context, messageId, Toast.LENGTH_SHORT).show() }
    }
}
