/*
 * Shows Fetch download progress as Android notifications and turns taps on their action buttons
 * back into Fetch commands. postDownloadUpdate is the entry point: it copies each Download into a
 * cached DownloadNotification, calls the abstract onDownloadingFinished hook on terminal states,
 * and then either cancels that notification or calls notify for its group. notify fills a
 * per-group summary builder and rebuilds each unfinished member from a reused builder. The
 * notifications map is the lock for all of this, and it also guards the builders and the
 * finished-id set. Action buttons carry PendingIntents broadcast on an action unique to this
 * instance, and the receiver registered at construction passes them to the Fetch helper.
 */
package sanity.podcast.freak.services

import android.annotation.SuppressLint
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Build

import androidx.annotation.RequiresApi
import androidx.core.app.NotificationCompat

import com.tonyodev.fetch2.Download
import com.tonyodev.fetch2.DownloadNotification
import com.tonyodev.fetch2.FetchNotificationManager
import com.tonyodev.fetch2.Status
import com.tonyodev.fetch2.util.onDownloadNotificationActionTriggered

import org.apache.commons.lang3.StringUtils

import sanity.podcast.freak.CommonOperations
import sanity.podcast.freak.UserDataManager

/**
 * Subclasses supply onDownloadingFinished; constructing an instance registers a broadcast receiver
 * on the application context, and it stays registered until unregisterBroadcastReceiver is called.
 */
abstract class MyFetchNotificationManager(context: Context) :
    FetchNotificationManager {

    /**
     * Receivers, PendingIntents and builders all use the application context rather than the
     * context passed in.
     */
    private val appContext = context.applicationContext
    private val notificationManager: NotificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    private val downloadChannelId = "downloading_episodes_channel"
    /**
     * Holds the latest state per download id; its monitor is the single lock here, so any new code
     * touching notificationBuilders or finishedIds should synchronize on it too.
     */
    private val notifications: MutableMap<Int, DownloadNotification> = mutableMapOf()
    /**
     * Cached per notification id so later updates reuse the same builder; getNotificationBuilder
     * resets it on each fetch.
     */
    private val notificationBuilders: MutableMap<Int, NotificationCompat.Builder> = mutableMapOf()
    /**
     * Ids whose COMPLETED or FAILED state notify has already handled; shouldUpdateNotification
     * skips them, so a finished notification is not rebuilt on later updates.
     */
    private val finishedIds = mutableSetOf<Int>()
    /**
     * The timestamp makes the action string differ per instance, so a receiver only gets intents
     * built with its own manager's action.
     */
    private val managerAction = "DEFAULT_FETCH2_NOTIFICATION_MANAGER_ACTION_" + System.currentTimeMillis()
    private var broadcastReceiver: BroadcastReceiver? = null

    /**
     * Splits the ETA with integer division, e.g. 3725000 ms gives 3725 s, hours 1, remainder 125,
     * minutes 2, seconds 5, and the hours format; 45000 ms gives the seconds-only format, and
     * under 1000 ms gives 0 seconds.
     */
    private fun formatRemaining(context: Context, millis: Long): String {
        val totalSeconds = millis / 1000
        val hours = totalSeconds / 3600
        val afterHours = totalSeconds - hours * 3600
        val minutes = afterHours / 60
        val seconds = afterHours - minutes * 60

        return when {
            hours > 0 -> context.getString(2131951968, hours, minutes, seconds)
            minutes > 0 -> context.getString(2131951969, minutes, seconds)
            else -> context.getString(2131951970, seconds)
        }
    }

    /**
     * Kotlin runs property initializers and init blocks in textual order, so appContext,
     * notificationManager and managerAction are already set when this runs.
     */
    init {
        initialize()
    }

    /**
     * The receiver is registered on every API level, but notification channels only exist from API
     * 26 (O), so older versions skip channel creation.
     */
    private fun initialize() {
        registerBroadcastReceiver()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createNotificationChannels(appContext, notificationManager)
        }
    }

    /**
     * Drops every trace of one notification, then calls notify for its group so the remaining
     * members are rebuilt; nothing is refreshed when the id was not cached. Being called from
     * postDownloadUpdate while it holds the lock works because JVM monitors are reentrant.
     */
    override fun cancelNotification(notificationId: Int) {
        synchronized(notifications) {
            notificationManager.cancel(notificationId)
            notificationBuilders.remove(notificationId)
            finishedIds.remove(notificationId)
            val downloadNotification = notifications[notificationId]
            if (downloadNotification != null) {
                notifications.remove(notificationId)
                val groupId = downloadNotification.groupId
                notify(groupId)
            }
        }
    }

    /**
     * Keeps failed and completed entries. Removal goes through the iterator, so the map can shrink
     * mid-loop; the nested notify call only reads the map.
     */
    override fun cancelOngoingNotifications() {
        synchronized(notifications) {
            val iterator = notifications.values.iterator()
            while (iterator.hasNext()) {
                val downloadNotification = iterator.next()
                if (!downloadNotification.isFailed && !downloadNotification.isCompleted) {
                    notificationManager.cancel(downloadNotification.notificationId)
                    notificationBuilders.remove(downloadNotification.notificationId)
                    finishedIds.remove(downloadNotification.notificationId)
                    iterator.remove()
                    notify(downloadNotification.groupId)
                }
            }
        }
    }

    /**
     * Creates the single download channel at low importance, with name and description both taken
     * from the same string resource and capitalized by StringUtils. Creating a channel whose id
     * already exists updates it instead of adding a second one.
     */
    @RequiresApi(Build.VERSION_CODES.O)
    override fun createNotificationChannels(context: Context, notificationManager: NotificationManager) {
        val notificationManager = context.getSystemService(
            Context.NOTIFICATION_SERVICE
        ) as NotificationManager
        val channelId = downloadChannelId
        val channelName = StringUtils.capitalize(
            context.resources.getString(2131951867)
        )
        val channelDescription = StringUtils.capitalize(
            context.resources.getString(2131951867)
        )
        val importance = NotificationManager.IMPORTANCE_LOW

        val downloadChannel = NotificationChannel(
            channelId,
            channelName,
            importance
        )
        downloadChannel.description = channelDescription
        downloadChannel.setShowBadge(true)
        downloadChannel.lockscreenVisibility = Notification.VISIBILITY_PUBLIC
        notificationManager.createNotificationChannel(downloadChannel)
    }

    /**
     * Builds the broadcast that the receiver hands to onDownloadNotificationActionTriggered; the
     * extra keys and action numbers must match what that helper reads. The download id extra is
     * the notification id because postDownloadUpdate sets notificationId from download.id.
     */
    override fun getActionPendingIntent(
        downloadNotification: DownloadNotification,
        actionType: DownloadNotification.ActionType
    ): PendingIntent {
        synchronized(notifications) {
            val actionIntent = Intent(this.getNotificationManagerAction())
            actionIntent.putExtra("com.tonyodev.fetch2.extra.NAMESPACE", downloadNotification.namespace)
            actionIntent.putExtra("com.tonyodev.fetch2.extra.DOWNLOAD_ID", downloadNotification.notificationId)
            actionIntent.putExtra("com.tonyodev.fetch2.extra.NOTIFICATION_ID", downloadNotification.notificationId)
            actionIntent.putExtra("com.tonyodev.fetch2.extra.GROUP_ACTION", false)
            actionIntent.putExtra("com.tonyodev.fetch2.extra.NOTIFICATION_GROUP_ID", downloadNotification.groupId)
            // Action types not listed map to -1.
            val actionId = when (actionType) {
                DownloadNotification.ActionType.PAUSE -> 0
                DownloadNotification.ActionType.RESUME -> 1
                DownloadNotification.ActionType.DELETE -> 2
                DownloadNotification.ActionType.CANCEL -> 4
                DownloadNotification.ActionType.RETRY -> 5
                else -> -1
            }
            actionIntent.putExtra("com.tonyodev.fetch2.extra.ACTION_TYPE", actionId)
            // FLAG_IMMUTABLE is only added from API 23 (M); with it the extras are fixed once the
            // intent is created.
            val flags = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                PendingIntent.FLAG_UPDATE_CURRENT
            } else {
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            }
            // The request code combines the id and the action id so each action of each notification
            // gets its own PendingIntent. Otherwise FLAG_UPDATE_CURRENT would overwrite the extras of
            // another action, e.g. id 10 maps to 310 for pause and 311 for resume.
            return PendingIntent.getBroadcast(appContext, downloadNotification.notificationId * 31 + actionId, actionIntent, flags)
        }
    }

    /**
     * Created lazily and cached, so register and unregister pass the same instance; Android
     * rejects unregistering a receiver that was never registered.
     */
    override fun getBroadcastReceiver(): BroadcastReceiver {
        return broadcastReceiver ?: object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                onDownloadNotificationActionTriggered(context, intent, this@MyFetchNotificationManager)
            }
        }.also { broadcastReceiver = it }
    }

    override fun getChannelId(notificationId: Int, context: Context): String {
        return downloadChannelId
    }

    /**
     * Title falls back from the file's last path segment to the URL's last segment, then to the
     * whole URL. An episode title stored under the download's "downloadreference" extra (0 when
     * absent) overrides all of these, e.g. a file ending ep12.mp3 with no stored info shows
     * ep12.mp3.
     */
    override fun getDownloadNotificationTitle(download: Download): String {
        var title = download.fileUri.lastPathSegment
        if (title == null) {
            val uri = Uri.parse(download.url)
            title =  uri.lastPathSegment
            if (title == null) {
                title = download.url
            }
        }

        val downloadReference = download.extras.getLong("downloadreference", 0)
        val downloadInfo = UserDataManager.getInstance(appContext).getDownloadInfo(downloadReference)

        if (downloadInfo != null) {
            title = downloadInfo.episode.title
        }

        // The lookup runs on every postDownloadUpdate call, and each one is followed by this call.
        UserDataManager.getInstance(appContext).finishInstance()

        return title
    }

    /**
     * Same broadcast as single actions, but with GROUP_ACTION true and the list of notifications;
     * group action numbers 6 to 10 do not overlap the single ones 0 to 5. The request code is
     * groupId plus the action number, e.g. group 3 with pause-all gives 9.
     */
    override fun getGroupActionPendingIntent(
        groupId: Int,
        downloadNotifications: List<DownloadNotification>,
        actionType: DownloadNotification.ActionType
    ): PendingIntent {
        synchronized(notifications) {
            val actionIntent = Intent(this.getNotificationManagerAction())
            actionIntent.putExtra("com.tonyodev.fetch2.extra.NOTIFICATION_GROUP_ID", groupId)
            actionIntent.putExtra("con.tonyodev.fetch2.extra.DOWNLOAD_NOTIFICATIONS", ArrayList<DownloadNotification>(downloadNotifications))
            actionIntent.putExtra("com.tonyodev.fetch2.extra.GROUP_ACTION", true)
            val actionId = when (actionType) {
                DownloadNotification.ActionType.PAUSE_ALL -> 6
                DownloadNotification.ActionType.RESUME_ALL -> 7
                DownloadNotification.ActionType.CANCEL_ALL -> 8
                DownloadNotification.ActionType.DELETE_ALL -> 9
                DownloadNotification.ActionType.RETRY_ALL -> 10
                else -> -1
            }
            actionIntent.putExtra("com.tonyodev.fetch2.extra.ACTION_TYPE", actionId)
            return PendingIntent.getBroadcast(appContext, groupId + actionId, actionIntent, PendingIntent.FLAG_UPDATE_CURRENT)
        }
    }

    /**
     * Returns the cached builder for the id, or a new one on the download channel. Before
     * returning it clears what earlier updates set (style, progress, texts, content intent,
     * summary flag, ongoing and actions), so callers start from a blank builder. The final
     * setGroup(groupId) overrides the earlier one, and SuppressLint covers clearing the restricted
     * mActions field.
     */
    @SuppressLint("RestrictedApi")
    override fun getNotificationBuilder(notificationId: Int, groupId: Int): NotificationCompat.Builder {
        synchronized(notifications) {
            var notificationBuilder: NotificationCompat.Builder? = this.notificationBuilders[notificationId]
            if (notificationBuilder == null) {
                notificationBuilder = NotificationCompat.Builder(appContext, this.getChannelId(notificationId, appContext))
            }

            this.notificationBuilders[notificationId] = notificationBuilder

            notificationBuilder.setGroup(notificationId.toString())
                .setStyle(null)
                .setProgress(0, 0, false)
                .setContentTitle(null)
                .setContentText(null)
                .setContentIntent(null)
                .setGroupSummary(false)
                .setTimeoutAfter(31104000000L)
                .setOngoing(false).setGroup(groupId.toString())
                .setSmallIcon(android.R.drawable.stat_sys_download_done).mActions.clear()

            return notificationBuilder
        }
    }

    override fun getNotificationManagerAction(): String {
        return managerAction
    }

    /**
     * updateNotification uses this as the auto-dismiss timeout for downloading, paused and queued
     * entries, so a notification that stops getting updates disappears after 10 seconds.
     */
    override fun getNotificationTimeOutMillis(): Long {
        return 10000L
    }

    /**
     * States are checked in order, so completed wins over failed, paused and queued. A negative
     * ETA gets its own text; any other ETA is formatted by formatRemaining.
     */
    override fun getSubtitleText(context: Context, downloadNotification: DownloadNotification): String {
        return when {
            downloadNotification.isCompleted -> context.getString(2131951966)
            downloadNotification.isFailed -> context.getString(2131951971)
            downloadNotification.isPaused -> context.getString(2131951973)
            downloadNotification.isQueued -> context.getString(2131951976)
            downloadNotification.etaInMilliSeconds < 0L -> context.getString(2131951967)
            else -> formatRemaining(context, downloadNotification.etaInMilliSeconds)
        }
    }

    /**
     * Collects the group's cached entries, lets updateGroupSummaryNotification fill the builder
     * stored under the group id, then rebuilds each entry not in finishedIds. Completed or failed
     * ids are added to finishedIds after their one rebuild, so later calls leave them untouched.
     */
    override fun notify(groupId: Int) {
        synchronized(notifications) {
            val downloadNotificationList = mutableListOf<DownloadNotification>()

            for (downloadNotification in notifications.values) {
                if (downloadNotification.groupId == groupId) {
                    downloadNotificationList.add(downloadNotification)
                }
            }

            // The summary builder sits in the same map as per-download builders, keyed by groupId.
            val notificationBuilder = getNotificationBuilder(groupId, groupId)

            val notify = updateGroupSummaryNotification(groupId, notificationBuilder, downloadNotificationList, appContext)

            for (downloadNotification in downloadNotificationList) {

                if (shouldUpdateNotification(downloadNotification)) {

                    val id = downloadNotification.notificationId

                    val inletNotificationBuilder = getNotificationBuilder(id, groupId)

                    updateNotification(inletNotificationBuilder, downloadNotification, appContext)

                    // A completed download's notification is removed at once, while a failed one
                    // stays posted showing its final state.
                    if (downloadNotification.status == Status.COMPLETED) {
                        notificationManager.cancel(id)
                    } else {
                        notificationManager.notify(id, inletNotificationBuilder.build())
                    }

                    when (downloadNotification.status) {
                        Status.COMPLETED, Status.FAILED -> {
                            finishedIds.add(downloadNotification.notificationId)
                        }else -> {}
                    }

                }
            }

            if (notify) {
                notificationManager.notify(groupId, notificationBuilder.build())
            }
        }
    }

    /**
     * Called for every Fetch update and always returns true.
     */
    override fun postDownloadUpdate(download: Download): Boolean {
        synchronized(notifications) {

            // Once more than 50 downloads are cached, all cached entries and builders are dropped
            // and this update starts a fresh cache; notifications already posted are not cancelled
            // by this, and finishedIds is kept.
            if (notifications.size > 50) {
                notificationBuilders.clear()
                notifications.clear()
            }

            // Reuses the cached object when there is one, but every field below is overwritten
            // from the Download.
            var downloadNotification = notifications[download.id]

            if (downloadNotification == null) {
                downloadNotification = DownloadNotification()
            }
            downloadNotification.status = download.status
            downloadNotification.progress = download.progress
            downloadNotification.notificationId = download.id
            downloadNotification.groupId = download.group
            downloadNotification.etaInMilliSeconds = download.etaInMilliSeconds
            downloadNotification.downloadedBytesPerSecond = download.downloadedBytesPerSecond
            downloadNotification.total = download.total
            downloadNotification.downloaded = download.downloaded
            downloadNotification.namespace = download.namespace
            downloadNotification.title = getDownloadNotificationTitle(download)
            notifications[download.id] = downloadNotification

            // An id leaves finishedIds only when the new state is neither failed nor completed,
            // which lets notify rebuild it again.
            if (finishedIds.contains(downloadNotification.notificationId)) {
                if (!downloadNotification.isFailed && !downloadNotification.isCompleted) {
                    // for case: download fails on first try, but then is retried
                    finishedIds.remove(downloadNotification.notificationId)
                }
            }

            // CANCELLED also triggers the hook, although notify never adds cancelled ids to
            // finishedIds.
            if (downloadNotification.status == Status.COMPLETED || downloadNotification.status == Status.FAILED || downloadNotification.status == Status.CANCELLED) {
                onDownloadingFinished(download)
            }

            // Paused downloads also go through cancelNotification via shouldCancelNotification;
            // every other update refreshes the whole group.
            if (downloadNotification.isCancelledNotification || this.shouldCancelNotification(downloadNotification)) {
                this.cancelNotification(downloadNotification.notificationId)
            } else {
                this.notify(download.group)
            }
        }

        return true
    }

    abstract fun onDownloadingFinished(download: Download)

    /**
     * From API 33 (TIRAMISU) the flag overload is used and the receiver is marked exported; older
     * versions use the two-argument overload.
     */
    override fun registerBroadcastReceiver() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            appContext.registerReceiver(getBroadcastReceiver(), IntentFilter(this.getNotificationManagerAction()), Context.RECEIVER_EXPORTED)
        } else {
            appContext.registerReceiver(getBroadcastReceiver(), IntentFilter(this.getNotificationManagerAction()))
        }
    }

    override fun shouldCancelNotification(downloadNotification: DownloadNotification): Boolean {
        return downloadNotification.isPaused
    }

    override fun shouldUpdateNotification(downloadNotification: DownloadNotification): Boolean {
        return !finishedIds.contains(downloadNotification.notificationId)
    }

    /**
     * Uses the cached receiver, so it matches the one registered at construction.
     */
    override fun unregisterBroadcastReceiver() {
        appContext.unregisterReceiver(getBroadcastReceiver())
    }

    /**
     * Adds one inbox line per download in the form "<total> <subtitle>", with total as the raw
     * byte count, and marks the builder as the group summary.
     */
    override fun updateGroupSummaryNotification(
        groupId: Int,
        notificationBuilder: NotificationCompat.Builder,
        downloadNotifications: List<DownloadNotification>,
        context: Context
    ): Boolean {
        val style = NotificationCompat.InboxStyle()

        for (downloadNotification in downloadNotifications) {
            val line = "${getSubtitleText(context, downloadNotification)}"

            style.addLine("${downloadNotification.total} $line")
        }

        notificationBuilder
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .setSmallIcon(android.R.drawable.stat_sys_download_done)
            .setContentTitle(context.getString(2131951964))
            .setContentText("")
            .setStyle(style)
            .setGroup(groupId.toString())
            .setGroupSummary(true)

        // the group summary notification is never posted
        return false
    }

    /**
     * Runs on a builder already reset by getNotificationBuilder, so the actions added here do not
     * pile up across updates.
     */
    override fun updateNotification(
        notificationBuilder: NotificationCompat.Builder,
        downloadNotification: DownloadNotification,
        context: Context
    ) {

        val smallIcon = if (downloadNotification.isDownloading) {
            android.R.drawable.stat_sys_download
        } else {
            android.R.drawable.stat_sys_download_done
        }

        notificationBuilder.setPriority(NotificationCompat.PRIORITY_LOW)
            .setSmallIcon(smallIcon)
            .setColor(CommonOperations.getColorAccent(context))
            .setContentTitle(downloadNotification.title)
            .setContentText(
                getSubtitleText(context, downloadNotification)
            )
            .setOngoing(downloadNotification.isOnGoingNotification)
            .setGroup(downloadNotification.groupId.toString())
            .setGroupSummary(false)

        // Failed or completed entries get no progress bar. Otherwise max is 100, or 0 when
        // indeterminate, and a negative progress is clamped, e.g. -1 shows as 0 of 100.
        if (!downloadNotification.isFailed && !downloadNotification.isCompleted) {
            val isIndeterminate = downloadNotification.progressIndeterminate
            notificationBuilder.setProgress(if (downloadNotification.progressIndeterminate) 0 else 100, if (downloadNotification.progress >= 0) downloadNotification.progress else 0, isIndeterminate)
        } else {
            notificationBuilder.setProgress(0,0,false)
        }

        // Downloading entries get a cancel action and paused ones get resume and cancel, all built
        // by getActionPendingIntent. Queued entries get no action; all three use the short
        // timeout, while any other state gets the long timeout.
        if (downloadNotification.isDownloading) {
            notificationBuilder.setTimeoutAfter(getNotificationTimeOutMillis())
                .addAction(
                    2131231161,
                    context.getString(2131951965),
                    getActionPendingIntent(downloadNotification, DownloadNotification.ActionType.CANCEL)
                )
        } else if (downloadNotification.isPaused) {
            notificationBuilder.setTimeoutAfter(getNotificationTimeOutMillis())
                .addAction(
                    2131231163,
                    context.getString(2131951974),
                    getActionPendingIntent(downloadNotification, DownloadNotification.ActionType.RESUME)
                )
                .addAction(
                    2131231161,
                    context.getString(2131951965),
                    getActionPendingIntent(downloadNotification, DownloadNotification.ActionType.CANCEL)
                )
        } else if (downloadNotification.isQueued) {
            notificationBuilder.setTimeoutAfter(getNotificationTimeOutMillis())
        } else {
            notificationBuilder.setTimeoutAfter(31104000000L)
        }
    }
}
