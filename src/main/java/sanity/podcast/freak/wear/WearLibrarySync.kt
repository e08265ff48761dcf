/*
 * Builds a snapshot of subscribed podcasts and their episodes and publishes it to the watch as a
 * Data Layer asset. requestSync enqueues a delayed unique SyncWorker. The worker checks for a
 * watch node, builds the snapshot from UserDataManager and writes it to the library path. A failed
 * run is retried a limited number of times. Episode.toSync converts an Episode to the shared
 * SyncEpisode form and is also used when sending a single episode.
 */
package sanity.podcast.freak.wear

import android.content.Context

import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters

import com.google.android.gms.common.api.ApiException
import com.google.android.gms.tasks.Tasks
import com.google.android.gms.wearable.Asset
import com.google.android.gms.wearable.CapabilityClient
import com.google.android.gms.wearable.PutDataMapRequest
import com.google.android.gms.wearable.Wearable
import com.socks.library.KLog

import java.util.concurrent.ExecutionException
import java.util.concurrent.TimeUnit

import sanity.itunespodcastcollector.podcast.data.Episode
import sanity.itunespodcastcollector.podcast.data.Podcast
import sanity.podcast.freak.CommonConstants
import sanity.podcast.freak.CommonOperations
import sanity.podcast.freak.UserDataManager
import sanity.podcast.freak.wear.shared.LibrarySnapshot
import sanity.podcast.freak.wear.shared.SyncCodec
import sanity.podcast.freak.wear.shared.SyncEpisode
import sanity.podcast.freak.wear.shared.SyncPodcast

/**
 * Builds a [LibrarySnapshot] from Realm and pushes it to the watch through the Data
 * Layer.
 *
 * The snapshot holds up to 15 episodes per subscribed show, plus up to 20
 * unfinished episodes of subscribed shows.
 */
object WearLibrarySync {

    /**
     * Takes the first 15 episodes in the order getAllEpisodesForPodcast returns them.
     */
    private const val PER_PODCAST_EPISODE_LIMIT = 15
    private const val INITIAL_DELAY_SECONDS = 5

    /**
     * WorkManager runs doWork on a background thread, so the blocking Tasks.await calls below do
     * not stall the UI.
     */
    class SyncWorker(context: Context, params: WorkerParameters) : Worker(context, params) {
        override fun doWork(): Result {
            return try {
                // Having no watch counts as success rather than retry, so the work does not
                // repeat.
                if (!hasWatch(applicationContext)) {
                    KLog.d("WearLibrarySync: no watch nearby, skipping")
                    return Result.success()
                }
                val snapshot = buildSnapshot(applicationContext)
                val item = PutDataMapRequest.create("/podcastgo/library").apply {
                    dataMap.putAsset(
                        "library",
                        Asset.createFromBytes(SyncCodec.encodeLibrary(snapshot)),
                    )
                    // Vary the payload so even an unchanged library produces a
                    // new DataItem event.
                    dataMap.putLong("generatedAt", snapshot.generatedAt)
                }.asPutDataRequest().setUrgent()
                // Tasks.await throws on failure or after the 30 second timeout, and the catch
                // below handles either case.
                Tasks.await(Wearable.getDataClient(applicationContext).putDataItem(item), 30, TimeUnit.SECONDS)
                KLog.d("WearLibrarySync: sent ${snapshot.podcasts.size} podcasts, ${snapshot.episodes.size} episodes")
                Result.success()
            } catch (e: Exception) {
                CommonOperations.crashLog("WearLibrarySync failed: $e")
                // runAttemptCount starts at 0. Attempts 0, 1 and 2 request a retry, and a failure
                // on attempt 3 ends the work.
                if (runAttemptCount < 3) Result.retry() else Result.failure()
            }
        }
    }

    /**
     * Schedules a background sync to the watch.
     */
    @JvmStatic
    fun requestSync(context: Context) {
        // Any enqueue error is logged and swallowed, so callers such as the listener service never
        // see an exception.
        try {
            val work = OneTimeWorkRequest.Builder(SyncWorker::class.java)
                .setInitialDelay(INITIAL_DELAY_SECONDS.toLong(), TimeUnit.SECONDS)
                .build()
            // Brief delay plus REPLACE coalesces a burst of calls into one sync
            // carrying the latest state.
            WorkManager.getInstance(context.applicationContext)
                .enqueueUniqueWork("wear_library_sync", ExistingWorkPolicy.REPLACE, work)
        } catch (e: Exception) {
            CommonOperations.crashLog("WearLibrarySync.requestSync failed: $e")
        }
    }

    private fun buildSnapshot(context: Context): LibrarySnapshot {
        // This instance must be released. The finally block at the end does this even when
        // building fails.
        val realm = UserDataManager.getInstance(context)
        try {
            val podcasts = realm.getSubscribedPodcasts()
            val episodes = arrayListOf<SyncEpisode>()
            // Episode ids already added. An episode that is both among a show's first 15 and
            // unfinished appears once, with the data from the first pass.
            val seen = hashSetOf<String>()

            fun add(episode: Episode, podcast: Podcast) {
                // An episode without an audio URL is dropped before its id is recorded.
                val url = episode.audioUrl ?: return
                if (!seen.add(episode.id)) return
                episodes.add(
                    episode.toSync(
                        podcastId = podcast.collectionId,
                        audioUrl = url,
                        fallbackImage = podcast.artworkUrlBig,
                        positionMs = realm.getUserEpisodeDataTime(episode).toLong(),
                        finished = realm.isEpisodeOnPlaylist(episode, CommonConstants.COMPLETE_PLAYLIST),
                    ),
                )
            }

            // copyFromRealm returns detached copies, so the loop reads plain objects rather than
            // live Realm ones.
            podcasts.forEach { podcast ->
                realm.copyFromRealm(
                    realm.getAllEpisodesForPodcast(podcast.collectionId).take(PER_PODCAST_EPISODE_LIMIT),
                ).forEach { add(it, podcast) }
            }
            val byCollectionId = podcasts.associateBy { it.collectionId }
            // Unfinished episodes are kept only if their podcast is subscribed. A missing podcast
            // or an unknown collectionId finds no entry and skips the episode.
            realm.copyFromRealm(realm.getUnfinishedEpisodesData(20).take(20)).forEach { episode ->
                val podcast = byCollectionId[episode.podcast?.collectionId] ?: return@forEach
                add(episode, podcast)
            }

            return LibrarySnapshot(
                generatedAt = System.currentTimeMillis(),
                podcasts = podcasts.map {
                    // Missing text fields become empty strings. The artwork falls back to the
                    // small URL and can still be null.
                    SyncPodcast(
                        id = it.collectionId,
                        feedUrl = it.feedUrl ?: "",
                        title = it.collectionName ?: "",
                        author = it.artistName ?: "",
                        artworkUrl = it.artworkUrlBig ?: it.artworkUrlSmall,
                    )
                },
                episodes = episodes,
            )
        } finally {
            realm.finishInstance()
        }
    }

    /**
     * FILTER_ALL counts every node that advertises the capability, not only reachable ones, unlike
     * the reachable check used when sending a file.
     */
    private fun hasWatch(context: Context): Boolean {
        return try {
            Tasks.await(
                Wearable.getCapabilityClient(context)
                    .getCapability("podcastgo_watch", CapabilityClient.FILTER_ALL),
                10, TimeUnit.SECONDS).nodes.isNotEmpty()
        } catch (e: ExecutionException) {
            // An ApiException means the Wearable API is unavailable: no watch to sync with.
            if (e.cause !is ApiException) throw e
            // Only an ApiException cause means "no watch". Other execution errors, and timeouts,
            // propagate to doWork's catch and lead to a retry.
            false
        }
    }
}

/**
 * A null title becomes an empty string and a missing image falls back to the podcast's. An episode
 * with no date gets 0 for publishedAt. finished defaults to false when the caller passes nothing.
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
