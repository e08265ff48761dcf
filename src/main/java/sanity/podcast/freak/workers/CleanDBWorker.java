/*
 * Runs a database cleanup job for the local Realm library on the WorkManager worker thread, with
 * doWork calling each step in sequence. When the counter from CommonOperations.count is a multiple
 * of 4, it first drops download bookkeeping rows that no longer match a downloaded or downloading
 * episode, then deletes non-subscribed episodes that have gone unused for over 30 days. Remote
 * config flags gate two further steps: restarting downloads for episodes whose state is none, and
 * an id-repair pass. The repair pass starts only when no Realm instance for the library config is
 * open. It works in batches of up to 500 episodes, finishing and compacting the database between
 * batches.
 */
package sanity.podcast.freak.workers;

import android.content.Context;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.socks.library.KLog;

import io.realm.Realm;
import io.realm.RealmConfiguration;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import sanity.itunespodcastcollector.podcast.MyUtils;
import sanity.itunespodcastcollector.podcast.data.DownloadManagerInfo;
import sanity.itunespodcastcollector.podcast.data.Episode;
import sanity.podcast.freak.CommonOperations;
import sanity.podcast.freak.FileOperations;
import sanity.podcast.freak.PreferenceDataManager;
import sanity.podcast.freak.UserDataManager;
import sanity.podcast.freak.my.server.RetrofitHandler;
import sanity.podcast.freak.services.DownloadEpisodeService;

public class CleanDBWorker extends Worker {
    /**
     * Unique work name; scheduleJobNow enqueues with REPLACE, so a pending cleanup under this name
     * is swapped for the new request rather than queued twice.
     */
    public static final String CLEAN_DB = "clean_db";

    public CleanDBWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    /**
     * Walks the downloaded-episodes data and restarts a download only for entries whose state is
     * DOWNLOAD_STATE_NONE, passing the service a copy from copyFromRealm; entries whose copy comes
     * back null are skipped.
     */
    private void redownloadEpisodesWithoutFile() {
        List<Episode> downloadedEpisodes = UserDataManager.getInstance(getApplicationContext()).getDownloadedEpisodesData();
        for (Episode downloadedEpisode : downloadedEpisodes) {
            if( downloadedEpisode.getDownloadState() != Episode.DOWNLOAD_STATE_NONE ){
                continue;
            }
            Episode episode = UserDataManager.getInstance(getApplicationContext()).copyFromRealm(downloadedEpisode);
            if (episode == null) {
                continue;
            }
            DownloadEpisodeService.startActionDownloadEpisode(getApplicationContext(), episode, false, false);
        }
    }

    @NonNull
    private List<Episode> collectImproperIdEpisodes(UserDataManager uniqueInstance, int limit, Set<String> urls) {
        List<Episode>episodes  = new ArrayList<>();
        for (Episode temp : uniqueInstance.getAllEpisodes()) {
            if (!temp.hasProperId() && !urls.contains(temp.getAudioUrl())) {
                Episode episode = uniqueInstance.copyFromRealm(temp);
                if (episode != null) {
                    episodes.add(episode);
                    urls.add(episode.getAudioUrl());
                }
                if( episodes.size() >= limit ){
                    break;
                }
            }
        }
        return episodes;
    }

    private void deleteOldNotSubscribedEpisodes() {
        // TimeUnit.DAYS.convert truncates, so an episode last used 30 days and 23 hours ago counts
        // as 30 and is kept, while 31 full days removes it.
        long MAX_DAYS = 30;
        Date now = Calendar.getInstance().getTime();
        UserDataManager uniqueInstance = UserDataManager.getUniqueInstance(getApplicationContext());
        List<Episode> episodes = new ArrayList<>();
        for (Episode temp : uniqueInstance.getNotSubscribedEpisodes()) {
            Date lastUsedDate = temp.getLastUsedDate();
            // Episodes that never recorded a last-used date are never removed here.
            if (lastUsedDate == null) {
                continue;
            }
            long diff = now.getTime() - lastUsedDate.getTime();
            long days = TimeUnit.DAYS.convert(diff, TimeUnit.MILLISECONDS);
            if (days > MAX_DAYS) {
                Episode staleEpisode = uniqueInstance.copyFromRealm(temp);
                if (staleEpisode != null) {
                    episodes.add(staleEpisode);
                }
            }
        }
        KLog.i(episodes.size());
        // Removal runs after the scan, so the collection returned by getNotSubscribedEpisodes is
        // not changed while it is being iterated.
        for (Episode staleEpisode : episodes) {
            uniqueInstance.removeUserEpisodeData(staleEpisode);
            uniqueInstance.deleteEpisodeSafely(staleEpisode);
        }
        // Pairs with the getUniqueInstance call at the start of this method.
        uniqueInstance.finishUniqueRealm();
    }

    /**
     * Builds "id|audioUrl" keys for every downloaded or in-progress episode, then deletes each
     * DownloadManagerInfo whose episode cannot be found by id or whose current key is absent from
     * that set. For example, info for episode "a" survives only if "a|" plus that episode's audio
     * URL was collected.
     */
    private void removeOrphanDownloadInfo() {
        List<DownloadManagerInfo> downloadManagerInfos = UserDataManager.getInstance(getApplicationContext()).getAllDownloadManagerInfo();
        Set<String> episodes = new HashSet<>();
        List<Episode> downloadedEpisodes = UserDataManager.getInstance(getApplicationContext()).getDownloadedEpisodesData();
        for (Episode temp : downloadedEpisodes) {
            episodes.add(temp.realmGet$id() + "|" + temp.getAudioUrl());
        }
        downloadedEpisodes = UserDataManager.getInstance(getApplicationContext()).getDownloadingInProgressEpisodesData();
        for (Episode temp : downloadedEpisodes) {
            episodes.add(temp.realmGet$id() + "|" + temp.getAudioUrl());
        }
        for (DownloadManagerInfo temp : downloadManagerInfos) {
            Episode episode = UserDataManager.getInstance(getApplicationContext()).getEpisodeDataByID(temp.getEpisodeId());
            if( episode != null && episodes.contains(episode.realmGet$id() + "|" + episode.getAudioUrl())){
                continue;
            }
            UserDataManager.getInstance(getApplicationContext()).deleteDownloadManagerInfo(temp.getEpisodeId());
        }
    }

    /**
     * Works in two phases of at most 200 batches of 500 episodes each, so each phase touches no
     * more than 100,000 episodes. Phase one refreshes ids, swaps each record to its new id and
     * sends the edit to the server. Phase two deletes whatever still lacks a proper id.
     */
    private void fixImproperIds() {
        MyUtils.appendLog("fixImproperIds()");
        RealmConfiguration libraryConfig = UserDataManager.getLibraryConfig(getApplicationContext());
        // Without a library config there is no file to measure or compact, so nothing is done.
        if( libraryConfig == null ){
            return;
        }
        long realmSize = new File(libraryConfig.getPath()).length();
        // Bytes to megabytes, e.g. 52,428,800 bytes gives 50.0.
        float MBs = (float) realmSize / (1024 * 1024);
        KLog.e("realm size = " + MBs + " MB");
        UserDataManager userDataManager = UserDataManager.getUniqueInstance(getApplicationContext());
        int count =0;
        List<Episode> bigArrayList;
        Set<String> urls = new HashSet<>();
        for (int i = 0; i < 200; i++) {
            bigArrayList = collectImproperIdEpisodes(userDataManager,500, urls);
            if( bigArrayList.isEmpty() ){
                break;
            }
            for (Episode episode : bigArrayList) {
                episode.refreshId();
                userDataManager.swapEpisodeInDbWithNewId(episode.getAudioUrl(), episode);
                new RetrofitHandler(getApplicationContext()).editEpisodeDetailed(episode);
                count++;
            }
            // The unique instance is finished before compactRealm and reacquired afterwards, so
            // the next batch works on the compacted file.
            userDataManager.finishUniqueRealm();
            realmSize = new File( libraryConfig.getPath() ).length();
            MBs = (float) realmSize / (1024 * 1024);
            KLog.w("realm size = " + MBs + " MB");
            UserDataManager.compactRealm(getApplicationContext());
            realmSize = new File( libraryConfig.getPath() ).length();
            MBs = (float) realmSize / (1024 * 1024);
            KLog.e("realm size = " + MBs + " MB");
            userDataManager = UserDataManager.getUniqueInstance(getApplicationContext());
            // More than one open instance after reacquiring means other code is using the library,
            // so the pass releases its own instance and stops without finishing the remaining
            // batches.
            if( Realm.getGlobalInstanceCount(libraryConfig) > 1 ){
                userDataManager.finishUniqueRealm();
                return;
            }
        }
        MyUtils.appendLog("ids changed - " + count);
        KLog.d(count);
        // Clearing the set lets phase two revisit episodes whose URLs were handled in phase one;
        // any that still have no proper id are deleted with all their data.
        urls.clear();
        for (int i = 0; i < 200; i++) {
            bigArrayList = collectImproperIdEpisodes(userDataManager,500, urls);
            if( bigArrayList.isEmpty() ){
                break;
            }
            for (Episode episode : bigArrayList) {
                userDataManager.deleteEpisodeAndAllData(episode);
            }
            userDataManager.finishUniqueRealm();
            realmSize = new File( libraryConfig.getPath() ).length();
            MBs = (float) realmSize / (1024 * 1024);
            KLog.w("realm size = " + MBs + " MB");
            UserDataManager.compactRealm(getApplicationContext());
            realmSize = new File( libraryConfig.getPath() ).length();
            MBs = (float) realmSize / (1024 * 1024);
            KLog.e("realm size = " + MBs + " MB");
            userDataManager = UserDataManager.getUniqueInstance(getApplicationContext());
            if( Realm.getGlobalInstanceCount(libraryConfig) > 1 ){
                userDataManager.finishUniqueRealm();
                return;
            }
        }
        realmSize = new File( libraryConfig.getPath() ).length();
        MBs = (float) realmSize / (1024 * 1024);
        KLog.w("realm size = " + MBs + " MB");
        userDataManager.finishUniqueRealm();
        UserDataManager.compactRealm(getApplicationContext());
        realmSize = new File( libraryConfig.getPath() ).length();
        MBs = (float) realmSize / (1024 * 1024);
        KLog.e("realm size = " + MBs + " MB");
    }


    public static void scheduleJobNow(Context context) {
        MyUtils.appendLog("CleanDBWorker.scheduleJobNow()");
        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(CleanDBWorker.class).build();
        WorkManager.getInstance(context).enqueueUniqueWork(CLEAN_DB, ExistingWorkPolicy.REPLACE, request);
    }

    @Override
    @NonNull
    public Result doWork() {
        PreferenceDataManager.setUserId(getApplicationContext());
        CommonOperations.crashLog("clean_db job");
        KLog.d("clean_db job");
        MyUtils.appendLog("CleanDBWorker.doWork()");
        MyUtils.appendLog("file number on phone = " + FileOperations.getAllFilesOnStorage(getApplicationContext()).size());
        // The old-episode and orphan cleanup runs only when the returned counter is a multiple of
        // 4.
        int deleteOldEpisodes = CommonOperations.count(getApplicationContext(), "deleteOldNotSubbedEpisodes", 4);
        if (deleteOldEpisodes % 4 == 0) {
            removeOrphanDownloadInfo();
            deleteOldNotSubscribedEpisodes();
        }
        FirebaseRemoteConfig firebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
        boolean redownloadEpisodes = firebaseRemoteConfig.getBoolean("download_without_file");
        if (redownloadEpisodes) {
            redownloadEpisodesWithoutFile();
        }

        RealmConfiguration libraryConfig = UserDataManager.getLibraryConfig(getApplicationContext());
        // A missing library config ends the job as successful, skipping the id repair and the
        // analytics event.
        if( libraryConfig == null ){
            return Result.success();
        }
        int realmGlobalInstances = Realm.getGlobalInstanceCount(libraryConfig);
        boolean fixImproperIdsEnabled = firebaseRemoteConfig.getBoolean("fixImproperIds");
        // Repair starts only when no instance for the library config is open, because it finishes
        // and compacts the database repeatedly.
        if (fixImproperIdsEnabled && (realmGlobalInstances == 0)) {
            fixImproperIds();
        }
        Bundle bundle = new Bundle();
        FirebaseAnalytics instance1 = FirebaseAnalytics.getInstance(getApplicationContext());
        // Reports the instance count after any repair has run.
        bundle.putString("realminstances", String.valueOf(Realm.getGlobalInstanceCount(libraryConfig)));
        instance1.logEvent("clean_db_job_done", bundle);
        MyUtils.appendLog("file number on phone on sucess = " + FileOperations.getAllFilesOnStorage(getApplicationContext()).size());
        KLog.d("CLEAN_DB - done");
        return Result.success();
    }
}
