/*
 * Handles the system DownloadManager completion broadcast for podcast episodes. onReceive logs the
 * download row, then on a new thread looks up the stored DownloadInfo for the download id, removes
 * it, and reads the status and reason from DownloadManager. On success it validates and renames
 * the file, retries tiny files, marks the episode downloaded and may move it to SD and notify. On
 * failure it retries through DownloadEpisodeService or hands off to FetchDownloadService,
 * otherwise resets the episode. Toasts and some service starts are posted back through a Handler,
 * and the normal end of the thread broadcasts a package-local completion intent.
 */
package sanity.podcast.freak.receivers;

import android.annotation.SuppressLint;
import android.app.DownloadManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.CursorIndexOutOfBoundsException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.socks.library.KLog;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Scanner;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;

import sanity.itunespodcastcollector.podcast.MyUtils;
import sanity.itunespodcastcollector.podcast.data.DownloadInfo;
import sanity.itunespodcastcollector.podcast.data.Episode;
import sanity.podcast.freak.CommonOperations;
import sanity.podcast.freak.FileOperations;
import sanity.podcast.freak.PreferenceDataManager;
import sanity.podcast.freak.R;
import sanity.podcast.freak.UserDataManager;
import sanity.podcast.freak.activities.MenuActivity;
import sanity.podcast.freak.activities.PodcastDetailsActivity;
import sanity.podcast.freak.services.DownloadEpisodeService;
import sanity.podcast.freak.services.FetchDownloadService;

public class DownloadedReceiver extends BroadcastReceiver {

    /**
     * Group key used by showDownloadedNotification in its auto-download branch; the other branch
     * groups under "newpodcast".
     */
    public static final String DOWNLOADED_GROUP = "podcast";

    /**
     * Reads only the first line of the episode file as text and treats it as a server error body
     * if it contains "error" in any case, cancelling the download and returning true. For example,
     * a first line "Error 503" gives true. A missing or empty file makes the Scanner throw; that
     * is logged and gives false.
     */
    public static boolean checkServerError(Context context, DownloadInfo info) {
        try {
            KLog.i(info.getEpisode().getFilePath());
            // The file count on storage is logged before and after reading, for debugging.
            MyUtils.appendLog("file number on phone checkServerError = " + FileOperations.getAllFilesOnStorage(context).size());
            Scanner s = new Scanner(new File(info.getEpisode().getFilePath()));
            String errorCode = s.nextLine();
            s.close();
            MyUtils.appendLog("file number on phone checkServerError = " + FileOperations.getAllFilesOnStorage(context).size());
            KLog.i(errorCode);
            if (errorCode.toLowerCase().contains("error")) {
                DownloadEpisodeService.startActionCancelDownloadEpisode(context, info.getEpisode());
                return true;
            }
        } catch (Exception e) {
            KLog.w(e);
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Shows a Toast, so it needs a thread with a looper; onReceive calls it inside a block posted
     * to its Handler.
     */
    public static void handleInsufficientSpace(Context context, DownloadInfo info) {
        Toast.makeText(context, R.string.insufficient_space, Toast.LENGTH_LONG).show();
        DownloadEpisodeService.startActionCancelDownloadEpisode(context, info.getEpisode());
    }

    /**
     * Creates two channels on API 26+: a low-importance one for ordinary downloads and a
     * default-importance one for auto-downloads. The ids must match the channelId strings chosen
     * in showDownloadedNotification. Creating a channel with an existing id is allowed by the
     * platform, so this can run on every notification.
     */
    private static void createDownloadChannels(Context context) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        CharSequence name = StringUtils.capitalize(context.getResources().getString(R.string.downloaded));
        String description = StringUtils.capitalize(context.getResources().getString(R.string.downloaded));
        NotificationChannel mChannel = new NotificationChannel("downloaded_episodes_channel", name, NotificationManager.IMPORTANCE_LOW);
        mChannel.setDescription(description);
        mChannel.setShowBadge(true);
        mChannel.setLockscreenVisibility(NotificationCompat.VISIBILITY_PUBLIC);

        notificationManager.createNotificationChannel(mChannel);

        name = StringUtils.capitalize(context.getResources().getString(R.string.autodownload));
        description = StringUtils.capitalize(context.getResources().getString(R.string.downloaded));
        mChannel = new NotificationChannel("downloaded_auto_channel", name, NotificationManager.IMPORTANCE_DEFAULT);
        // Without this, default importance would play the channel's sound.
        mChannel.setSound(null, null);
        mChannel.setDescription(description);
        mChannel.setShowBadge(true);
        mChannel.setLockscreenVisibility(NotificationCompat.VISIBILITY_PUBLIC);
        notificationManager.createNotificationChannel(mChannel);
    }

    /**
     * Queries the row for the broadcast's download id and appends its columns to the log. A
     * CursorIndexOutOfBoundsException, raised when the row no longer exists, is swallowed. Other
     * exceptions reach the caller's catch in onReceive, and the cursor is closed either way.
     */
    private void logDownloadDebugInfo(Context context, Intent intent) {
        MyUtils.appendLog("DownloadedReceiver.debugLog");
        long referenceId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);

        DownloadManager.Query query = new DownloadManager.Query();
        query.setFilterById(referenceId);
        DownloadManager manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        Cursor cursor = manager.query(query);
        cursor.moveToFirst();
        int columnIndex = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS);
        try {
            int status = cursor.getInt(columnIndex);
            String uriFilePath = Uri.decode(cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_URI)));
            String uri = Uri.decode(cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI)));
            int columnReason = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_REASON));
            int columnBytesDownloadedSoFar = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
            int columnTotalSizeBytes = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
            int size = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
            String title = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_TITLE));

            MyUtils.appendLog("title = " + title);
            MyUtils.appendLog("download status = " + status);
            MyUtils.appendLog("uriFilePath = " + uri);
            MyUtils.appendLog("uri = " + uriFilePath);
            MyUtils.appendLog("reason = " + columnReason);
            MyUtils.appendLog("columnBytesDownloadedSoFar = " + columnBytesDownloadedSoFar);
            MyUtils.appendLog("columnTotalSizeBytes = " + columnTotalSizeBytes);
            MyUtils.appendLog("size = " + size);
        } catch (CursorIndexOutOfBoundsException e){
        } finally {
            cursor.close();
        }
    }

    /**
     * Blocking HTTP fetch of an image. Callers in this file reach it from the background thread
     * started by onReceive. It returns null on IOException, or when the stream cannot be decoded,
     * and the caller then falls back to a placeholder drawable.
     */
    private static Bitmap fetchBitmap(String url){
        HttpURLConnection connection = null;
        try{
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setDoInput(true);
            connection.connect();
            try (InputStream input = connection.getInputStream()) {
                return BitmapFactory.decodeStream(input);
            }
        }catch(IOException ignored){
        }finally{
            // Disconnect runs on success and on failure.
            if (connection != null) connection.disconnect();
        }
        return null;
    }

    /**
     * Writes the episode, path and reason to the crash log. It also records a "download_failed"
     * analytics event, with the reason and the STATUS_FAILED value as strings.
     */
    private void logDownloadFailed(int columnReason, Episode episode, FirebaseAnalytics mFirebaseAnalytics) {
        CommonOperations.crashLog("STATUS_FAILED podcast = " + episode.getPodcast());
        CommonOperations.crashLog("STATUS_FAILED episode = " + episode);
        CommonOperations.crashLog("STATUS_FAILED path = " + episode.getFilePath());
        CommonOperations.crashLog("STATUS_FAILED reason code = " + columnReason);
        Bundle params = new Bundle();
        params.putString("reason", String.valueOf(columnReason));
        params.putString("status", String.valueOf(DownloadManager.STATUS_FAILED));
        mFirebaseAnalytics.logEvent("download_failed", params);
    }

    /**
     * Fallback used when DownloadManager cannot be queried. It checks the file at the path
     * FileOperations.getEpisodeFilePath expects and treats a non-empty file as success. A null
     * downloadInfo or episode returns without sending the completion broadcast.
     */
    private void finalizeDownload(Context context, DownloadInfo downloadInfo) {
        if (downloadInfo != null) {
            Episode episode = downloadInfo.getEpisode();
            if (episode != null) {
                boolean downloaded = false;
                try {
                    File file = new File(FileOperations.getEpisodeFilePath(context, episode, downloadInfo.isShouldBeOnSD()));
                    // Check if the file exists AND has content before proceeding
                    if (file.exists() && file.length() > 0) {
                        episode.setFilename(file.getName());
                        episode.setFilePath(file);
                        // renameFile can return a different File, so existence and size are
                        // checked again on its result.
                        file = FileOperations.renameFile(context, episode);
                        // Double check the renamed file exists and has content
                        if (file.exists() && file.length() > 0) {
                            episode.setFilePath(file);
                            // Same order as the success branch of onReceive: set the state with
                            // false, persist the episode, then set the state again with true.
                            episode.setDownloadState(Episode.DOWNLOAD_STATE_DOWNLOADED, context, false);
                            UserDataManager.getInstance(context).setOrUpdateEpisodeData(episode, false);
                            episode.setDownloadState(Episode.DOWNLOAD_STATE_DOWNLOADED, context, true);
                            if (downloadInfo.isShouldBeOnSD()) {
                                FileOperations.moveEpisodeToSD(context, episode);
                            }
                            if (downloadInfo.showCompleteDownloadingNotification()) {
                                showDownloadedNotification(context, episode);
                            }
                            downloaded = true;
                        }
                    }
                }catch (Exception e) {
                    CommonOperations.crashLog(e);
                    e.printStackTrace();
                }
                // Any path that did not reach the end of the success block resets the episode to
                // NONE. Errors during that reset are ignored, so the broadcast below is still
                // sent.
                if (!downloaded) {
                    try {
                        episode.setDownloadState(Episode.DOWNLOAD_STATE_NONE, context, true);
                        UserDataManager.getInstance(context).setOrUpdateEpisodeData(episode, false);
                    } catch (Exception ignored) {}
                }

                Intent i = new Intent("podcastgo.DOWNLOADED_COMPLETE_ACTION");
                i.setPackage(context.getPackageName());
                context.sendBroadcast(i);
            }

        }
    }

    /**
     * Builds and posts a "downloaded" notification whose id is the episode's int id, so a later
     * notification for the same episode replaces it. The large icon is the podcast artwork fetched
     * over the network, or R.drawable.placeholder if that fails.
     */
    public static void showDownloadedNotification(Context context, Episode episode) {
        CharSequence titleText = "[" + context.getResources().getString(R.string.downloaded).toUpperCase() + "] " + episode.getTitle();
        CharSequence contentText = episode.getPodcast().getCollectionName() + " - " + episode.getTitle() + " " + context.getResources().getString(R.string.downloaded) + ".";
        Bitmap icon = fetchBitmap(episode.getPodcast().getArtworkUrlBig());
        if(icon == null) icon = BitmapFactory.decodeResource(context.getResources(), R.drawable.placeholder);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            createDownloadChannels(context);

        String channelId;
        String group;
        // If the podcast auto-downloads and a notification with this episode's id is already
        // showing, that one is cancelled and the auto channel is used. It is cancelled with 123456
        // passed as the summary id.
        if(episode.getPodcast().isAutoDownload() && NotificationActionReceiver.isNotificationShowed(context, episode.getIntId())){
            NotificationActionReceiver.cancelNotification(context, episode.getIntId(), 123456);
            channelId = "downloaded_auto_channel";
            group = DOWNLOADED_GROUP;
        }else {
            channelId = "downloaded_episodes_channel";
            group = "newpodcast";
        }

        NotificationCompat.Builder mNotifyBuilder = new NotificationCompat.Builder(context, channelId)
                .setSmallIcon(R.drawable.notification)
                .setLargeIcon(icon)
                .setAutoCancel(true)
                .setGroup(group)
                .setGroupSummary(false)
                .setColor(CommonOperations.getColorAccent(context))
                .setContentTitle(titleText)
                .setAutoCancel(true)
                .setContentText(contentText)
                .setStyle(new NotificationCompat.BigTextStyle()
                        .bigText(contentText));


        Intent resultIntent = new Intent(context, PodcastDetailsActivity.class);
        resultIntent.setAction("OPEN_PODCAST_ACTION");
        resultIntent.putExtra("podcastgo.PODCAST_DATA_EXTRA", episode.getPodcast());

        // Back stack: the menu activity below the podcast details
        Intent menuIntent = new Intent(context, MenuActivity.class);
        menuIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

        // getActivities builds a back stack in which the last intent, PodcastDetailsActivity, is
        // shown and MenuActivity lies beneath it. Using the episode id as the request code keeps a
        // separate PendingIntent per episode, and FLAG_UPDATE_CURRENT refreshes the podcast extra
        // on reuse.
        Intent[] intents = new Intent[2];
        intents[0] = menuIntent;
        intents[1] = resultIntent;
        PendingIntent contentIntent =
                PendingIntent.getActivities(context, episode.getIntId(), intents, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        mNotifyBuilder.setContentIntent(contentIntent);

        // 115 stays only if getIntId throws.
        int notifyId = 115;
        try {
            notifyId = episode.getIntId();
        } catch (Exception ignored) {
        }

        // mId allows you to update the notification later on.
        NotificationManagerCompat.from(context).notify(notifyId, mNotifyBuilder.build());
    }

    /**
     * Runs on the receiving thread and returns right after starting the worker thread; all status
     * handling happens on that thread.
     */
    @Override
    public void onReceive(final Context context, Intent intent) {
        PreferenceDataManager.setUserId(context);
        KLog.d("DOWNLOADING onReceive");
        MyUtils.appendLog("DOWNLOADING onReceive");
        CommonOperations.crashLog("device = " + Build.DEVICE);
        // Debug logging is isolated so that a failure there cannot stop the download from being
        // handled.
        try {
            logDownloadDebugInfo(context, intent);
        } catch (Exception ignored){}

        // Bound to the looper of the thread running onReceive. The worker thread posts toasts and
        // some service starts through it.
        final Handler handler = new Handler(Looper.myLooper());
        new Thread(() -> {
            //check status of the download
            long referenceId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
            KLog.d("DOWNLOADING onReceive reference = " + referenceId);
            MyUtils.appendLog("DOWNLOADING onReceive reference = " + referenceId);

            DownloadInfo downloadInfo;
            // Download ids the app never recorded, such as other apps' downloads, are ignored.
            if(!UserDataManager.getInstance(context).isDownloadInfo(referenceId)) {
                UserDataManager.getInstance(context).finishInstance();
                return;
            }

            downloadInfo = UserDataManager.getInstance(context).getDownloadInfo(referenceId);
            if (downloadInfo == null) return;
            // Removing the info before processing means a repeated broadcast for the same id stops
            // at the check above.
            UserDataManager.getInstance(context).removeDownloadInfo(downloadInfo);

            DownloadManager.Query ImageDownloadQuery = new DownloadManager.Query();
            //set the query filter to our previously Enqueued download
            ImageDownloadQuery.setFilterById(referenceId);

            //Query the download manager about downloads that have been requested.
            Cursor cursor = null;
            DownloadManager manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
            try {
                // If the query throws or returns null, finalizeDownload judges the result from the
                // file on disk instead.
                cursor = manager.query(ImageDownloadQuery);
            } catch (Exception e) {
                CommonOperations.crashLog(e);
                e.printStackTrace();
                finalizeDownload(context, downloadInfo);
                UserDataManager.getInstance(context).finishInstance();
                return;
            }

            if (cursor == null) {
                KLog.w("DownloadManager query returned null cursor for reference = " + referenceId);
                finalizeDownload(context, downloadInfo);
                UserDataManager.getInstance(context).finishInstance();
                return;
            }

            // On an empty cursor moveToFirst fails and getInt throws. That case is treated as the
            // download having been cancelled from the system notification.
            cursor.moveToFirst();
            int columnIndex = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS);

            int status;
            try {
                status = cursor.getInt(columnIndex);
                KLog.d("download status = " + status);
            } catch (CursorIndexOutOfBoundsException e){
                KLog.d("cancelled from notification");
                e.printStackTrace();
                cursor.close();
                handler.post(() -> DownloadEpisodeService.startActionCancelDownloadEpisode(context, downloadInfo.getEpisode()));
                return;
            }

            int columnReason;
            try {
                // The reason defaults to 0 if it cannot be read.
                columnReason = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_REASON));
            } catch (CursorIndexOutOfBoundsException e){
                columnReason = 0;
            }

            Episode episode = downloadInfo.getEpisode();
            if(episode == null) { cursor.close(); return; }
            // The episode is persisted once before branching on the status.
            UserDataManager.getInstance(context).setOrUpdateEpisodeData(episode, false);

            FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);
            Bundle params = new Bundle();

            switch (status) {
                case DownloadManager.STATUS_SUCCESSFUL:
                    KLog.w("DOWNLOADING SUCCESSFUL: " + columnReason);
                    @SuppressLint("Range") String uriStr = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
                    cursor.close();
                    uriStr = Uri.decode(uriStr);
                    CommonOperations.crashLog("uriFilePath = " + uriStr);
                    KLog.w("uriFilePath = " + uriStr);
                    episode.setFilename(FilenameUtils.getName(uriStr));
                    File file;
                    try {
                        file = new File(new URI(uriStr));
                    } catch (IllegalArgumentException | URISyntaxException e) {
                        CommonOperations.crashLog(e);
                        e.printStackTrace();
                        file = new File(uriStr.replace("file://", ""));
                    }
                    episode.setFilePath(file);
                    KLog.w("file = " + file);
                    KLog.d(file.length());
                    // An empty file is deleted and the episode is re-requested through
                    // FetchDownloadService.
                    if(file.length() == 0){
                        FileOperations.deleteFile(file);
                        FetchDownloadService.startActionDownloadEpisode(context, episode, false, downloadInfo.isShouldBeOnSD(), downloadInfo.showCompleteDownloadingNotification());
                        return;
                    }

                    file = FileOperations.renameFile(context, episode);
                    // Add check to ensure renamed file exists and has content
                    if (!file.exists() || file.length() <= 0) {
                        KLog.e("Downloaded file doesn't exist after rename: " + file.getAbsolutePath());
                        episode.setDownloadState(Episode.DOWNLOAD_STATE_NONE, context, true);
                        UserDataManager.getInstance(context).setOrUpdateEpisodeData(episode, false);
                        handler.post(() -> Toast.makeText(context, R.string.downloading_failed, Toast.LENGTH_LONG).show());
                        break;
                    }

                    episode.setFilePath(file);

                    // Under 150 bytes with tries 0 to 2, the episode is re-downloaded with
                    // tries+1. From 3 tries on, checkServerError decides, and a small file with no
                    // "error" line is accepted. Example: tries=2 and an 80-byte file start attempt
                    // 3; if the next result is small too, its first line is checked.
                    int tryNumber = downloadInfo.getTries();
                    // A very small file is either an incomplete download or a server error page
                    if(file.length() < 150) {
                        if(tryNumber < 3) {
                            handler.post(() -> DownloadEpisodeService.startActionDownloadEpisode(context, downloadInfo.getEpisode(), PreferenceDataManager.isAllowMobileDataUpdates(context), tryNumber + 1, false, downloadInfo.showCompleteDownloadingNotification()));
                            return;
                        }
                        if (checkServerError(context, downloadInfo)) {
                            handler.post(() -> {
                                Toast.makeText(context, "Server error. Please try again later.", Toast.LENGTH_LONG).show();
                                DownloadEpisodeService.startActionCancelDownloadEpisode(context, episode);
                            });
                            return;
                        }
                    }
                    // The Toast must be shown on the Handler's looper, since the worker thread has
                    // none.
                    handler.post(() -> Toast.makeText(context, episode.getTitle() + " " + context.getString(R.string.downloaded) + "!", Toast.LENGTH_SHORT).show());

                    episode.setDownloadState(Episode.DOWNLOAD_STATE_DOWNLOADED, context, false);
                    UserDataManager.getInstance(context).setOrUpdateEpisodeData(episode, false);
                    episode.setDownloadState(Episode.DOWNLOAD_STATE_DOWNLOADED, context, true);
                    if(downloadInfo.isShouldBeOnSD()) {
                        FileOperations.moveEpisodeToSD(context, episode);
                    }
                    params.putString("reason", String.valueOf(columnReason));
                    mFirebaseAnalytics.logEvent("download_success", params);
                    break;
                // Failure retries depend on the reason code and the try count stored in
                // DownloadInfo. Insufficient space and an HTTP 404 reason skip every retry.
                case DownloadManager.STATUS_FAILED:
                    cursor.close();
                    int numberOfTries = downloadInfo.getTries();

                    KLog.d("Downloading failed: Reson = " + columnReason + " Status = " + status + " Episode = " + episode + " moveToSD = " + PreferenceDataManager.isMoveToSD(context));
                    KLog.w("DOWNLOADING FAILED: " + columnReason);

                    int finalColumnReason1 = columnReason;

                    // Insufficient space and HTTP 404 are not retried
                    if (columnReason != DownloadManager.ERROR_INSUFFICIENT_SPACE && columnReason != 404) {
                        // ERROR_UNKNOWN and ERROR_FILE_ERROR retry at once for tries 0 and 1. At
                        // try 2 they switch to FetchDownloadService. At 3 or more they drop to the
                        // final failure below.
                        if (columnReason == DownloadManager.ERROR_UNKNOWN || columnReason == DownloadManager.ERROR_FILE_ERROR) {
                            if (numberOfTries < 2) {
                                DownloadEpisodeService.startActionDownloadEpisode(context, downloadInfo.getEpisode(), PreferenceDataManager.isAllowMobileDataUpdates(context), numberOfTries + 1, false, downloadInfo.showCompleteDownloadingNotification());
                                return;
                            }
                            if (numberOfTries == 2) {
                                logDownloadFailed(finalColumnReason1, episode, mFirebaseAnalytics);
                                FetchDownloadService.startActionDownloadEpisode(context, episode, false, downloadInfo.isShouldBeOnSD(), downloadInfo.showCompleteDownloadingNotification());
                                return;
                            }
                        }
                        // Other reasons wait tries×1000 ms before retrying. For example, tries=1
                        // retries after 1000 ms with tries=2, and tries=2 hands off to
                        // FetchDownloadService after 2000 ms.
                        if (numberOfTries < 3) {
                            final int downloadNumber = numberOfTries;
                            // A main-looper Handler is used because the worker thread has no
                            // looper to run delayed work.
                            Handler mHandler = new Handler(Looper.getMainLooper());
                            mHandler.postDelayed(() -> {
                                if (downloadNumber == 2) {
                                    logDownloadFailed(finalColumnReason1, episode, mFirebaseAnalytics);
                                    FetchDownloadService.startActionDownloadEpisode(context, episode, false, downloadInfo.isShouldBeOnSD(), downloadInfo.showCompleteDownloadingNotification());
                                } else {
                                    // This call uses the shorter overload, which does not pass the
                                    // notification flag.
                                    DownloadEpisodeService.startActionDownloadEpisode(context, downloadInfo.getEpisode(), PreferenceDataManager.isAllowMobileDataUpdates(context), downloadNumber + 1);
                                }
                            }, downloadNumber * 1000);
                            return;
                        }
                    }
                    // Final failure: the Toast shows the reason code, and insufficient space also
                    // triggers handleInsufficientSpace. The episode is then reset, removed from
                    // disk, persisted and logged.
                    handler.post(() -> {
                        Toast.makeText(context, episode.getTitle() + " " + context.getString(R.string.downloading_failed) + " (error code: " + finalColumnReason1 + ")", Toast.LENGTH_LONG).show();
                        if (finalColumnReason1 == DownloadManager.ERROR_INSUFFICIENT_SPACE) {
                            handleInsufficientSpace(context, downloadInfo);
                        }
                    });
                    episode.setDownloadState(Episode.DOWNLOAD_STATE_NONE, context, true);
                    episode.deleteFromDisk();
                    UserDataManager.getInstance(context).setOrUpdateEpisodeData(episode, false);
                    logDownloadFailed(finalColumnReason1, episode, mFirebaseAnalytics);
                    break;
                // Statuses other than successful and failed only close the cursor before the
                // completion broadcast.
                default:
                    cursor.close();
                    break;
            }
            if(status == DownloadManager.STATUS_SUCCESSFUL && downloadInfo.showCompleteDownloadingNotification()) {
                // Reached on the worker thread, which the artwork fetch inside this method needs.
                showDownloadedNotification(context, episode);
            }
            // Tell listeners that the download has been handled
            Intent i = new Intent("podcastgo.DOWNLOADED_COMPLETE_ACTION");
            // setPackage limits delivery of the completion broadcast to this app's own receivers.
            i.setPackage(context.getPackageName());
            context.sendBroadcast(i);

            UserDataManager.getInstance(context).finishInstance();
        }).start();
    }
}
