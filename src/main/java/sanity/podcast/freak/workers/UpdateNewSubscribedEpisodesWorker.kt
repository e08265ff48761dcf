/*
 * Refreshes the stored episode lists of subscribed podcasts: each podcast's feed is fetched, feed
 * episodes are matched against the Realm-backed store, changed stored episodes are patched, and
 * the rest are saved as new, optionally posted to a backend, queued for download and announced in
 * a notification. Callers reach it through startActionUpdate, startActionUpdateList, the Flow
 * helper or WorkManager's doWork, and every path ends in updateSinglePodcast, which blocks on
 * updatePodcastInIo. List updates are split into chunks of four and run on a four-thread pool.
 * Each podcast update opens its own unique UserDataManager instance and releases it in a finally
 * block, and most callers also call finishInstance on the shared instance afterwards. The Remote
 * Config flag "post_episodes_to_db" decides whether the backend is contacted.
 */
package sanity.podcast.freak.workers

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.socks.library.KLog
import com.squareup.picasso.Picasso
import io.realm.Realm
import java.util.ArrayList
import java.util.Date
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import kotlin.random.Random
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.yield
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import sanity.itunespodcastcollector.podcast.MyUtils
import sanity.itunespodcastcollector.podcast.collector.EpisodeCollector
import sanity.itunespodcastcollector.podcast.data.Episode
import sanity.itunespodcastcollector.podcast.data.EpisodePlaylist
import sanity.itunespodcastcollector.podcast.data.Podcast
import sanity.podcast.freak.CommonOperations
import sanity.podcast.freak.FileOperations
import sanity.podcast.freak.PreferenceDataManager
import sanity.podcast.freak.R
import sanity.podcast.freak.UserDataManager
import sanity.podcast.freak.activities.MenuActivity
import sanity.podcast.freak.activities.PodcastDetailsActivity
import sanity.podcast.freak.my.server.RetrofitHandler
import sanity.podcast.freak.receivers.NotificationActionReceiver
import sanity.podcast.freak.services.DownloadEpisodeService

/**
 * WorkManager entry point; the input Data keys defined in the companion select single-podcast or
 * list mode.
 */
class UpdateNewSubscribedEpisodesWorker(context: Context, workerParams: WorkerParameters) :
    Worker(context, workerParams) {

    /**
     * Data can carry only strings and primitives, so podcasts arrive as IDs and are looked up
     * again in the local store. An unknown work type or missing IDs still count as success. Any
     * exception that escapes maps to Result.failure(), so WorkManager does not retry.
     */
    override fun doWork(): Result {
        // A missing boolean key reads as false, so a request built without a flag behaves as if it
        // were off.
        val workType = inputData.getString(KEY_WORK_TYPE)
        val showNotification = inputData.getBoolean(KEY_SHOW_NOTIFICATION, false)
        val downloadEpisodes = inputData.getBoolean(KEY_DOWNLOAD_EPISODES, false)
        val clearAndUpdateDB = inputData.getBoolean(KEY_CLEAR_AND_UPDATE_DB, false)

        try {
            if (workType == WORK_TYPE_SINGLE) {
                val podcastId = inputData.getString(KEY_PODCAST_ID)
                // An ID that no longer resolves to a stored podcast ends the work silently with
                // success.
                if (podcastId != null) {
                    val userDataManager = UserDataManager.getInstance(applicationContext)
                    val podcast = userDataManager.getPodcast(podcastId)
                    if (podcast != null) {
                        // The flag is read when the work runs, not when it was enqueued, so it
                        // reflects Remote Config at execution time.
                        val postEpisodes = shouldPostEpisodesToDb()
                        updateSinglePodcast(applicationContext, podcast, showNotification, downloadEpisodes, postEpisodes, clearAndUpdateDB)
                    }
                }
            } else if (workType == WORK_TYPE_LIST) {
                // IDs that no longer resolve are dropped. In this mode the posting flag is read
                // per podcast inside updatePodcastChunk rather than here.
                val podcastIds = inputData.getStringArray(KEY_PODCAST_ID_LIST)
                if (podcastIds != null && podcastIds.isNotEmpty()) {
                    val podcasts = ArrayList<Podcast>()
                    val userDataManager = UserDataManager.getInstance(applicationContext)
                    for (id in podcastIds) {
                        val p = userDataManager.getPodcast(id)
                        if (p != null) {
                            podcasts.add(p)
                        }
                    }
                    if (podcasts.isNotEmpty()) {
                        updatePodcastList(
                            applicationContext,
                            podcasts,
                            showNotification,
                            downloadEpisodes,
                            clearAndUpdateDB
                        )
                    }
                }
            }
            // Feed fetch failures are logged inside updatePodcastInIo and never reach the catch
            // below, so a run in which nothing was updated still reports success.
            return Result.success()
        } catch (e: Exception) {
            KLog.e(TAG, "Error during update", e)
            return Result.failure()
        }
    }

    /**
     * Firebase Remote Config returns false for a key it has no value for, so posting stays off
     * until the flag has been fetched and activated.
     */
    private fun shouldPostEpisodesToDb(): Boolean {
        return FirebaseRemoteConfig.getInstance().getBoolean("post_episodes_to_db")
    }

    /**
     * Emits a start message, runs the update and then emits a completion message.
     * updateSinglePodcast uses runBlocking, so the collecting thread is blocked for the whole
     * update. The notification is always requested and downloads are never started. A failure is
     * emitted as text and then rethrown to the collector. The finally block releases the shared
     * UserDataManager instance on success, failure and cancellation alike. This is an instance
     * member, so callers need a worker object.
     */
    fun startActionUpdateWithFlow(context: Context, podcast: Podcast): Flow<String> = flow {
        emit("Starting update for ${podcast.collectionName}")
        try {
            val postEpisodesToDb = FirebaseRemoteConfig.getInstance().getBoolean("post_episodes_to_db")
            updateSinglePodcast(
                context,
                podcast,
                showNotification = true,
                downloadEpisodes = false,
                postEpisodesToDb = postEpisodesToDb,
                clearAndUpdateDB = false
            )
            emit("Completed update for ${podcast.collectionName}")
        } catch (e: Exception) {
            emit("Failed update: ${e.message}")
            throw e
        } finally {
            UserDataManager.getInstance(context).finishInstance()
        }
    }

    companion object {
        /**
         * These values are the work type tag and the input Data keys; doWork must read exactly the
         * keys the enqueue helpers write.
         */
        private const val WORK_TYPE_SINGLE = "WORK_TYPE_SINGLE"
        private const val WORK_TYPE_LIST = "WORK_TYPE_LIST"

        private const val KEY_WORK_TYPE = "KEY_WORK_TYPE"
        private const val KEY_SHOW_NOTIFICATION = "KEY_SHOW_NOTIFICATION"
        private const val KEY_CLEAR_AND_UPDATE_DB = "KEY_CLEAR_AND_UPDATE_DB"
        private const val KEY_PODCAST_ID = "KEY_PODCAST_ID"
        private const val KEY_PODCAST_ID_LIST = "KEY_PODCAST_ID_LIST"
        private const val KEY_DOWNLOAD_EPISODES = "KEY_DOWNLOAD_EPISODES"

        /**
         * Both the per-episode notifications and the group summary use this channel.
         */
        const val CHANNEL_ID = "new_episodes_channel"
        const val NEWPODCAST_GROUP = "newpodcast"
        /**
         * The group summary is always posted under this fixed ID, so each new summary replaces the
         * previous one. The same ID is also handed to the download action receiver.
         */
        const val SUMMARY_ID = 123456

        /**
         * On API 26 and higher the update runs synchronously on the calling thread, which
         * runBlocking holds until the update finishes, and exceptions from it propagate to the
         * caller. Below API 26 the update is enqueued as unique work instead, and any enqueue
         * failure is only logged.
         */
        @JvmStatic
        fun startActionUpdate(
            context: Context,
            podcast: Podcast,
            showNotification: Boolean,
            downloadEpisodes: Boolean,
            clearAndUpdateDB: Boolean
        ) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val postEpisodesToDb = FirebaseRemoteConfig.getInstance().getBoolean("post_episodes_to_db")
                updateSinglePodcast(
                    context,
                    podcast,
                    showNotification,
                    downloadEpisodes,
                    postEpisodesToDb,
                    clearAndUpdateDB
                )
                UserDataManager.getInstance(context).finishInstance()
            } else {
                try {
                    // Only the collection ID travels with the request; the worker reloads the
                    // podcast from the store when it runs.
                    val data = Data.Builder()
                        .putString(KEY_WORK_TYPE, WORK_TYPE_SINGLE)
                        .putString(KEY_PODCAST_ID, podcast.collectionId)
                        .putBoolean(KEY_SHOW_NOTIFICATION, showNotification)
                        .putBoolean(KEY_DOWNLOAD_EPISODES, downloadEpisodes)
                        .putBoolean(KEY_CLEAR_AND_UPDATE_DB, clearAndUpdateDB)
                        .build()

                    // The work is held back until a network connection is available.
                    val constraints = Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.CONNECTED)
                        .build()

                    val workRequest = OneTimeWorkRequest.Builder(UpdateNewSubscribedEpisodesWorker::class.java)
                        .setConstraints(constraints)
                        .setInputData(data)
                        .addTag("update_single_podcast")
                        .build()

                    // The unique name is keyed by collectionId with REPLACE, so a newer request
                    // for the same podcast cancels a pending or running one.
                    WorkManager.getInstance(context).enqueueUniqueWork(
                        "update_single_podcast_${podcast.collectionId}",
                        ExistingWorkPolicy.REPLACE,
                        workRequest
                    )
                } catch (e: Exception) {
                    KLog.e(TAG, "Error enqueueing update work", e)
                }
            }
        }

        /**
         * Works in three modes: enqueue WorkManager work (inNewService), run on a helper thread
         * with a bounded wait (inNewThread), or run inline. A null or empty list returns
         * immediately.
         */
        @JvmStatic
        fun startActionUpdateList(
            context: Context,
            podcasts: List<Podcast>?,
            showNotification: Boolean,
            downloadEpisodes: Boolean,
            inNewService: Boolean,
            inNewThread: Boolean,
            clearAndUpdateDB: Boolean
        ) {
            if (podcasts == null || podcasts.isEmpty()) return

            // updatePodcastList shuffles its argument in place; working on this copy keeps the
            // caller's list order unchanged.
            val podcastList = ArrayList(podcasts)

            if (inNewService) {
                try {
                    // Only IDs go into Data. WorkManager rejects Data above its size limit when
                    // build() is called, and that exception, like an enqueue failure, is logged by
                    // the catch below and the update is skipped.
                    val podcastIds = podcastList.map { it.collectionId }.toTypedArray()

                    val data = Data.Builder()
                        .putString(KEY_WORK_TYPE, WORK_TYPE_LIST)
                        .putStringArray(KEY_PODCAST_ID_LIST, podcastIds)
                        .putBoolean(KEY_SHOW_NOTIFICATION, showNotification)
                        .putBoolean(KEY_DOWNLOAD_EPISODES, downloadEpisodes)
                        .putBoolean(KEY_CLEAR_AND_UPDATE_DB, clearAndUpdateDB)
                        .build()

                    val constraints = Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.CONNECTED)
                        .build()

                    val workRequest = OneTimeWorkRequest.Builder(UpdateNewSubscribedEpisodesWorker::class.java)
                        .setConstraints(constraints)
                        .setInputData(data)
                        .addTag("update_podcast_list")
                        .build()

                    // The name includes the current milliseconds, so separate calls get distinct
                    // names, REPLACE almost never applies, and several list updates can run at the
                    // same time.
                    WorkManager.getInstance(context).enqueueUniqueWork(
                        "update_podcast_list_${System.currentTimeMillis()}",
                        ExistingWorkPolicy.REPLACE,
                        workRequest
                    )
                } catch (e: Exception) {
                    KLog.e(TAG, "Error enqueueing list update work", e)
                }
            } else {
                // The helper thread runs at minimum priority and the caller waits at most 15
                // seconds for it. If the update takes longer, this method returns while the thread
                // keeps working. An interrupted wait is printed and the method returns.
                if (inNewThread) {
                    val updateThread = Thread {
                        updatePodcastListInThread(
                            context,
                            podcastList,
                            showNotification,
                            downloadEpisodes,
                            clearAndUpdateDB
                        )
                    }
                    updateThread.priority = Thread.MIN_PRIORITY
                    updateThread.start()
                    try {
                        updateThread.join(15000)
                    } catch (e: InterruptedException) {
                        e.printStackTrace()
                    }
                } else {
                    // Runs on the caller's thread, which is then held for the pool work plus up to
                    // 30 seconds of termination wait.
                    updatePodcastList(
                        context,
                        podcastList,
                        showNotification,
                        downloadEpisodes,
                        clearAndUpdateDB
                    )
                }
            }
        }

        private fun updatePodcastListInThread(
            context: Context,
            podcastList: ArrayList<Podcast>,
            showNotification: Boolean,
            downloadEpisodes: Boolean,
            clearAndUpdateDB: Boolean
        ) {
            updatePodcastList(
                context,
                podcastList,
                showNotification,
                downloadEpisodes,
                clearAndUpdateDB
            )
        }

        /**
         * Bridge for callers that cannot suspend: runBlocking holds the current thread until
         * updatePodcastInIo completes and rethrows whatever it throws. If that thread is
         * interrupted, runBlocking throws InterruptedException, which updatePodcastChunk handles.
         */
        fun updateSinglePodcast(
            context: Context,
            podcast: Podcast,
            showNotification: Boolean,
            downloadEpisodes: Boolean,
            postEpisodesToDb: Boolean,
            clearAndUpdateDB: Boolean
        ) {
            runBlocking {
                updatePodcastInIo(
                    context,
                    podcast,
                    showNotification,
                    downloadEpisodes,
                    postEpisodesToDb,
                    clearAndUpdateDB
                )
            }
        }

        /**
         * Fans podcasts out to a fixed pool. chunked(4) yields groups of at most four, and each
         * group becomes one task processed sequentially. Example: 10 podcasts give chunks of 4, 4
         * and 2, so three tasks run concurrently on the four threads. After a 30-second wait the
         * remaining tasks are interrupted. The post-update steps run either way, so they may run
         * before every podcast is done.
         */
        private fun updatePodcastList(
            context: Context,
            podcasts: ArrayList<Podcast>, showNotification: Boolean, downloadEpisodes: Boolean,
            clearAndUpdateDB: Boolean
        ) {
            // The Remote Config instance is passed down so the posting flag can be read per
            // podcast.
            val remoteConfig = FirebaseRemoteConfig.getInstance()

            // This check runs again here because the method is also called directly from doWork.
            if (podcasts.isEmpty()) return

            val numberOfThreads = 4
            val executorService = Executors.newFixedThreadPool(numberOfThreads)

            // Shuffling changes which podcasts are still pending when the 30-second limit hits, so
            // the same ones are not cut off on every run.
            podcasts.shuffle()

            // Split podcasts into portions of numberOfThreads items
            val podcastPortions = podcasts.chunked(numberOfThreads)
            CommonOperations.crashLog("update podcasts.size = ${podcasts.size}")
            CommonOperations.crashLog("update parts.size = ${podcastPortions.size}")
            for (portion in podcastPortions) {

                executorService.submit {
                    updatePodcastChunk(portion, context, showNotification, downloadEpisodes, remoteConfig, clearAndUpdateDB)
                }


                try {
                    // Each submission is followed by a 50 ms pause, which staggers task starts;
                    // with 25 chunks the loop alone takes about 1.25 seconds.
                    Thread.sleep(50)
                } catch (e: InterruptedException) {
                    e.printStackTrace()
                }
            }

            executorService.shutdown()
            try {
                // Wait for completion with timeout
                if (!executorService.awaitTermination(30, TimeUnit.SECONDS)) {
                    // shutdownNow interrupts the running tasks; updatePodcastChunk reacts by
                    // stopping the rest of its chunk.
                    executorService.shutdownNow()
                }
            } catch (e: InterruptedException) {
                executorService.shutdownNow()
                // The interrupt flag is restored because catching InterruptedException clears it.
                Thread.currentThread().interrupt()
            }

            // Post-update operations
            UserDataManager.handleBigRealmFile(context)
            KLog.d("updating finished")

            // setPackage limits delivery to this app's own receivers. The broadcast is sent even
            // when some podcasts failed or were cut off by the timeout.
            val finishIntent = Intent().apply {
                setPackage(context.packageName)
                action = "podcastgo.SUB_UPDATE_ACTION"
            }
            context.sendBroadcast(finishIntent)

            MyUtils.appendLog(
                "file number on phone handleActionUpdateList = ${
                    FileOperations.getAllFilesOnStorage(context).size
                }"
            )
        }

        /**
         * Processes one chunk sequentially on a pool thread. The posting flag is re-read for every
         * podcast. An ordinary exception is logged and the loop moves on to the next podcast,
         * while an interrupt restores the flag and abandons the rest of the chunk. finishInstance
         * runs after each podcast, except the one that was interrupted.
         */
        private fun updatePodcastChunk(
            podcasts: List<Podcast>, context: Context,
            showNotification: Boolean, downloadEpisodes: Boolean,
            remoteConfig: FirebaseRemoteConfig, clearAndUpdateDB: Boolean
        ) {
            for (podcast in podcasts) {
                val postEpisodesToDb = remoteConfig.getBoolean("post_episodes_to_db")

                try {
                    updateSinglePodcast(
                        context,
                        podcast,
                        showNotification,
                        downloadEpisodes,
                        postEpisodesToDb,
                        clearAndUpdateDB
                    )
                } catch (e: InterruptedException) {
                    Thread.currentThread().interrupt()
                    return
                } catch (e: Exception) {
                    KLog.e(TAG, "Error updating ${podcast.collectionName}", e)
                }
                UserDataManager.getInstance(context).finishInstance()
            }
        }

        /**
         * Core reconciliation, run on Dispatchers.IO. It first ensures the podcast has a
         * last-episode ID, then fetches the feed with a time limit. Each feed episode that matches
         * a stored one is patched and dropped; the episodes left over are stored as new and then
         * posted, downloaded and notified according to the flags. Finally the podcast record
         * itself is saved.
         */
        suspend fun updatePodcastInIo(
            context: Context,
            podcast: Podcast,
            showNotification: Boolean,
            downloadEpisodes: Boolean,
            postEpisodesToDb: Boolean,
            clearAndUpdateDB: Boolean
        ): Unit = withContext(Dispatchers.IO) {
            KLog.i("updating - $podcast")

            // A podcast without a last-episode ID gets one from autosetLastEpisodeId(0). If it is
            // still empty, the whole update is skipped and the podcast record is not saved.
            if (podcast.lastEpisodeId.isNullOrEmpty()) {
                podcast.autosetLastEpisodeId(0)
                if (podcast.lastEpisodeId.isEmpty()) return@withContext
            }

            val episodes = try {
                // The fetch has a 30-second limit, and episodes without an audio URL are dropped.
                // Timeouts and other errors are logged and end the update early without touching
                // the podcast record.
                withTimeout(30_000) {
                    EpisodeCollector().getEpisodesFromUrl(podcast.feedUrl, podcast)
                        ?.filter { it.audioUrl != null }
                }
            } catch (e: TimeoutCancellationException) {
                KLog.e(TAG, "Timeout getting episodes for ${podcast.collectionName}", e)
                return@withContext
            } catch (e: Exception) {
                KLog.e(TAG, "Error getting episodes for ${podcast.collectionName}", e)
                return@withContext
            }

            // A null or empty result also leaves trackCount and the stored podcast unchanged.
            if (episodes.isNullOrEmpty()) {
                KLog.w(TAG, "No episodes found for ${podcast.collectionName}")
                return@withContext
            }

            // trackCount becomes the number of episodes in the feed that have an audio URL.
            podcast.trackCount = episodes.size.toLong()

            // The backend handler exists only when posting is enabled, and every later backend
            // call checks both the flag and the handler.
            val retrofitHandler = if (postEpisodesToDb) RetrofitHandler(context) else null
            // This instance belongs to this call alone and is released by finishUniqueRealm in the
            // finally block.
            var userDataManager = UserDataManager.getUniqueInstance(context)
            try {
            // The list starts with every feed episode. The loop removes each one that matches a
            // stored episode, so whatever remains afterwards is new.
            var newEpisodeList = episodes.toMutableList()
            var count = 0

            val iterator = newEpisodeList.iterator()
            while (iterator.hasNext()) {
                val episode = iterator.next()
                // Yields before the 1st, 11th, 21st, … episode (count 0, 10, 20). This lets other
                // IO coroutines run and honours cancellation, but the coroutine may resume on
                // another thread, which is why the Realm validity check follows.
                if (count % 10 == 0) {
                    yield()
                }

                count++
                if (!userDataManager.isRealmValidForCurrentThread) {

                    userDataManager = UserDataManager.getUniqueInstance(context)
                }

                // Such episodes are removed so they are neither matched nor stored as new.
                if (episode.audioUrl == null) {
                    iterator.remove()
                    continue
                }

                val episodeFromDB = try {
                    // A lookup error is treated as no match, so the episode falls through and is
                    // stored as new.
                    userDataManager.getEpisodeDataByIDOrAny(episode, false)
                } catch (e: Exception) {
                    e.printStackTrace()
                    KLog.e(TAG, "Error getting episode from DB", e)
                    null
                }

                // Only a match that has a stored audio URL counts as existing; a match without one
                // leaves the feed episode in the new list.
                if (episodeFromDB != null && episodeFromDB.audioUrl != null) {

                    episode.isNew = true

                    try {
                        // Minimal transaction - only update if there are actual changes
                        val dataToCopy = mutableMapOf<String, Any?>()
                        var needsUpdate = false

                        // A guid difference is queued for the local write and also sent to the
                        // backend right away.
                        if (episode.guid != episodeFromDB.guid) {
                            dataToCopy["guid"] = episode.guid
                            if (postEpisodesToDb && retrofitHandler != null) {
                                retrofitHandler.editEpisodeDetailed(episode)
                            }
                            needsUpdate = true
                        }

                        // A differing audio URL is always stored locally, but the backend is told
                        // only if the URLs still differ after removeUrlParameters. If the guid
                        // also changed, editEpisodeDetailed can run twice for the same episode.
                        if (episodeFromDB.audioUrl != episode.audioUrl) {
                            dataToCopy["audioUrl"] = episode.audioUrl
                            val dbUrl = CommonOperations.removeUrlParameters(episodeFromDB.audioUrl)
                            val episodeUrl = CommonOperations.removeUrlParameters(episode.audioUrl)
                            if (dbUrl != episodeUrl) {
                                if (postEpisodesToDb && retrofitHandler != null)
                                    retrofitHandler.editEpisodeDetailed(episode)
                            }
                            needsUpdate = true
                        }

                        // Perform single transaction if needed
                        if (needsUpdate) {
                            // Both queued fields are written in one transaction, and only when at
                            // least one of them differs.
                            userDataManager.realm.executeTransaction { r ->
                                copyChangedFields(dataToCopy, episodeFromDB, r)
                            }
                        }
                        // This runs whether or not guid or audioUrl changed. With clearAndUpdateDB
                        // set, it may write one more field in a separate transaction.
                        reportEpisodeChanges(
                            clearAndUpdateDB,
                            episodeFromDB,
                            context,
                            episode,
                            userDataManager,
                            retrofitHandler,
                            postEpisodesToDb
                        )

                    } catch (e: Exception) {
                        // On any failure in the steps above, only the summary is copied, in a new
                        // transaction. If that also fails, the error is logged and the episode is
                        // given up on.
                        KLog.e(TAG, "Error updating episode ${episode.title}", e)
                        try {
                            userDataManager.realm.executeTransaction { r ->
                                copySummary(episodeFromDB, episode, r)
                            }
                        } catch (fallbackError: Exception) {
                            KLog.e(TAG, "Fallback update also failed", fallbackError)
                        }
                    }

                    // The matched episode leaves the new list even when updating it failed, so it
                    // is never stored twice.
                    iterator.remove()
                }
            }

            // Whatever is left matched nothing in the store and is treated as new.
            if (newEpisodeList.isNotEmpty()) {
                podcast.lastUsedDate = Date()
                for (episode in newEpisodeList) {
                    // The getter is read only for its effect on the episode; its return value is
                    // discarded.
                    episode.orGeneratePublishedDate
                    episode.isNew = true
                }
                userDataManager.addNewSubscribedEpisodes(newEpisodeList)

                if (postEpisodesToDb && retrofitHandler != null) {

                    retrofitHandler.postEpisodeList(newEpisodeList)
                }

                // Only episodes with daysDif below 30 are queued. An explicit download request
                // uses the mobile-data preference; auto-download uses the safe-downloading
                // preference. Example: on an auto-download podcast, 3 new episodes with one 45
                // days old start 2 downloads.
                if (downloadEpisodes || podcast.isAutoDownload) {
                    newEpisodeList.filter { it.daysDif < 30 }.forEach { ep ->
                        DownloadEpisodeService.startActionDownloadEpisode(
                            context, ep,
                            if (downloadEpisodes) PreferenceDataManager.isAllowMobileDataUpdates(context)
                            else PreferenceDataManager.isSafeDownloading(context)
                        )
                    }
                }

                // A notification needs both the caller's flag and the user's preference.
                if (showNotification && PreferenceDataManager.isCheckSubscribed(context)) {
                    notifyNewEpisodes(context, newEpisodeList)
                }
            }
            // Saves trackCount, and lastUsedDate when it changed, even if no new episodes were
            // found. The early returns above skip this save.
            userDataManager.updatePodcast(context, podcast)
            KLog.i("updating finished - $podcast")
            } finally {
            // Runs on every path after the instance was opened, including exceptions.
            userDataManager.finishUniqueRealm()
            }
        }


        /**
         * Applies the first detected field change of the episode, if any.
         */
        private fun reportEpisodeChanges(
            clearAndUpdateDB: Boolean,
            episodeFromDB: Episode?,
            context: Context,
            episode: Episode,
            userDataManager: UserDataManager,
            retrofitHandler: RetrofitHandler?,
            postEpisodesToDb: Boolean
        ) {
            // Only with clearAndUpdateDB set, and only when the stored object is still valid,
            // meaning not deleted and its Realm still open.
            if (clearAndUpdateDB && episodeFromDB?.isValid == true) {
                val firebaseAnalytics = FirebaseAnalytics.getInstance(context)

                // The branches are checked in order, so only the first differing field is applied
                // per run. Example: if the image and the title both changed, only imageUrl is
                // written now, and the title is written on a later update if it still differs.
                when {
                    // Summary change has highest priority
                    episodeFromDB.summary != episode.summary ->
                        applyEpisodeFieldChange(userDataManager, episodeFromDB, "summary", episode.summary, firebaseAnalytics, "summary", retrofitHandler, episode, postEpisodesToDb)
                    
                    // Published date change
                    episodeFromDB.orGeneratePublishedDate != episode.orGeneratePublishedDate ->
                        applyEpisodeFieldChange(userDataManager, episodeFromDB, "publishedDate", episode.orGeneratePublishedDate, firebaseAnalytics, "date", retrofitHandler, episode, postEpisodesToDb)

                    // Image URL change
                    episodeFromDB.imageUrl != episode.imageUrl ->
                        applyEpisodeFieldChange(userDataManager, episodeFromDB, "imageUrl", episode.imageUrl, firebaseAnalytics, "image", retrofitHandler, episode, postEpisodesToDb)

                    // Episode title change
                    episodeFromDB.title != episode.title ->
                        applyEpisodeFieldChange(userDataManager, episodeFromDB, "title", episode.title, firebaseAnalytics, "title", retrofitHandler, episode, postEpisodesToDb)
                }
            }
        }

        /**
         * Applies a specific change to an episode, logs it to analytics, and optionally updates the backend.
         */
        private fun applyEpisodeFieldChange(
            userDataManager: UserDataManager,
            episodeFromDB: Episode,
            fieldName: String,
            value: Any?,
            firebaseAnalytics: FirebaseAnalytics,
            analyticsEventName: String,
            retrofitHandler: RetrofitHandler?,
            episode: Episode,
            postEpisodesToDb: Boolean
        ) {
            if (fieldName == null) return
            try {
                // The analytics event is logged before the write, so it is recorded even when the
                // transaction fails.
                val bundle = Bundle().apply {
                    putString("change", analyticsEventName)
                }
                firebaseAnalytics.logEvent("episode_data_change", bundle)

                // setEpisodeField casts the value to the field's type; a null value fails the
                // cast, and the exception is logged by the catch below.
                userDataManager.realm.executeTransaction { r ->
                    setEpisodeField(fieldName, episodeFromDB, value, r)
                }

                // Summary and image changes are sent to the backend only in one of ten cases
                if (postEpisodesToDb &&
                    (fieldName != "summary" && fieldName != "imageUrl" || Random.nextInt(10) == 1)
                ) {
                    // With a null handler, nothing is sent.
                    retrofitHandler?.editEpisodeDetailed(episode)
                }
            } catch (e: Exception) {
                KLog.e(TAG, "Error updating field $fieldName", e)
            }
        }

        /**
         * Sets a specific field on an Episode object.
         */
        private fun setEpisodeField(fieldName: String, episodeFromDB: Episode, value: Any?, r: Realm) {
            // Must run inside a write transaction on the episode's Realm. Unknown field names are
            // ignored.
            when (fieldName) {
                "summary" -> episodeFromDB.summary = value as String
                "publishedDate" -> episodeFromDB.setPublishedDate(value as Date)
                "imageUrl" -> episodeFromDB.imageUrl = value as String
                "title" -> episodeFromDB.title = value as String
            }
        }

        /**
         * Copies modified fields from the updated episode to the existing one in Realm.
         */
        private fun copyChangedFields(
            dataToCopy: Map<String, Any?>,
            episodeFromDB: Episode,
            r: Realm
        ) {
            // Only the keys "guid" and "audioUrl" are applied; any other key is ignored. A null
            // value fails the cast, and Realm's executeTransaction then cancels the write and
            // rethrows, which sends the caller into its summary-only fallback.
            dataToCopy.forEach { (key, value) ->
                when (key) {
                    "guid" -> episodeFromDB.guid = value as String
                    "audioUrl" -> episodeFromDB.audioUrl = value as String
                }
            }
        }

        /**
         * Copies the new summary to the existing episode in Realm.
         */
        private fun copySummary(
            episodeFromDB: Episode,
            episode: Episode,
            r: Realm
        ) {
            // Must run inside a write transaction, because episodeFromDB is a managed Realm
            // object.
            episodeFromDB.summary = episode.summary
        }

        /**
         * NotificationChannel exists only from API 26 on, so the caller checks the SDK level
         * first. If the channel already exists, the method returns at once; Android keeps the
         * importance of an existing channel, so changing these settings here does not affect
         * installs that already have it.
         */
        private fun ensureNotificationChannel(context: Context) {
            val notificationManager =
                context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            if (notificationManager.getNotificationChannel(CHANNEL_ID) != null) return

            val channelName = context.getString(R.string.new_episodes_noti)
            val channelDescription = context.getString(R.string.new_episodes_noti)
            val channel = NotificationChannel(
                CHANNEL_ID,
                channelName,
                NotificationManager.IMPORTANCE_HIGH
            ).apply {
                description = channelDescription
                setShowBadge(true)
                enableLights(true)
                lightColor = Color.YELLOW
                lockscreenVisibility = Notification.VISIBILITY_PUBLIC
            }
            notificationManager.createNotificationChannel(channel)
        }

        /**
         * Title and text come from the first episode's podcast, so every episode in the list is
         * assumed to belong to the same podcast, which is true of the list built in
         * updatePodcastInIo. One episode shows its own title; several show plural counts.
         */
        private fun notifyNewEpisodes(context: Context, episodes: List<Episode>) {
            if (episodes.isEmpty()) return
            val podcast = episodes[0].podcast
            val multipleItems = episodes.size > 1
            val episodesCount = episodes.size

            val notificationTitle = if (multipleItems) {
                context.resources.getQuantityString(
                    R.plurals.notification_new_episodes_count,
                    episodesCount,
                    episodesCount
                )
            } else context.getString(R.string.notification_new_episode_of, podcast.collectionName)

            val notificationText = if (multipleItems) {
                context.resources.getQuantityString(
                    R.plurals.notification_podcast_new_episodes,
                    episodesCount,
                    podcast.collectionName,
                    episodesCount
                )
            } else episodes[0].title

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                ensureNotificationChannel(context)
            }

            // If intId throws NumberFormatException, the ID stays 115. The ID keys the
            // notification and both PendingIntent request codes, so episodes with different IDs
            // get separate notifications.
            var id = 115
            try {
                id = episodes[0].intId
            } catch (ex: NumberFormatException) {
                // keep the default notification id
            }
            // The bitmap is loaded only when resolveBitmap reads it, which happens right away
            // while the builder is set up, so the image fetch runs on this thread.
            val artworkLazy = loadArtworkBitmap(context,podcast)

            val builder = NotificationCompat.Builder(context, CHANNEL_ID).apply {
                setSmallIcon(R.drawable.notification)
                setLargeIcon(resolveBitmap(artworkLazy))
                setGroup(NEWPODCAST_GROUP)
                setAutoCancel(true)
                setColor(CommonOperations.getColorAccent(context))
                setContentTitle(notificationTitle)
                setLights(Color.YELLOW, 200, 200)
                setStyle(NotificationCompat.BigTextStyle().bigText(notificationText))
                setContentText(notificationText)
            }

            //download action
            if (!podcast.isAutoDownload && episodes.size < 3) {
                val intentDownload = Intent(context, NotificationActionReceiver::class.java)
                intentDownload.action = NotificationActionReceiver.ACTION_DOWNLOAD
                intentDownload.putExtra(
                    NotificationActionReceiver.EXTRA_NOTIFICATION_ID,
                    id
                )
                intentDownload.putExtra(
                    NotificationActionReceiver.EXTRA_SUMMARY_ID,
                    SUMMARY_ID
                )
                val episodePlaylist = EpisodePlaylist(episodes)
                intentDownload.putExtra("podcastgo.EPISODES_EXTRA", episodePlaylist)
                // FLAG_UPDATE_CURRENT with the same request code overwrites the extras of an
                // earlier pending intent that used this ID.
                val pendingDownloadIntent = PendingIntent.getBroadcast(
                    context,
                    id,
                    intentDownload,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                )
                if (pendingDownloadIntent != null) {
                    builder.addAction(
                        0,
                        context.getString(R.string.download),
                        pendingDownloadIntent
                    )
                }
            }

            val intentDetails = Intent(context, PodcastDetailsActivity::class.java)
            intentDetails.action = "OPEN_PODCAST_ACTION"
            intentDetails.putExtra("podcastgo.PODCAST_DATA_EXTRA", podcast)
            val intentToStartMe = Intent(context, MenuActivity::class.java)
            intentToStartMe.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
            // getActivities builds a back stack with MenuActivity under PodcastDetailsActivity, so
            // pressing back from the details screen returns to the menu.
            val pendingIntent = PendingIntent.getActivities(
                context,
                id,
                arrayOf(intentToStartMe, intentDetails),
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            )

            builder.setContentIntent(pendingIntent)
            val notificationManagerCompat = NotificationManagerCompat.from(context)
            // The summary is posted before each child notification; with its fixed ID it is
            // updated in place rather than duplicated.
            postGroupSummary(context, notificationManagerCompat)
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) {
                notificationManagerCompat.notify(id, builder.build())
            }
        }

        /**
         * The summary is posted at low priority with GROUP_ALERT_CHILDREN, so it makes no alert of
         * its own and only the child notifications alert. Tapping it opens MenuActivity.
         */
        private fun postGroupSummary(
            context: Context,
            notificationManagerCompat: NotificationManagerCompat
        ) {
            val intentToStartMe = Intent(context, MenuActivity::class.java)
            val groupSummary = NotificationCompat.Builder(context, CHANNEL_ID).apply {
                setContentTitle(context.getString(R.string.new_episodes_noti))
                setContentText(context.getString(R.string.new_episodes_noti))
                setSmallIcon(R.drawable.notification)
                setLights(Color.YELLOW, 200, 200)
                setColor(CommonOperations.getColorAccent(context))
                setGroupSummary(true)
                setAutoCancel(true)
                setGroup(NEWPODCAST_GROUP)
                setGroupAlertBehavior(NotificationCompat.GROUP_ALERT_CHILDREN)
                priority = NotificationCompat.PRIORITY_LOW
                setContentIntent(
                    PendingIntent.getActivity(
                        context,
                        0,
                        intentToStartMe,
                        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                    )
                )
            }
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) {
                notificationManagerCompat.notify(SUMMARY_ID, groupSummary.build())
            }
        }

        private fun loadArtworkBitmap(context: Context, podcast: Podcast): Lazy<Bitmap> {
            return lazy { loadNotificationIcon(context, podcast.artworkUrlBig) }
        }

        /**
         * Picasso scales the image down to fit 256×256 and never scales up. Picasso's synchronous
         * get() throws on the main thread, and that exception, like any load failure, is caught
         * here. An empty URL, an error or a null result falls back to the placeholder drawable.
         */
        private fun loadNotificationIcon(context: Context, iconUrl: String?): Bitmap {
            if (!iconUrl.isNullOrEmpty()) {
                try {
                    val bitmap = Picasso.get()
                        .load(iconUrl)
                        .resize(256, 256)
                        .centerInside()
                        .onlyScaleDown()
                        .get()
                    if (bitmap != null) {
                        return bitmap
                    }
                } catch (e: Exception) {
                    KLog.e(TAG, "Error loading notification icon", e)
                }
            }
            return BitmapFactory.decodeResource(context.resources, R.drawable.placeholder)
        }

        private fun resolveBitmap(lazyBitmap: Lazy<Bitmap>): Bitmap {
            // Reading value triggers the load on first access; later reads return the cached
            // bitmap.
            return lazyBitmap.value
        }

        /**
         * Logging tag used by the KLog calls in this class.
         */
        private const val TAG = "UpdateNewSubscribedEpisodesWorker"
    }
}
