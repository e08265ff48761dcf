package sanity.podcast.freak.wear

import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.Looper
import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.Tasks
import com.google.android.gms.wearable.PutDataMapRequest
import com.google.android.gms.wearable.Wearable
import com.socks.library.KLog
import kotlin.jvm.JvmStatic
import sanity.itunespodcastcollector.podcast.data.UserEpisodeData
import sanity.podcast.freak.CommonConstants
import sanity.podcast.freak.CommonOperations
import sanity.podcast.freak.UserDataManager
import sanity.podcast.freak.wear.shared.PlaybackProgress
import sanity.podcast.freak.wear.shared.SyncCodec
import sanity.podcast.freak.wear.shared.WearSync
import java.util.concurrent.TimeUnit

/**
 * Keeps listening progress in step between the phone and the watch through the Data Layer.
 *
 * Outbound: local progress updates are throttled and finish events are sent urgently.
 *
 * Inbound: progress from the watch is ignored when the phone's own state is newer.
 */
object WearProgressSync {

    /** Minimum interval between progress DataItem writes. */
    private const val THROTTLE_MILLIS = 60_000L

    private val mainHandler = Handler(Looper.getMainLooper())

    private var appContext: Context? = null
    private var lastSyncTime = 0L
    private var pendingProgress: PlaybackProgress? = null

    /** Cached id of this device's own node. */
    @Volatile
    private var localNodeId: String? = null

    /** Queues a progress update for the watch, if one is available. */
    @JvmStatic
    fun onPhoneProgress(
        context: Context,
        episodeId: String,
        positionMs: Int,
        durationMs: Long,
        finished: Boolean
    ) {
        if (!WearEpisodeTransfer.isWatchAvailable()) {
            return
        }
        val progress = PlaybackProgress(
            episodeId = episodeId,
            positionMs = positionMs.toLong(),
            durationMs = durationMs,
            finished = finished,
            updatedAt = System.currentTimeMillis()
        )
        // Posting to the main looper keeps the throttle state touched from one thread only.
        mainHandler.post {
            scheduleSend(context, progress, finished)
        }
    }

    private fun scheduleSend(context: Context, progress: PlaybackProgress, urgent: Boolean) {
        appContext = context.applicationContext
        val previous = pendingProgress
        if (previous != null && previous.episodeId != progress.episodeId) {
            sendProgress(previous)
        }
        pendingProgress = progress
        // Only the newest progress of an episode is kept, so a burst of updates inside one window
        // produces a single write.
        mainHandler.removeCallbacks(deferredSend)

        // Example: last write at 0 s and now 15 s gives dueIn 45 000 ms. The first call after
        // start has lastSyncTime 0, so it sends at once.
        val dueIn = lastSyncTime + THROTTLE_MILLIS - System.currentTimeMillis()
        if (urgent || dueIn <= 0) {
            sendProgress(progress)
        } else {
            mainHandler.postDelayed(deferredSend, dueIn)
        }
    }

    private val deferredSend = Runnable { sendPendingProgress() }

    private fun sendProgress(progress: PlaybackProgress) {
        val context = appContext ?: return
        // Cleared so a later deferred run does not resend what was just written.
        pendingProgress = null
        lastSyncTime = System.currentTimeMillis()

        val request = PutDataMapRequest.create(WearSync.progressPath(progress.episodeId))
        request.dataMap.putByteArray(
            "progress",
            SyncCodec.encodeProgress(progress)
        )
        val putRequest = request.asPutDataRequest()
        if (progress.finished) {
            // Only finish events are urgent. Plain progress may be delivered late by the Data
            // Layer.
            putRequest.setUrgent()
        }

        Wearable.getDataClient(context)
            .putDataItem(putRequest)
            .addOnFailureListener(OnFailureListener {
                CommonOperations.crashLog("WearProgressSync.send failed: $it")
            })
    }

    private fun sendPendingProgress() {
        pendingProgress?.let { sendProgress(it) }
    }

    /**
     * Called when a progress DataItem arrives. Applies the other device's state to the local
     * database unless this device's own state is newer.
     */
    fun applyFromWatch(context: Context, progress: PlaybackProgress) {
        val userDataManager = UserDataManager.getInstance(context)
        try {
            val episode = userDataManager.getEpisodeDataByID(progress.episodeId) ?: return

            // Prefers a positive progressUpdatedAt, then last-used time. With neither, 0 lets any
            // incoming state win.
            val localStateUpdatedAt = userDataManager.getUserEpisodeData(episode)
                ?.progressUpdatedAt?.takeIf { it > 0 }
                ?: episode.lastUsedDate?.time
                ?: 0L
            // Equal timestamps still apply the watch state.
            if (localStateUpdatedAt > progress.updatedAt) {
                KLog.d("WearProgressSync: phone state is newer, ignoring ${progress.episodeId}")
                return
            }

            if (progress.finished) {
                userDataManager.addEpisodeToPlaylist(
                    episode,
                    CommonConstants.COMPLETE_PLAYLIST
                )
                userDataManager.removeUserEpisodeData(episode)
            } else {
                // Unfinished progress takes a previously completed episode off the complete
                // playlist.
                if (userDataManager.isEpisodeOnPlaylist(
                        episode, CommonConstants.COMPLETE_PLAYLIST
                    )
                ) {
                    userDataManager.removeEpisodeFromPlaylist(
                        episode, CommonConstants.COMPLETE_PLAYLIST
                    )
                }
                userDataManager.setUserEpisodeData(
                    UserEpisodeData().apply {
                        this.episode = episode
                        time = progress.positionMs.toInt()
                        progressUpdatedAt = progress.updatedAt
                    }
                )
            }
        } finally {
            // Runs on every path, including the early return for an unknown episode.
            userDataManager.finishInstance()
        }
    }

    /**
     * True when [uri] was written by this device's own node.
     */
    fun isFromThisDevice(context: Context, uri: Uri): Boolean {
        var nodeId = localNodeId
        if (nodeId == null) {
            nodeId = runCatching {
                // Blocks up to 10 s, so call off the main thread. A failure leaves the id null,
                // and the next call retries.
                Tasks.await(Wearable.getNodeClient(context).localNode, 10, TimeUnit.SECONDS).id
            }.getOrNull()
            localNodeId = nodeId
        }
        // Data Layer item URIs carry the writing node's id as host.
        return nodeId != null && uri.host == nodeId
    }
}
