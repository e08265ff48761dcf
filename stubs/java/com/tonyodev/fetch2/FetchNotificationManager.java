// Stand-in for Fetch 2 (com.tonyodev.fetch2:fetch2 / fetch2core), which no registry serves: a small
// working downloader (see Fetch.Impl).
package com.tonyodev.fetch2;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;

import androidx.core.app.NotificationCompat;

import java.util.List;

/**
 * Shows download notifications. Fetch calls postDownloadUpdate (on the main thread) on every
 * status change and, while downloading, about twice a second; the notification actions come back
 * through com.tonyodev.fetch2.util.onDownloadNotificationActionTriggered.
 */
public interface FetchNotificationManager {

    void cancelNotification(int notificationId);

    void cancelOngoingNotifications();

    void createNotificationChannels(Context context, NotificationManager notificationManager);

    PendingIntent getActionPendingIntent(DownloadNotification downloadNotification, DownloadNotification.ActionType actionType);

    BroadcastReceiver getBroadcastReceiver();

    String getChannelId(int notificationId, Context context);

    String getDownloadNotificationTitle(Download download);

    PendingIntent getGroupActionPendingIntent(int groupId, List<? extends DownloadNotification> downloadNotifications, DownloadNotification.ActionType actionType);

    NotificationCompat.Builder getNotificationBuilder(int notificationId, int groupId);

    String getNotificationManagerAction();

    long getNotificationTimeOutMillis();

    String getSubtitleText(Context context, DownloadNotification downloadNotification);

    void notify(int groupId);

    boolean postDownloadUpdate(Download download);

    void registerBroadcastReceiver();

    boolean shouldCancelNotification(DownloadNotification downloadNotification);

    boolean shouldUpdateNotification(DownloadNotification downloadNotification);

    void unregisterBroadcastReceiver();

    boolean updateGroupSummaryNotification(int groupId, NotificationCompat.Builder notificationBuilder, List<? extends DownloadNotification> downloadNotifications, Context context);

    void updateNotification(NotificationCompat.Builder notificationBuilder, DownloadNotification downloadNotification, Context context);

    Fetch getFetchInstanceForNamespace(String namespace);
}
