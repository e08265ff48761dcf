/*
 * Checks subscribed podcast feeds for episodes not yet in the local Realm store, saves them, and
 * optionally posts them to a server, starts downloads and shows a grouped notification. Callers
 * enter through startActionUpdate or startActionUpdateList, which either run the work directly,
 * start this IntentService with extras, or fan a shuffled podcast list out over up to
 * MAX_THREAD_NUM low-priority threads. Each podcast goes through updatePodcastEpisodes, which
 * compares feed episodes with stored ones, copies changed fields into the store inside Realm
 * transactions, and keeps only unknown episodes as new. UserDataManager.finishInstance is called
 * after each single-podcast update, and a list update ends with a package-local SUB_UPDATE_ACTION
 * broadcast.
 */
package sanity.podcast.freak.services;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;

import androidx.annotation.RequiresApi;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.socks.library.KLog;

import io.realm.Realm;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;

import sanity.itunespodcastcollector.podcast.MyUtils;
import sanity.itunespodcastcollector.podcast.collector.EpisodeCollector;
import sanity.itunespodcastcollector.podcast.data.Episode;
import sanity.itunespodcastcollector.podcast.data.EpisodePlaylist;
import sanity.itunespodcastcollector.podcast.data.Podcast;
import sanity.podcast.freak.CommonOperations;
import sanity.podcast.freak.FileOperations;
import sanity.podcast.freak.PreferenceDataManager;
import sanity.podcast.freak.R;
import sanity.podcast.freak.UserDataManager;
import sanity.podcast.freak.activities.MenuActivity;
import sanity.podcast.freak.activities.PodcastDetailsActivity;
import sanity.podcast.freak.my.server.RetrofitHandler;
import sanity.podcast.freak.receivers.NotificationActionReceiver;

/**
 * Runs as an IntentService, so intents sent through startService are handled one at a time on its
 * worker thread, while the static entry points can also run the same work on the caller's thread
 * or on plain threads.
 */
public class UpdateNewSubscribedEpisodesService extends IntentService {
    public static final String CHANNEL_ID = "new_episodes_channel";
    public static final String NEWPODCAST_GROUP = "newpodcast";
    /**
     * Has the same value as SUMMARY_GROUP_NOTIFICATION_ID, so the id passed to
     * NotificationActionReceiver as EXTRA_SUMMARY_ID matches the summary notification that
     * showSummaryNotification posts.
     */
    public static final int SUMMARY_ID = 123456;

    public UpdateNewSubscribedEpisodesService() {
        // IntentService uses this name for its worker thread.
        super("UpdateNewSubscribedEpisodesService");
    }

    /**
     * Caps how many partitions, and therefore threads, updatePodcastsInThreads creates, and also
     * scales its per-thread join timeout (4 × 3500 = 14000 ms).
     */
    public static final int MAX_THREAD_NUM = 4;

    private static void updatePodcastEpisodes(Context context, Podcast podcastData, boolean showNotification, boolean downloadNewEpisodes, boolean postEpisodes, boolean updateDb) {
        KLog.i("updating - " + podcastData);


        CommonOperations.crashLog("clearAndUpdateDB = " + updateDb);
        CommonOperations.crashLog("downloadEpisodes = " + downloadNewEpisodes);

        // The podcast must have a last-episode id before the feed is fetched; if none is stored,
        // autosetLastEpisodeId(0) is asked to set one, and when the id is still empty the podcast
        // is skipped without any network call.
        String newEpisodeIndication = podcastData.getLastEpisodeId();

        if (newEpisodeIndication == null || newEpisodeIndication.isEmpty()) {
            podcastData.autosetLastEpisodeId(0);
            newEpisodeIndication = podcastData.getLastEpisodeId();
            CommonOperations.crashLog("autosetLastEpisodeId");
        }
        if (newEpisodeIndication.isEmpty()) {
            return;
        }

        EpisodeCollector collector = new EpisodeCollector();

        List<Episode> episodes;

        // Episodes parsed from the feed; a null or empty result ends the update before the podcast
        // record is saved.
        episodes = collector.getEpisodesFromUrl(podcastData.getFeedUrl(), podcastData);


        if (episodes == null || episodes.size() <= 0) {
            return;
        }
        // The track count is the full feed size, taken before episodes without audio or already
        // stored are removed below.
        podcastData.setTrackCount(episodes.size());


        Iterator itr = episodes.iterator();
        // The server handler exists only when posting is enabled; every later use of handler sits
        // behind a postEpisodes check.
        RetrofitHandler handler = (postEpisodes)?new RetrofitHandler(context):null;
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);
        while (itr.hasNext()) {
            Episode episode = (Episode) itr.next();

            // Feed entries without an audio URL are dropped from the list, so they are never
            // saved, posted or downloaded.
            if (episode.getAudioUrl() == null) {
                itr.remove();
                continue;
            }

            // A stored match with a null audio URL falls through the block below and is not
            // removed, so that feed episode is then handled as new.
            Episode storedEpisode = UserDataManager.getInstance(context).getEpisodeDataByIDOrAny(episode, false);

            if (storedEpisode != null && storedEpisode.getAudioUrl() != null) {
                episode.setNew(true);

            // Any exception in the guid comparison, for example from a null guid, is printed and
            // the audio-URL check still runs.
            try {
                if (!episode.getGuid().equals(storedEpisode.getGuid())){
                    UserDataManager.getInstance(context).getRealm().executeTransaction(realm -> copyGuid(storedEpisode, episode, realm));
                    if(postEpisodes){
                        handler.editEpisodeDetailed(episode);
                        KLog.d("urlchanged");
                    }
                }
            }catch (Exception e){
                e.printStackTrace();
            }

                // The stored audio URL is overwritten whenever the full strings differ, but the
                // server edit is sent only when they still differ after
                // CommonOperations.removeUrlParameters is applied to both.
                if (!storedEpisode.getAudioUrl().equals(episode.getAudioUrl())) {
                    String storedUrl = CommonOperations.removeUrlParameters(storedEpisode.getAudioUrl());
                    String feedUrl = CommonOperations.removeUrlParameters(episode.getAudioUrl());

                    UserDataManager.getInstance(context).getRealm().executeTransaction(realm -> copyAudioUrl(storedEpisode, episode, realm));

                    if (!storedUrl.equals(feedUrl)) {
                        if(postEpisodes){
                            handler.editEpisodeDetailed(episode);
                        }

                    }
                    KLog.d("urlchanged");
                }

                Random rn = new Random();

                // Each known episode flips a coin while updateDb is true; once a flip returns
                // false, updateDb stays false for the rest of this podcast's episodes, so with
                // three known episodes the third is compared with probability 1/2 × 1/2 × 1/2 =
                // 1/8 at most.
                if(updateDb){
                    updateDb = rn.nextBoolean();
                }


                // The else-if chain handles only the first differing field in the order summary,
                // published date, image URL, title, so an episode whose summary and title both
                // changed gets only its summary copied on this run.
                if (updateDb) {
                    try {


                        CommonOperations.crashLog("dbEpisode = " + storedEpisode);
                        if (!episode.getSummary().equals(storedEpisode.getSummary())) {
                            KLog.w("summary changes");
                            Bundle bundle = new Bundle();
                            bundle.putString("change", "summary");
                            mFirebaseAnalytics.logEvent("episode_data_chage", bundle);
                            UserDataManager.getInstance(context).getRealm().executeTransaction(realm -> copySummary(storedEpisode, episode, realm));
                            // Summary, date and image changes are posted only when rn.nextInt(10)
                            // returns 1, roughly one time in ten, while title changes below are
                            // posted every time posting is enabled.
                            if(postEpisodes && rn.nextInt(10) == 1){
                                handler.editEpisodeDetailed(episode);
                            }
                        } else if (!episode.getOrGeneratePublishedDate().equals(storedEpisode.getOrGeneratePublishedDate())) {
                            KLog.w("getOrGeneratePublishedDate changes");
                            Bundle bundle = new Bundle();
                            bundle.putString("change", "date");
                            mFirebaseAnalytics.logEvent("episode_data_chage", bundle);
                            UserDataManager.getInstance(context).getRealm().executeTransaction(realm -> copyPublishedDate(storedEpisode, episode, realm));
                            if(postEpisodes){
                                if(postEpisodes && rn.nextInt(10) == 1){
                                    handler.editEpisodeDetailed(episode);
                                }
                            }
                        } else if (!episode.getImageUrl().equals(storedEpisode.getImageUrl())) {
                            KLog.w("getImageUrl changes");
                            Bundle bundle = new Bundle();
                            bundle.putString("change", "image");
                            mFirebaseAnalytics.logEvent("episode_data_chage", bundle);
                            UserDataManager.getInstance(context).getRealm().executeTransaction(realm -> copyImageUrl(storedEpisode, episode, realm));
                            if(postEpisodes){
                                if(postEpisodes && rn.nextInt(10) == 1){
                                    handler.editEpisodeDetailed(episode);
                                }
                            }
                        }  else if (!episode.getTitle().equals(storedEpisode.getTitle())) {
                            KLog.w("getTitle changes");
                            Bundle bundle = new Bundle();
                            bundle.putString("change", "title");
                            mFirebaseAnalytics.logEvent("episode_data_chage", bundle);
                            UserDataManager.getInstance(context).getRealm().executeTransaction(realm -> copyTitle(storedEpisode, episode, realm));
                            if(postEpisodes){
                                   handler.editEpisodeDetailed(episode);
                            }

                        }
                    } catch (Exception e) {
                        // If a comparison throws, for instance when a getter returns null, the
                        // feed summary is still copied over the stored one before the failure is
                        // logged.
                        UserDataManager.getInstance(context).getRealm().executeTransaction(realm -> copySummaryAfterException(storedEpisode, episode, realm));
                        e.printStackTrace();
                        CommonOperations.crashLog(e);
                    } catch (Error e) {
                        // Errors get the same summary copy and are wrapped in an Exception because
                        // crashLog is called here with an Exception.
                        UserDataManager.getInstance(context).getRealm().executeTransaction(realm -> copySummaryAfterError(storedEpisode, episode, realm));
                        e.printStackTrace();
                        CommonOperations.crashLog(new Exception("Error " + e));
                    }
                }

                // Every episode that already exists in the store is removed, so after the loop the
                // list holds only new episodes.
                itr.remove();
            }
        }

        // Only new episodes reach this block, and each is marked new before being stored and, when
        // enabled, posted as one list.
        if (!episodes.isEmpty()) {
            podcastData.setLastUsedDate(new Date());
            for (Episode episode : episodes) {
                episode.getOrGeneratePublishedDate();
                episode.setNew(true);
            }

            UserDataManager.getInstance(context).addNewSubscribedEpisodes(episodes);
            if (postEpisodes){
                handler.postEpisodeList(episodes);
            }

            // Downloads start when the caller asked for them or the podcast is set to
            // auto-download; the mobile-data allowance comes from isAllowMobileDataUpdates in the
            // first case and from isSafeDownloading in the second.
            if (downloadNewEpisodes || podcastData.isAutoDownload()) {
                for (Episode episode : episodes) {
                    boolean allowmobileData = false;

                    if (downloadNewEpisodes) {
                        allowmobileData = PreferenceDataManager.isAllowMobileDataUpdates(context);
                    } else {
                        allowmobileData = PreferenceDataManager.isSafeDownloading(context);

                    }

                    // Only episodes for which getDaysDif() returns less than 30 are queued, so new
                    // entries with a larger value are stored without a download.
                    if (episode.getDaysDif() < 30) {
                        DownloadEpisodeService.startActionDownloadEpisode(context, episode, allowmobileData);
                    }
                }
            }
            if (!episodes.isEmpty()) {
                boolean shouldNotify = showNotification;
                // A notification needs both the caller's flag and the user's check-subscribed
                // preference.
                if(shouldNotify &&
                        PreferenceDataManager.isCheckSubscribed(context))
                    showNotification(context, episodes);
            }
        }

        // The podcast record is saved even when no new episode was found, which stores the track
        // count set above.
        UserDataManager.getInstance(context).updatePodcast(context, podcastData);

        KLog.i("updating finished - " + podcastData);
    }


    /**
     * Splits a list into views over the original, giving the last part the remainder; for 10 items
     * and 4 parts, partsize is 2 and the parts are [0,2), [2,4), [4,6) and [6,10).
     */
    static List partitionList(List list, int parts) {
        List<List> partitions = new LinkedList<List>();
        int partsize = (int) (list.size() / parts);

        // With fewer items than parts, each item gets its own part, for example 3 items become
        // three one-item lists; an empty list yields no parts.
        if (partsize == 0) {
            partsize = 1;
            parts = list.size();
        }
        for (int i = 0; i < parts; i++) {
            if (i == parts - 1) {
                partitions.add(list.subList(i * partsize, list.size()));
            } else {
                partitions.add(list.subList(i * partsize, (i + 1) * partsize));
            }
        }
        return partitions;
    }

    private static void updatePodcastsInThreads(Context context, ArrayList<Podcast> podcasts, boolean showNotification, boolean downloadNewEpisodes, boolean clearAndUpdateDB) {
        final FirebaseRemoteConfig mFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance();

        // An empty list returns before any thread is made, so no SUB_UPDATE_ACTION broadcast is
        // sent.
        if (podcasts.size() == 0) {
            return;
        }

        List<Thread> threads = new ArrayList<>();

        // Shuffling changes the list passed in; the partitions are subList views of this shuffled
        // order.
        Collections.shuffle(podcasts);

        List<List> portions = partitionList(podcasts, MAX_THREAD_NUM);

        CommonOperations.crashLog("update podcasts.size = " + podcasts.size());
        CommonOperations.crashLog("update pats.size = " + portions.size());

        for (List list : portions) {
            // Each thread updates its podcasts one after another, so a list of 10 podcasts runs as
            // 4 threads holding 2, 2, 2 and 4 podcasts.
            Thread thread = new Thread(() -> {
                updatePodcastBatch(list, context, showNotification, downloadNewEpisodes, mFirebaseRemoteConfig, clearAndUpdateDB);
            });
            thread.setPriority(Thread.MIN_PRIORITY);
            threads.add(thread);
            thread.start();
            try {
                // Starts are spaced 50 ms apart, and an interrupt during the pause is only
                // printed.
                Thread.sleep(50);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        for (Thread thread : threads) {
            try {
                // Each join waits at most 14000 ms, so this method can block for up to 56 seconds
                // with four threads; a thread still running after its timeout keeps working after
                // the broadcast below is sent.
                thread.join(MAX_THREAD_NUM * 3500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        // Runs only after the waits above, whether or not every thread has finished.
        UserDataManager.handleBigRealmFile(context);

        KLog.d("updating finished");
        Intent intent = new Intent();
        // Setting the package limits delivery of the broadcast to receivers inside this app.
        intent.setPackage(context.getPackageName());
        intent.setAction(SUB_UPDATE_ACTION);
        context.sendBroadcast(intent);

        MyUtils.appendLog("file number on phone handleActionUpdateList = " + FileOperations.getAllFilesOnStorage(context).size());
    }

    /**
     * The copy helpers below run inside executeTransaction and change the stored episode passed as
     * storedEpisode. The realm argument exists only to fit the transaction lambda.
     */
    private static void copyImageUrl(Episode storedEpisode, Episode episode, Realm realm) {
        storedEpisode.setImageUrl(episode.getImageUrl());
    }
    private static void copyTitle(Episode storedEpisode, Episode episode, Realm realm) {
        storedEpisode.setTitle(episode.getTitle());
    }
    private static void copySummaryAfterException(Episode storedEpisode, Episode episode, Realm realm) {
        storedEpisode.setSummary(episode.getSummary());
    }

    private static void copySummaryAfterError(Episode storedEpisode, Episode episode, Realm realm) {
        storedEpisode.setSummary(episode.getSummary());
    }

    private static void copyPublishedDate(Episode storedEpisode, Episode episode, Realm realm) {
        storedEpisode.setPublishedDate(episode.getOrGeneratePublishedDate());
    }

    private static void copyGuid(Episode storedEpisode, Episode episode, Realm realm) {
        storedEpisode.setGuid(episode.getGuid());
    }

    private static void copyAudioUrl(Episode storedEpisode, Episode episode, Realm realm) {
        storedEpisode.setAudioUrl(episode.getAudioUrl());
    }

    private static void copySummary(Episode storedEpisode, Episode episode, Realm realm) {
        storedEpisode.setSummary(episode.getSummary());
    }

    /**
     * Action of the broadcast sent when a list update has finished waiting on its threads.
     */
    private final static String SUB_UPDATE_ACTION = "podcastgo.SUB_UPDATE_ACTION";

    /**
     * Updates one podcast; a null context does nothing.
     */
    public static void startActionUpdate(Context context, Podcast podcastData, boolean showNotification, boolean downloadNewEpisodes, boolean clearAndUpdateDB) {
        final FirebaseRemoteConfig mFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance();

        if (context == null) {
            return;
        }
        // On Android O and later the update runs on the calling thread and blocks it for the
        // network fetch and Realm writes, while older versions start this service with the podcast
        // as a Parcelable extra.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The remote-config flag post_episodes_to_db is read at call time to decide whether
            // new and changed episodes are sent to the server.
            updatePodcastEpisodes(context, podcastData, showNotification, downloadNewEpisodes, mFirebaseRemoteConfig.getBoolean("post_episodes_to_db"), clearAndUpdateDB);
            UserDataManager.getInstance(context).finishInstance();
        }else {
            Intent intent = new Intent(context, UpdateNewSubscribedEpisodesService.class);
            intent.setAction(ACTION_UPDATE);
            intent.putExtra(EXTRA_PODCASTS, podcastData);
            intent.putExtra(EXTRA_SHOW_NOTIFICATION, showNotification);
            intent.putExtra(EXTRA_DOWNLOAD_NEW_EPISODES, downloadNewEpisodes);
            intent.putExtra(EXTRA_CLEAR_AND_UPDATE_DB, clearAndUpdateDB);
            context.startService(intent);
        }
    }

    /**
     * Copies the caller's list first, so the shuffle in updatePodcastsInThreads does not reorder
     * the caller's own list.
     */
    public static void startActionUpdateList(Context context, List<Podcast> podcasts, boolean showNotification, boolean downloadNewEpisodes, boolean runInService, boolean runInThread, boolean clearAndUpdateDB) {
        if (context == null) {
            return;
        }

        ArrayList<Podcast> list = new ArrayList<>();

        list.addAll(podcasts);

        // When both runInService and runInThread are true the service wins; when both are false
        // the threaded update runs and blocks on the calling thread.
        if (runInService) {
            Intent intent = new Intent(context, UpdateNewSubscribedEpisodesService.class);
            intent.setAction(ACTION_UPDATE_LIST);
            intent.putParcelableArrayListExtra(EXTRA_PODCASTS, list);
            intent.putExtra(EXTRA_SHOW_NOTIFICATION, showNotification);
            intent.putExtra(EXTRA_DOWNLOAD_NEW_EPISODES, downloadNewEpisodes);
            intent.putExtra(EXTRA_CLEAR_AND_UPDATE_DB, clearAndUpdateDB);
            context.startService(intent);
        } else if (runInThread) {
            Thread thread = new Thread(() -> {
                        updatePodcastListNow(context, list, showNotification, downloadNewEpisodes, clearAndUpdateDB);
                    }
            );
            thread.setPriority(Thread.MIN_PRIORITY);
            thread.start();
            try {
                // The caller waits at most 15 seconds; the update thread keeps running after that
                // if it has not finished.
                thread.join(15000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        } else {
            updatePodcastsInThreads(context, list, showNotification, downloadNewEpisodes, clearAndUpdateDB);
        }
    }

    private static void updatePodcastListNow(Context context, ArrayList<Podcast> podcasts, boolean showNotification, boolean downloadNewEpisodes, boolean clearAndUpdateDB) {
        updatePodcastsInThreads(context, podcasts, showNotification, downloadNewEpisodes, clearAndUpdateDB);
    }

    /**
     * Calls finishInstance after each podcast, so every podcast in the batch gets its own
     * UserDataManager instance lifecycle on this thread.
     */
    private static void updatePodcastBatch(List<Podcast> podcasts, Context context, boolean showNotification, boolean downloadNewEpisodes, FirebaseRemoteConfig mFirebaseRemoteConfig, boolean clearAndUpdateDB) {
        for (Podcast podcastData : podcasts) {


            updatePodcastEpisodes(context, podcastData, showNotification, downloadNewEpisodes, mFirebaseRemoteConfig.getBoolean("post_episodes_to_db"), clearAndUpdateDB);
            UserDataManager.getInstance(context).finishInstance();
        }
    }

    public static void showNotification(Context context, List<Episode> episodes) {
        // The list must be non-empty, because the podcast, title and notification id all come from
        // the first episode; the only caller in this class checks that first.
        Podcast associatedPodcast = episodes.get(0).getPodcast();

        String title, bigText;
        String summaryText;

        String artUrl = associatedPodcast.getArtworkUrlBig();


        // One episode gives a title naming the podcast and a body with the episode title; two or
        // more give a count-based title and a body built from the podcast name, R.string.has, the
        // count and R.string.new_episodes.
        if (episodes.size() == 1) {
            title = context.getString(R.string.new_episode_of) + associatedPodcast.getCollectionName();
            String newEpisodeName = episodes.get(0).getTitle();

            bigText = newEpisodeName;
            summaryText = newEpisodeName;
        } else {
            summaryText = associatedPodcast.getCollectionName() + context.getString(R.string.has) + episodes.size() + context.getString(R.string.new_episodes);
            title = episodes.size() + context.getString(R.string.count_plus_episode_num);
            bigText = summaryText;
        }

        Bitmap icon;
        // Fetches the podcast artwork on the calling thread; a failed fetch falls back to the
        // bundled placeholder image.
        icon = downloadBitmap(artUrl);

        if (icon == null) {
            icon = (BitmapFactory.decodeResource(context.getResources(), R.drawable.placeholder));
        }


        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createNewEpisodesChannel(context);
        }

        // 115 is kept as the notification id when the first episode's id cannot be parsed as an
        // int.
        int getId = 115;

        try {
            // getIntId can throw NumberFormatException
            getId = episodes.get(0).getIntId();
        } catch (NumberFormatException exception) {
        }

        // The same number serves as the notification id and as the request code of the download
        // pending intent, so a later notification for the same first episode replaces this one.
        int broadcastCode = getId;
        PendingIntent downloadAllAction = null;
        // The download-all action is built only for one or two episodes; with three or more
        // downloadAllAction stays null and no button is added.
        if (episodes.size() < 3) {
            Intent intent = new Intent(context, NotificationActionReceiver.class);
            intent.setAction(NotificationActionReceiver.ACTION_DOWNLOAD);

            EpisodePlaylist list = new EpisodePlaylist(episodes);

            intent.putExtra(NotificationActionReceiver.EXTRA_NOTIFICATION_ID, broadcastCode);
            intent.putExtra(NotificationActionReceiver.EXTRA_SUMMARY_ID, SUMMARY_ID);
            intent.putExtra("podcastgo.EPISODES_EXTRA", list);



            // With FLAG_UPDATE_CURRENT, a pending intent already held for this request code gets
            // its extras replaced by the new episode list instead of keeping the old one.
            downloadAllAction = PendingIntent.getBroadcast(context, broadcastCode, intent, ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? (PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT) : PendingIntent.FLAG_UPDATE_CURRENT));
        }

        // Building the notification
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(context, CHANNEL_ID)
                        .setSmallIcon(R.drawable.notification)
                        .setLargeIcon(icon)
                        .setGroup(NEWPODCAST_GROUP)
                        .setAutoCancel(true)
                        .setColor(CommonOperations.getColorAccent(context))
                        .setContentTitle(title)
                        .setLights(Color.YELLOW, 200, 200)
                        .setStyle(new NotificationCompat.BigTextStyle()
                                .bigText(bigText))
                        .setContentText(bigText);


        // Below Android N the episode notification marks itself as the group summary and plays the
        // default sound, because the separate summary notification is posted only on N and later.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            mBuilder.setGroupSummary(true);
            mBuilder.setDefaults(Notification.DEFAULT_SOUND);
        }

        // Auto-download podcasts get no download button, since their episodes are already queued
        // by updatePodcastEpisodes.
        if (!associatedPodcast.isAutoDownload()) {
            NotificationCompat.Action downloadAction = new NotificationCompat.Action(0, context.getResources().getString(R.string.download), downloadAllAction);
            if (downloadAllAction != null)
                mBuilder.addAction(downloadAction);
        }


        // The extra holds the first episode's podcast, the same one used for the title and
        // artwork.
        Intent openIntent = new Intent(context, PodcastDetailsActivity.class);
        openIntent.setAction("OPEN_PODCAST_ACTION");

        Podcast data = episodes.get(0).getPodcast();

        openIntent.putExtra("podcastgo.PODCAST_DATA_EXTRA", data);
        Intent menuIntent = new Intent(context, MenuActivity.class);
        menuIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

        int flag = 0;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            flag = PendingIntent.FLAG_UPDATE_CURRENT;
        } else {
            flag = PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT;
        }

        // Launching both intents builds a back stack, so backing out of the podcast details screen
        // opens MenuActivity.
        PendingIntent resultPendingIntent =
                PendingIntent.getActivities(
                        context,
                        getId,
                        new Intent[]{menuIntent, openIntent},
                        flag
                );
        mBuilder.setContentIntent(resultPendingIntent);

        // Issue the notification
        NotificationManagerCompat mNotificationManager = NotificationManagerCompat.from(context);

        // The summary notification is posted before the child on N and later, so both share
        // NEWPODCAST_GROUP.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            showSummaryNotification(context, mNotificationManager);
        }

        mNotificationManager.notify(broadcastCode, mBuilder.build());
    }

    /**
     * Creating a channel whose id already exists does not reset settings the user changed, so this
     * can run before every notification.
     */
    @RequiresApi(Build.VERSION_CODES.O)
    private static void createNewEpisodesChannel(Context context) {
        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The user-visible name of the channel.
        CharSequence name = context.getResources().getString(R.string.new_episodes_noti);
        // The user-visible description of the channel.
        String description = context.getResources().getString(R.string.new_episodes_noti);
        // High importance lets new-episode notifications appear as heads-up alerts on devices that
        // honour channel importance.
        int importance = NotificationManager.IMPORTANCE_HIGH;
        NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID, name, importance);
        // Configure the notification channel.
        mChannel.setDescription(description);

        mChannel.setShowBadge(true);
        mChannel.enableLights(true);
        mChannel.setLightColor(Color.YELLOW);
        mChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);


        mNotificationManager.createNotificationChannel(mChannel);
    }

    private static final int SUMMARY_GROUP_NOTIFICATION_ID = 123456;

    /**
     * Posts one group summary under a fixed id, so repeated calls replace it instead of stacking
     * summaries.
     */
    private static void showSummaryNotification(Context context, NotificationManagerCompat manager) {

        // GROUP_ALERT_CHILDREN below leaves sound and vibration to the child notifications, and
        // the priority of -1 keeps the summary itself low.
        NotificationCompat.Builder summaryNotification = new NotificationCompat.Builder(context, CHANNEL_ID);

        summaryNotification.setContentTitle(context.getString(R.string.new_episodes_noti))
                .setContentText(context.getString(R.string.new_episodes_noti))
                .setSmallIcon(R.drawable.notification)
                .setLights(Color.YELLOW, 200, 200)
                .setColor(CommonOperations.getColorAccent(context))
                .setGroupSummary(true)
                .setAutoCancel(true)
                .setGroup(NEWPODCAST_GROUP)
                .setGroupAlertBehavior(NotificationCompat.GROUP_ALERT_CHILDREN)

                .setPriority(-1);


        Intent openIntent = new Intent(context, MenuActivity.class);
        // Request code 0 is fixed, so every summary shares one pending intent that opens
        // MenuActivity.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, openIntent,
                ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? (PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT) : PendingIntent.FLAG_UPDATE_CURRENT));
        summaryNotification.setContentIntent(pendingIntent);

        manager.notify(SUMMARY_GROUP_NOTIFICATION_ID, summaryNotification.build());
    }

    /**
     * Downloads the image twice: the first pass only reads its size, and the second decodes it at
     * half width and half height, so 600 by 600 artwork becomes 300 by 300.
     */
    private static Bitmap downloadBitmap(String url) {
        try {

            URL imageUrl = new URL(url);
            HttpURLConnection connection = (HttpURLConnection) imageUrl.openConnection();
            connection.setDoInput(true);
            connection.connect();
            InputStream input = connection.getInputStream();

            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            // First pass reads only the image bounds
            Bitmap myBitmap;
            try {
                // With inJustDecodeBounds set, decodeStream fills only the size fields of options,
                // so the returned value is not used.
                myBitmap = BitmapFactory.decodeStream(input, null, options);
            } finally {
                input.close();
                connection.disconnect();
            }
            options.inSampleSize = 2;
            options.inJustDecodeBounds = false;

            connection = (HttpURLConnection) imageUrl.openConnection();
            connection.setDoInput(true);
            connection.connect();
            InputStream scaledInput = connection.getInputStream();

            try {
                return BitmapFactory.decodeStream(scaledInput, null, options);
            } finally {
                scaledInput.close();
                connection.disconnect();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * ACTION_UPDATE carries one Podcast under EXTRA_PODCASTS, while ACTION_UPDATE_LIST carries an
     * ArrayList of podcasts under the same key.
     */
    private static final String ACTION_UPDATE = "sanity.podcast.freak.services.action.UPDATE";
    private static final String ACTION_UPDATE_LIST = "sanity.podcast.freak.services.action.UPDATE_LIST";

    private static final String EXTRA_PODCASTS = "sanity.podcast.freak.services.extra.PARAM1";
    private static final String EXTRA_SHOW_NOTIFICATION = "sanity.podcast.freak.services.extra.PARAM2";
    private static final String EXTRA_DOWNLOAD_NEW_EPISODES = "sanity.podcast.freak.services.extra.PARAM3";
    private static final String EXTRA_CLEAR_AND_UPDATE_DB = "sanity.podcast.freak.services.extra.PARAM4";

    @Override
    protected void onHandleIntent(Intent intent) {
        final FirebaseRemoteConfig mFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_UPDATE.equals(action)) {
                final Podcast podcastData = intent.getParcelableExtra(EXTRA_PODCASTS);
                final boolean showNotification = intent.getBooleanExtra(EXTRA_SHOW_NOTIFICATION, false);
                final boolean downloadNewEpisodes = intent.getBooleanExtra(EXTRA_DOWNLOAD_NEW_EPISODES, false);
                final boolean updateDb = intent.getBooleanExtra(EXTRA_CLEAR_AND_UPDATE_DB, false);
                updatePodcastEpisodes(this, podcastData, showNotification, downloadNewEpisodes, mFirebaseRemoteConfig.getBoolean("post_episodes_to_db"), updateDb);
                UserDataManager.getInstance(this).finishInstance();
            }
            if (ACTION_UPDATE_LIST.equals(action)) {
                final ArrayList<Podcast> podcastDataRealmList = intent.getParcelableArrayListExtra(EXTRA_PODCASTS);
                final boolean showNotification = intent.getBooleanExtra(EXTRA_SHOW_NOTIFICATION, false);
                final boolean downloadNewEpisodes = intent.getBooleanExtra(EXTRA_DOWNLOAD_NEW_EPISODES, false);
                final boolean updateDb = intent.getBooleanExtra(EXTRA_CLEAR_AND_UPDATE_DB, false);
                // Blocks this worker until the podcast threads finish or their join timeouts pass,
                // so a following intent waits for it.
                updatePodcastsInThreads(this, podcastDataRealmList, showNotification, downloadNewEpisodes, updateDb);
            }


        }
    }

}
