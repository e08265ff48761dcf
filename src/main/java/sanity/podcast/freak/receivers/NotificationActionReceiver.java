/*
 * Handles a notification action that downloads a playlist of episodes. It starts one
 * DownloadEpisodeService download per episode and then removes the notification. Static helpers,
 * also used by DownloadedReceiver, check whether a notification id is showing and cancel it with
 * awareness of its group.
 */
package sanity.podcast.freak.receivers;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.service.notification.StatusBarNotification;

import sanity.itunespodcastcollector.podcast.MyUtils;
import sanity.itunespodcastcollector.podcast.data.Episode;
import sanity.itunespodcastcollector.podcast.data.EpisodePlaylist;
import sanity.podcast.freak.PreferenceDataManager;
import sanity.podcast.freak.services.DownloadEpisodeService;

public class NotificationActionReceiver extends BroadcastReceiver {
    public static String ACTION_DOWNLOAD = "podcastgo.ACTION_DOWNLOAD";
    public static String EXTRA_NOTIFICATION_ID = "podcastgo.EXTRA_NOTIFICATION_ID";
    public static String EXTRA_SUMMARY_ID = "podcastgo.EXTRA_SUMMARY_ID";

    /**
     * With a nonzero summaryId, this finds the group of notifyId among active notifications and
     * counts that group's members. A count of exactly 2 cancels summaryId; any other count,
     * including when notifyId is not found, cancels only notifyId. A summaryId of 0 always cancels
     * notifyId.
     */
    public static void cancelNotification(Context context, int notifyId, int summaryId){
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        if(summaryId != 0) {
            StatusBarNotification[] notifications = notificationManager.getActiveNotifications();
            String group = null;
            for (StatusBarNotification notification : notifications) {
                if (notifyId == notification.getId()) {
                    group = notification.getGroupKey();
                    break;
                }
            }
            int count = 0;
            for (StatusBarNotification notification : notifications) {
                if (notification.getGroupKey().equals(group)) {
                    count++;
                }

            }
            if(count == 2)
                notificationManager.cancel(summaryId);
            else
                notificationManager.cancel(notifyId);
        }else notificationManager.cancel(notifyId);

    }

    /**
     * Linear scan of active notifications that matches on id only, ignoring tags.
     */
    public static boolean isNotificationShowed(Context context, int notifyId){
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        StatusBarNotification[] notifications = notificationManager.getActiveNotifications();
        for (StatusBarNotification notification : notifications) {
            if (notifyId == notification.getId()) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        MyUtils.appendLog("NotificationActionReceiver onReceive");
        // Intents with any other action are ignored.
        if(ACTION_DOWNLOAD.equals(intent.getAction())){
            EpisodePlaylist playlist = intent.getParcelableExtra("podcastgo.EPISODES_EXTRA");
            for(Episode episode : playlist.getEpisodes()){
                DownloadEpisodeService.startActionDownloadEpisode(context, episode, PreferenceDataManager.isAllowMobileDataUpdates(context));
            }
            // Both ids default to 0 when the extras are absent, so a missing summary id cancels
            // just the notification.
            cancelNotification(context, intent.getIntExtra(EXTRA_NOTIFICATION_ID, 0), intent.getIntExtra(EXTRA_SUMMARY_ID, 0));
        }

    }
}
