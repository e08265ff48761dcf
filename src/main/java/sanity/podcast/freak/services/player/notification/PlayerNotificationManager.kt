/*
 * Builds the notification shown during podcast playback, falling back to a plain loading
 * notification when there is no episode or the media notification fails to build. On Android O and
 * later, the constructor makes sure the silent, low-importance channel exists before anything is
 * posted on it. buildNotification is the entry point. The media variant takes its text from the
 * episode and its podcast, opens the player over the menu activity when tapped, and adds three
 * transport buttons whose pending intents send action strings to the player service. Play state
 * changes only the middle button and whether the notification is ongoing.
 */
package sanity.podcast.freak.services.player.notification

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.os.Build

import androidx.annotation.OptIn
import androidx.core.app.NotificationCompat
import androidx.media.app.NotificationCompat.MediaStyle
import androidx.media3.common.util.UnstableApi
import androidx.media3.session.MediaSession

import zenvera.ExoMediaPlayer

import java.util.concurrent.TimeUnit

import sanity.itunespodcastcollector.podcast.data.Episode
import sanity.itunespodcastcollector.podcast.data.EpisodePlaylist
import sanity.podcast.freak.CommonOperations
import sanity.podcast.freak.activities.MenuActivity
import sanity.podcast.freak.activities.PlayerActivity
import sanity.podcast.freak.services.player.URLPlayerService

@OptIn(UnstableApi::class)
class PlayerNotificationManager(
    private val context: Context,
    private val mediaSession: MediaSession,
) {
    /**
     * Read once at construction, so every notification built by this instance uses the same accent
     * colour.
     */
    private val accentColor = CommonOperations.getColorAccent(context)
    /**
     * FLAG_UPDATE_CURRENT lets a rebuilt PendingIntent with the same request code replace the
     * extras of the old one. FLAG_IMMUTABLE stops the receiver from altering the intent.
     */
    private val pendingIntentFlags =
        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT

    init {
        // Notification channels exist only from API 26, so older devices post on the channel ID
        // without creating a channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createPlaybackChannel()
        }
    }

    @OptIn(UnstableApi::class)
    fun buildNotification(
        currentEpisode: Episode?,
        playlist: EpisodePlaylist,
        sectionNum: Int,
        player: ExoMediaPlayer?,
        notificationCover: Bitmap?
    ): Notification? {
        // The loading notification is returned whenever the media build yields null, so in
        // practice this method never returns null despite its nullable type.
        return if (currentEpisode != null) {
            buildMediaNotification(
                currentEpisode,
                playlist,
                sectionNum,
                player,
                notificationCover
            ) ?: buildLoadingNotification(player)
        } else {
            buildLoadingNotification(player)
        }
    }

    /**
     * Ongoing only while playing, so a paused or absent player leaves a loading notification that
     * the user can swipe away.
     */
    fun buildLoadingNotification(player: ExoMediaPlayer?): Notification {
        return NotificationCompat.Builder(context, MEDIA_CHANNEL_ID)
            .setSmallIcon(sanity.podcast.freak.R.drawable.notification)
            .setContentTitle(context.getString(sanity.podcast.freak.R.string.loading))
            .setOngoing(player?.isPlaying == true)
            .setContentText("")
            .setOnlyAlertOnce(true)
            .setSilent(true)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .build()
    }

    private fun buildMediaNotification(
        episode: Episode,
        playlist: EpisodePlaylist,
        sectionNum: Int,
        player: ExoMediaPlayer?,
        notificationCover: Bitmap?
    ): Notification? {
        // A null player counts as not playing.
        val isPlaying: Boolean = player?.isPlaying == true
        var notificationBuilder: Notification? = null

        // Any exception from the builder chain is logged and turned into null, which
        // buildNotification replaces with the loading notification.
        try {
            // setTimeoutAfter removes the notification on its own after 15 minutes (900,000 ms)
            // unless it is rebuilt and posted again.
            NotificationCompat.Builder(context, MEDIA_CHANNEL_ID)
                .setSmallIcon(sanity.podcast.freak.R.drawable.notification)
                .setLargeIcon(notificationCover)
                .setContentTitle(episode.title)
                .setContentText(episode.podcast.collectionName)
                .setSubText(episode.podcast.artistName)
                .setContentIntent(
                    createContentIntent(playlist, sectionNum, player)
                )
                .setColor(accentColor)
                .setShowWhen(false)
                .setWhen(0)
                .setAutoCancel(false)
                .setOngoing(isPlaying)
                // Do not re-alert or chime on play state updates
                .setOnlyAlertOnce(true)
                .setSilent(true)
                .setTimeoutAfter(TimeUnit.MINUTES.toMillis(15))
                .setCategory(NotificationCompat.CATEGORY_TRANSPORT)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setPriority(NotificationCompat.PRIORITY_LOW).also { builder ->
                    addPlaybackActions(builder, isPlaying)
                    // The media style's compact-view indexes refer to the three actions just
                    // added, so it is applied after addPlaybackActions.
                    applyMediaStyle(builder)

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        // From Android 12, this asks the system to show the foreground-service
                        // notification at once instead of deferring it.
                        builder.setForegroundServiceBehavior(NotificationCompat.FOREGROUND_SERVICE_IMMEDIATE)
                    }

                    // The built notification is kept in the outer variable because the builder
                    // chain is only used for its side effects inside also.
                    notificationBuilder = builder.build()
                }
        } catch (e: Exception) {
            e.printStackTrace()
            CommonOperations.crashLog("Error building notification: ${e.message}")
            notificationBuilder = null
        }

        return notificationBuilder
    }

    /**
     * Sound settings cannot be changed on a channel after it is created. A channel that already
     * exists with a sound is therefore deleted and recreated silent, while an existing silent
     * channel is left as it is.
     */
    private fun createPlaybackChannel() {
        val notificationManager =
            context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        // Check if the channel exists and if its sound is wrong. If so, delete it.
        val existing = notificationManager.getNotificationChannel(MEDIA_CHANNEL_ID)
        // If channel exists but its sound is not null, delete it to recreate it.
        if (existing != null && existing.sound != null) {
            notificationManager.deleteNotificationChannel(MEDIA_CHANNEL_ID)
        } else if (existing != null) {
            return // Channel exists without a sound.
        }

        // Both the channel name and the description are fixed English strings rather than string
        // resources.
        val channel = NotificationChannel(
            MEDIA_CHANNEL_ID,
            "Media playback",
            NotificationManager.IMPORTANCE_LOW
        ).apply {
            setDescription("Media playback controls")
            setShowBadge(false)
            lockscreenVisibility = NotificationCompat.VISIBILITY_PUBLIC
            enableVibration(false)
            enableLights(false)
            // Clearing the sound here means the check above keeps this channel on later launches
            // instead of recreating it.
            setSound(null, null)
            setBypassDnd(false)
        }

        notificationManager.createNotificationChannel(channel)
    }

    private fun addPlaybackActions(
        builder: NotificationCompat.Builder,
        isPlaying: Boolean
    ) {
        // Actions are indexed in the order they are added: rewind is 0, play/pause is 1 and fast
        // forward is 2.
        builder.addAction(
            sanity.podcast.freak.R.drawable.minus_pressed,
            context.getString(sanity.podcast.freak.R.string.rewind),
            createServiceIntent("podcastgo.MINUS_TIME_ACTION")
        )

        // For example, when isPlaying is true the middle button gets the pause icon and label and
        // sends "podcastgo.PAUSE_ACTION"; otherwise it sends "podcastgo.PLAY_ACTION".
        val (icon, label, action) = if (isPlaying) {
            Triple(
                sanity.podcast.freak.R.drawable.pause_notification,
                context.getString(sanity.podcast.freak.R.string.pause),
                "podcastgo.PAUSE_ACTION"
            )
        } else {
            Triple(
                sanity.podcast.freak.R.drawable.play_notification,
                context.getString(sanity.podcast.freak.R.string.play),
                "podcastgo.PLAY_ACTION"
            )
        }

        builder.addAction(
            icon,
            label,
            createServiceIntent(action)
        )

        builder.addAction(
            sanity.podcast.freak.R.drawable.plus_pressed,
            context.getString(sanity.podcast.freak.R.string.fast_forward),
            createServiceIntent("podcastgo.PLUS_TIME_ACTION")
        )
    }

    private fun applyMediaStyle(builder: NotificationCompat.Builder) {
        try {
            // Indexes 0, 1 and 2 place all three transport actions in the collapsed view.
            MediaStyle()
                .setShowActionsInCompactView(0, 1, 2)
                .setCancelButtonIntent(
                    createServiceIntent("podcastgo.DELETE_ACTION")
                )
                .setShowCancelButton(true)
                .also { builder.setStyle(it) }
        } catch (e: Exception) {
            // If styling fails, the notification is still built, just without the media style.
            e.printStackTrace()
            CommonOperations.crashLog("Error setting MediaStyle: ${e.message}")
        }
    }

    private fun createContentIntent(
        playlist: EpisodePlaylist,
        sectionNum: Int,
        player: ExoMediaPlayer?
    ): PendingIntent {
        // getActivities starts these intents in order, so the player opens with the menu activity
        // beneath it in the back stack.
        val mainIntent = Intent(context, MenuActivity::class.java).apply {
            addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
        }

        val playerIntent = Intent(context, PlayerActivity::class.java).apply {
            action = "podcastgo.NOTIFICATION_ACTION"
            putExtra("podcastgo.EPISODES_EXTRA", playlist)
            putExtra("podcastgo.EPISODE_NUM_EXTRA", sectionNum)
            // The duration falls back to 0 when there is no player.
            putExtra("podcastgo.TOTAL_TIME_VALUE_EXTRA", player?.duration ?: 0)
            addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        }

        // Request code 55 is fixed, so each build updates the same PendingIntent with the current
        // playlist and position.
        return PendingIntent.getActivities(
            context,
            55,
            arrayOf(mainIntent, playerIntent),
            pendingIntentFlags
        )
    }

    /**
     * Using the action string's hash as the request code gives each action its own PendingIntent,
     * and a given action always maps to the same code.
     */
    private fun createServiceIntent(action: String): PendingIntent {
        // Logged on every call, which means four times per media notification build.
        CommonOperations.crashLog("Creating service intent for action: $action")
        return PendingIntent.getService(
            context,
            action.hashCode(),
            Intent(context, URLPlayerService::class.java).apply {
                this.action = action
            },
            pendingIntentFlags
        )
    }

    companion object {
        /**
         * Used both to post notifications and to look up or delete the existing channel.
         */
        private const val MEDIA_CHANNEL_ID = "media_playback_channel"
    }
}
