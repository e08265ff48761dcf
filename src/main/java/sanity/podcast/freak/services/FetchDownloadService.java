/*
 * Runs episode downloads through one shared Fetch instance, built lazily with a notification
 * manager that also handles finished downloads. Starting a download records the manager type, a
 * DownloadInfo keyed by the Fetch request id, and the in-progress state before enqueueing. The id
 * also goes into the request's extras, so the finish handler can find the DownloadInfo again. On
 * finish, the episode's state and path are updated, the info and the Fetch record are removed, and
 * a completion broadcast is sent; cancelling looks up the same DownloadInfo and cancels and
 * deletes the Fetch download.
 */
package sanity.podcast.freak.services;

import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.socks.library.KLog;
import com.tonyodev.fetch2.Download;
import com.tonyodev.fetch2.Fetch;
import com.tonyodev.fetch2.FetchConfiguration;
import com.tonyodev.fetch2.NetworkType;
import com.tonyodev.fetch2.Priority;
import com.tonyodev.fetch2.Request;
import com.tonyodev.fetch2core.Extras;

import java.io.File;
import java.util.HashMap;

import sanity.itunespodcastcollector.podcast.data.DownloadInfo;
import sanity.itunespodcastcollector.podcast.data.DownloadManagerInfo;
import sanity.itunespodcastcollector.podcast.data.Episode;
import sanity.podcast.freak.CommonOperations;
import sanity.podcast.freak.FileOperations;
import sanity.podcast.freak.R;
import sanity.podcast.freak.UserDataManager;
import sanity.podcast.freak.receivers.DownloadedReceiver;

public class FetchDownloadService {
    /**
     * Shared by all methods and returned by the notification manager built in
     * buildFetchConfiguration; assigned only from getFetchInstance.
     */
    private static Fetch fetchInstance;
    /**
     * Stays true after the first build; a null instance still forces a rebuild.
     */
    private static boolean fetchInitialized;

    /**
     * Uses the shared instance, building it without analytics if none exists. Fetch ids are ints, so the
     * stored long reference is narrowed. Cancel stops the transfer, and delete removes its record
     * and file.
     */
    public static void cancelDownloadEpisode(Context context, Episode episode) {
        fetchInstance = getFetchInstance(context, null);
        DownloadInfo dInfo = UserDataManager.getInstance(context).getDownloadInfo(episode);
        // Without stored info there is nothing to cancel, but the data manager instance is still
        // finished.
        if(dInfo==null){
            UserDataManager.getInstance(context).finishInstance();
            return;
        }
        fetchInstance.cancel((int)dInfo.getDownloadReference());
        fetchInstance.delete((int) dInfo.getDownloadReference());
        KLog.d("handleActionCancelDownload");
        CommonOperations.crashLog("handleActionCancelDownload "+episode);
        UserDataManager.getInstance(context).finishInstance();
    }

    /**
     * Allows up to three downloads at once under the FetchDownloader namespace. The analytics
     * object is captured here, so fetch success and failure events are logged only if the instance
     * was first built by startActionDownloadEpisode rather than by a cancel, which passes null.
     */
    private static FetchConfiguration buildFetchConfiguration(Context context, FirebaseAnalytics mFirebaseAnalytics) {
        return new FetchConfiguration.Builder(context)
                .setDownloadConcurrentLimit(3)
                .setNamespace("FetchDownloader")
                .setNotificationManager(new MyFetchNotificationManager(context) {
                    @Override
                    public Fetch getFetchInstanceForNamespace(@NonNull String namespace) {
                        // Returns the static instance whatever namespace is asked for.
                        return fetchInstance;
                    }
                    @Override
                    public void onDownloadingFinished(@NonNull Download download) {
                        // Reads back the DownloadInfo reference that was put into the extras at
                        // enqueue time; the result is 0 when the key is absent.
                        long downloadReference = download.getExtras().getLong("downloadreference", 0);
                        DownloadInfo downloadInfo = UserDataManager.getInstance(context).getDownloadInfo(downloadReference);
                        if(downloadInfo!=null) {
                            Episode episode = downloadInfo.getEpisode();

                            // FAILED has no break: after the toast and event, it continues into
                            // CANCELLED and resets the state to none.
                            switch (download.getStatus()) {
                                case COMPLETED:
                                    episode.setDownloadState(Episode.DOWNLOAD_STATE_DOWNLOADED);
                                    episode.setFilePath(new File(download.getFile()));
                                    FileOperations.renameFile(context, episode);
                                    if(downloadInfo.showCompleteDownloadingNotification()) {
                                        DownloadedReceiver.showDownloadedNotification(context, episode);
                                    }

                                    if(mFirebaseAnalytics!=null) {
                                        mFirebaseAnalytics.logEvent("downloading_fetch_suc", null);
                                    }

                                    break;
                                case FAILED:
                                    KLog.d("fetch failed");
                                    Toast.makeText(context, episode.getTitle() + " " + context.getString(R.string.downloading_failed_file_not_found), Toast.LENGTH_LONG).show();
                                    if(mFirebaseAnalytics!=null) {
                                        mFirebaseAnalytics.logEvent("downloading_fetch_fail", null);
                                    }
                                case CANCELLED:
                                    episode.setDownloadState(Episode.DOWNLOAD_STATE_NONE);
                                    break;
                                default:
                                    break;
                            }

                            // The episode is saved, its info is removed and the Fetch record is
                            // dropped for every status, including ones the switch leaves
                            // unchanged.
                            UserDataManager.getInstance(context).setOrUpdateEpisodeData(episode, false);
                            UserDataManager.getInstance(context).removeDownloadInfo(downloadInfo);
                            //Fetch keeps the download information until it is removed
                            fetchInstance.remove(download.getId());
                        }
                        // The completion broadcast is sent even when no DownloadInfo matched the
                        // reference.
                        UserDataManager.getInstance(context).finishInstance();
                        Intent updateIntent=new Intent("podcastgo.DOWNLOADED_COMPLETE_ACTION");
                        updateIntent.setPackage(context.getPackageName());
                        context.sendBroadcast(updateIntent);
                    }
                }).build();
    }

    /**
     * Synchronized so that concurrent callers build at most one instance; later calls return the
     * existing one and ignore their analytics argument.
     */
    private static synchronized Fetch getFetchInstance(Context context, FirebaseAnalytics mFirebaseAnalytics) {
        if (!fetchInitialized || fetchInstance == null) {
            FetchConfiguration fetchConfiguration = buildFetchConfiguration(context, mFirebaseAnalytics);
            fetchInstance = Fetch.Impl.getInstance(fetchConfiguration);
            fetchInitialized = true;
        }
        return fetchInstance;
    }

    public static void startActionDownloadEpisode(Context context, Episode episode, boolean mobile, boolean toSD, boolean showDownloadComplete) {
        KLog.d("fetch startActionDownloadEpisode");
        FirebaseAnalytics mFirebaseAnalytics=FirebaseAnalytics.getInstance(context);

        //set which manager were used for that episode
        DownloadManagerInfo dmInfo = new DownloadManagerInfo(episode.realmGet$id(), DownloadEpisodeService.fetchManagerType);
        UserDataManager.getInstance(context).saveDownloadManagerInfo(dmInfo);

        mFirebaseAnalytics.logEvent("downloading_fetch", null);
        fetchInstance = getFetchInstance(context, mFirebaseAnalytics);
        String url = episode.getAudioUrl();
        String filePath = FileOperations.getEpisodeFilePath(context, episode, toSD);
        Request request = new Request(url, filePath);
        request.setPriority(Priority.HIGH);

        // The Fetch request id becomes the DownloadInfo reference: it is the value cast to int for
        // cancel and delete and the value the finish handler matches.
        DownloadInfo dInfo = new DownloadInfo(episode, request.getId());
        episode.setDownloadState(Episode.DOWNLOAD_STATE_IN_PROGRESS);
        dInfo.setShouldBeOnSD(toSD);
        dInfo.showCompleteDownloadingNotification(showDownloadComplete);

        // State is saved before enqueueing, so a Fetch error must undo it, as the error callback
        // below does.
        UserDataManager.getInstance(context).saveDownloadInfo(dInfo);
        UserDataManager.getInstance(context).setOrUpdateEpisodeData(episode, false);
        UserDataManager.getInstance(context).finishInstance();

        HashMap<String, String> extrasMap = new HashMap<>();
        // Stored as a string in the extras; the finish handler reads it back with getLong.
        extrasMap.put("downloadreference", String.valueOf(dInfo.getDownloadReference()));
        request.setExtras(new Extras(extrasMap));

        //set which network allows
        if (mobile) {
            // Unlike the DownloadManager path, there is no safe-downloading check here: the mobile
            // flag alone decides the network type.
            request.setNetworkType(NetworkType.ALL);
        } else {
            request.setNetworkType(NetworkType.WIFI_ONLY);
        }

        //remove any earlier download with the same id before enqueueing
        fetchInstance.delete(request.getId());

        // Success only broadcasts UPDATE_ACTION; the DownloadInfo saved above is kept after both
        // success and error.
        fetchInstance.enqueue(request, updatedRequest -> {
            Intent updateIntent=new Intent("podcastgo.UPDATE_ACTION");
            updateIntent.setPackage(context.getPackageName());
            context.sendBroadcast(updateIntent);
            KLog.d("fetch");
        }, error -> {
            KLog.d("fetch");
            episode.setDownloadState(Episode.DOWNLOAD_STATE_NONE);
            UserDataManager.getInstance(context).setOrUpdateEpisodeData(episode,false);
            UserDataManager.getInstance(context).finishInstance();
        });

    }

}
