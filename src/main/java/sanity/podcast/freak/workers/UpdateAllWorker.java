/*
 * Serves three WorkManager schedules that differ only in the "tag" input value: a one-shot update,
 * a 4-hour periodic update and a 9-hour periodic "clear" variant. doWork skips the clear variant
 * unless remote config "do_clean_work" is true. Otherwise it logs device state and loads
 * subscribed podcasts. On every third counted run it also refreshes iTunes data and remote config.
 * On even counts it drops podcasts whose latest episode is over 30 days old, then hands the list
 * to UpdateNewSubscribedEpisodesWorker, asking it to clear data only for the clear tag.
 */
package sanity.podcast.freak.workers;

import android.content.Context;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.PowerManager;

import androidx.annotation.NonNull;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.socks.library.KLog;

import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;

import sanity.itunespodcastcollector.podcast.MyUtils;
import sanity.itunespodcastcollector.podcast.data.Episode;
import sanity.itunespodcastcollector.podcast.data.Podcast;
import sanity.podcast.freak.CommonOperations;
import sanity.podcast.freak.FileOperations;
import sanity.podcast.freak.PreferenceDataManager;
import sanity.podcast.freak.UserDataManager;
import sanity.podcast.freak.services.UpdatePodcastsService;

public class UpdateAllWorker extends Worker {
    public UpdateAllWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }


    /**
     * Filters podcastList in place and only when count is even: count 4 filters, count 3 returns
     * the list unchanged. Podcasts with no latest episode are kept. Day counts truncate, so an
     * episode 30 days and some hours old keeps its podcast, while 31 days drops it.
     */
    private void filterStalePodcasts(List<Podcast> podcastList, int count) {
        Date currentDate = Calendar.getInstance().getTime();
        if( count % 2 != 0){
            return;
        }
        Iterator<Podcast> iterator = podcastList.iterator();
        while( iterator.hasNext()){
            Podcast next = iterator.next();
            Episode latestEpisode = UserDataManager.getInstance(getApplicationContext()).getLatestEpisode(next);
            if( latestEpisode == null ){
                continue;
            }
            Date publishedDate = latestEpisode.getOrGeneratePublishedDate();
            long timeDiff = currentDate.getTime() - publishedDate.getTime();
            long days = TimeUnit.DAYS.convert(timeDiff, TimeUnit.MILLISECONDS);
            if( days <= 30 ){
                continue;
            }
            iterator.remove();
        }

    }


    /**
     * Runs every 9 hours with a network connection, and the 9-hour initial delay keeps the first
     * run from following scheduling at once. KEEP leaves an existing schedule under this name
     * untouched, so repeated calls do not reset the timer.
     */
    public static void schedulePeriodicCleanWork(Context context) {
        Constraints constraints = new Constraints.Builder().
                setRequiredNetworkType(NetworkType.CONNECTED).build();

        Data inputData = new Data.Builder().putString("tag", "worker_periodic_update_clear").build();

        PeriodicWorkRequest request = new PeriodicWorkRequest.Builder
                (UpdateAllWorker.class, 9, TimeUnit.HOURS)
                .setConstraints(constraints)
                .setInitialDelay(9, TimeUnit.HOURS)
                .setInputData(inputData)
                .build();

        WorkManager instance = WorkManager.getInstance(context);
        instance.enqueueUniquePeriodicWork("worker_periodic_update_clear", ExistingPeriodicWorkPolicy.KEEP, request);

    }

    /**
     * Same pattern with a 4-hour period and a 45-minute first delay, under its own unique name so
     * it coexists with the clear schedule.
     */
    public static void schedulePeriodicWork(Context context) {
        Constraints constraints = new Constraints.Builder().
                setRequiredNetworkType(NetworkType.CONNECTED).build();

        Data inputData = new Data.Builder().putString("tag", "worker_periodic_update").build();

        PeriodicWorkRequest request = new PeriodicWorkRequest.Builder
                (UpdateAllWorker.class, 4, TimeUnit.HOURS)
                .setConstraints(constraints)
                .setInitialDelay(45, TimeUnit.MINUTES)
                .setInputData(inputData)
                .build();

        WorkManager instance = WorkManager.getInstance(context);
        instance.enqueueUniquePeriodicWork("worker_periodic_update", ExistingPeriodicWorkPolicy.KEEP, request);

    }

    /**
     * A one-shot run waiting for network; REPLACE drops a still-pending request under this name in
     * favour of the new one.
     */
    public static void scheduleWork(Context context) {
        Constraints constraints = new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build();

        Data inputData = new Data.Builder().putString("tag", "worker_update_episodes").build();

        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(UpdateAllWorker.class)
                .setConstraints(constraints)
                .setInputData(inputData)
                .build();

        WorkManager instance = WorkManager.getInstance(context);
        instance.enqueueUniqueWork("worker_update_episodes", ExistingWorkPolicy.REPLACE, request);
    }

    @Override
    @NonNull
    public Result doWork() {
        Data inputData = getInputData();
        String tag = inputData.getString("tag");

        FirebaseRemoteConfig firebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
        boolean cleanAssessment = firebaseRemoteConfig.getBoolean("do_clean_work");
        // A null tag falls through to the normal update.
        if (!cleanAssessment && tag != null && tag.equals("worker_periodic_update_clear")) {
            return Result.success();
        }

        MyUtils.appendLog("UpdateAllWorker.doWork() tag = " + tag);
        MyUtils.appendLog("file number on phone = " + FileOperations.getAllFilesOnStorage(getApplicationContext()).size());
        MyUtils.appendLog("isCharging = " + isUSBCharging(getApplicationContext()));
        MyUtils.appendLog("isIdle = " + isIdleMode(getApplicationContext()));
        Context context = getApplicationContext();
        FirebaseAnalytics instance2 = FirebaseAnalytics.getInstance(context);
        FirebaseAnalytics.getInstance(context).setAnalyticsCollectionEnabled(true);
        PreferenceDataManager.setUserId(context);
        UserDataManager.handleBigRealmFile(context);

        KLog.i("check feeds Worker - " + tag);
        Bundle bundle = new Bundle();
        bundle.putString("tag_name", tag);
        instance2.logEvent("update", bundle);
        List<Podcast> podcastList = UserDataManager.getInstance(context).getSubscribedPodcasts();

        int count = CommonOperations.count(context, "updateJob", 1);
        // The iTunes refresh gets a freshly loaded subscribed list, not podcastList;
        // fetchAndActivate is not awaited here.
        if (count % 3 == 0) {
            UpdatePodcastsService.updateItunesPodcasts(context, UserDataManager.getInstance(context).getSubscribedPodcasts());
            firebaseRemoteConfig.fetchAndActivate();
        }

        filterStalePodcasts(podcastList, count);

        boolean clearData = tag.equals("worker_periodic_update_clear");
        UpdateNewSubscribedEpisodesWorker.startActionUpdateList(context, podcastList, true, PreferenceDataManager.isDownloadNewEpisodes(context), false, false, clearData);
        // Called after the list has been handed off, releasing the instance used for the reads
        // above.
        UserDataManager.getInstance(context).finishInstance();
        KLog.i("done");
        MyUtils.appendLog("file number on phone on success = " + FileOperations.getAllFilesOnStorage(getApplicationContext()).size());
        MyUtils.appendLog("--------------------------------------");
        return Result.success();
    }

    /**
     * True only when the device is in idle mode and the app is not exempt from battery
     * optimizations; doWork uses it just for logging.
     */
    protected boolean isIdleMode(Context context) {
        String packageName = context.getPackageName();
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        boolean ignoringBatteryOptimizations = pm.isIgnoringBatteryOptimizations(packageName);
        return pm.isDeviceIdleMode() && !ignoringBatteryOptimizations;
    }

    /**
     * Returns BatteryManager.isCharging(); doWork only logs the result.
     */
    public boolean isUSBCharging(Context context) {
        BatteryManager manager = (BatteryManager) context.getSystemService(Context.BATTERY_SERVICE);
        return manager.isCharging();
    }
}
