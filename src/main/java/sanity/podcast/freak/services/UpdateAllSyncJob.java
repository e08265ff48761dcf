/*
 * Refreshes the user's subscribed podcast feeds, and for the periodic clean tag also runs
 * device-idle maintenance. onRunJob logs the tag to Firebase Analytics and loads the subscribed
 * podcasts. On every fifth counter value it refreshes iTunes data, and on even values it drops
 * podcasts with no episode in the last 30 days. The remaining list goes to
 * UpdateNewSubscribedEpisodesService. The three static methods schedule a one-off run, a 1:30
 * periodic run and an 8:30 periodic clean run that needs charging, network and idle.
 */
package sanity.podcast.freak.services;

import android.os.Bundle;

import androidx.annotation.NonNull;

import com.evernote.android.job.Job;
import com.evernote.android.job.JobRequest;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.socks.library.KLog;

import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;

import sanity.itunespodcastcollector.podcast.data.Episode;
import sanity.itunespodcastcollector.podcast.data.Podcast;
import sanity.podcast.freak.CommonOperations;
import sanity.podcast.freak.FileOperations;
import sanity.podcast.freak.PreferenceDataManager;
import sanity.podcast.freak.UserDataManager;

public class UpdateAllSyncJob extends Job {
    /**
     * One-off tag used by scheduleJob.
     */
    public static final String TAG = "update_episodes";
    public static final String TAG_PERIODIC = "periodic_update";
    /**
     * Only this tag turns on the clean path in onRunJob.
     */
    public static final String TAG_PERIODIC_CLEAN = "periodic_update_clear";

    @Override
    @NonNull
    protected Result onRunJob(Params params) {

        KLog.d("check feeds " + String.valueOf(params.getTag()));
        FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(getContext());

        String tag = params.getTag().replace("-", ""); //to make sure we don't have any dashes in tag
        // For example, tag "a-b" is logged as event "update_tag_ab".
        firebaseAnalytics.logEvent("update_tag_" + tag, null);

        Bundle bundle = new Bundle();
        bundle.putString("tag_name", tag);


        firebaseAnalytics.logEvent("update", bundle);

        // The list is read once here; removeInactivePodcasts filters it, and the filtered list is
        // the one sent for updating.
        List<Podcast> podcastList = UserDataManager.getInstance(getContext()).getSubscribedPodcasts();
        int counter = CommonOperations.count(getContext(), "updateJob", 1);


        if (counter % 5 == 0) { //every 5th prompt
            // This call fetches the subscribed podcasts afresh, so the 30-day filter below does
            // not affect the iTunes refresh.
            UpdatePodcastsService.updateItunesPodcasts(getContext(), UserDataManager.getInstance(getContext()).getSubscribedPodcasts());

        }


        // For example, counter 10 runs both the iTunes refresh and this filter; counter 3 runs
        // neither.
        removeInactivePodcasts(podcastList, counter);


        // The first finish releases the instance used for loading and filtering before the long
        // update service starts.
        UserDataManager.getInstance(getContext()).finishInstance();


        boolean shouldClean = false;

        if (params.getTag().equals(TAG_PERIODIC_CLEAN)) {
            shouldClean = true;
        }

        // shouldClean is passed to the service as well, so the update and the cleanup use the same
        // setting.
        UpdateNewSubscribedEpisodesService.startActionUpdateList(getContext(),
                podcastList,
                true,
                PreferenceDataManager.isDownloadNewEpisodes(getContext()),
                false, false, shouldClean);

        if (shouldClean) {
            // The job is scheduled to require device idle, and this check confirms the device is
            // idle at run time before the heavier cleanup starts.
            if (isRequirementDeviceIdleMet()) {
                logEpisodesWithoutDownloadState();

                // CleanDBJob runs as its own queued job, not inline, so its Realm instance-count
                // check happens in that job's own run.
                CleanDBJob.scheduleJobNow();
                FileOperations.handleUndeletedFiles(getContext(), UserDataManager.getInstance(getContext()));

                firebaseAnalytics.logEvent("clean_in_idle", null);
            }

        }

        // Instances fetched again after the first finish, such as the ones used for undeleted
        // files, are finished here.
        UserDataManager.getInstance(getContext()).finishInstance();
        KLog.d("done");
        return Result.SUCCESS;
    }

    /**
     * Filters podcastList in place, which narrows the list sent for updating; podcasts with no
     * latest episode are always kept.
     */
    private void removeInactivePodcasts(List<Podcast> podcastList, int counter) {

        Calendar calendarNow = Calendar.getInstance();
        // on every second run, podcasts whose latest episode is older than 30 days are skipped
        if (counter % 2 == 0) {
            Iterator<Podcast> iterator = podcastList.iterator();
            while (iterator.hasNext()) {
                Podcast podcast = iterator.next();
                Episode latest = UserDataManager.getInstance(getContext()).getLatestEpisode(podcast);
                if (latest != null) {

                    Date now = calendarNow.getTime();
                    Date podcastDate = latest.getOrGeneratePublishedDate();

                    long timeDiff = now.getTime() - podcastDate.getTime();
                    long days = TimeUnit.DAYS.convert(timeDiff, TimeUnit.MILLISECONDS);
                    // Days are truncated, so a latest episode 30.9 days old is kept and one 31
                    // days old is removed.
                    if (days > 30) {
                        iterator.remove();
                    }
                }


            }
        }
    }

    /**
     * Writes error-level logs for episodes in the downloaded-episodes query whose own state is
     * DOWNLOAD_STATE_NONE; nothing is changed.
     */
    private void logEpisodesWithoutDownloadState() {
        List<Episode> episodeList = UserDataManager.getInstance(getContext()).copyFromRealm(UserDataManager.getInstance(getContext()).getDownloadedEpisodesData());
        for (Episode episode : episodeList) {
            if (episode.getDownloadState() == Episode.DOWNLOAD_STATE_NONE) {
                KLog.e(episode);
                KLog.d(episode.getDownloadState());
            }
        }
    }

    public static void scheduleJob() {
        KLog.d("check feeds scheduleJobNow");
        new JobRequest.Builder(TAG)
                .startNow()
                .setUpdateCurrent(true)
                .build()
                .schedule();
    }

    public static void schedulePeriodicJob() {
        // 1 h + 30 min = 5,400,000 ms, used as both interval and flex.
        long window = TimeUnit.HOURS.toMillis(1) + TimeUnit.MINUTES.toMillis(30); //1:30
        new JobRequest.Builder(TAG_PERIODIC)
                .setPeriodic(window, window)
                .setUpdateCurrent(true)
                .setRequiredNetworkType(JobRequest.NetworkType.CONNECTED)
                .build()
                .schedule();
    }

    public static void schedulePeriodicUpdateAndCleanDBJob() {
        // 8 h + 30 min = 30,600,000 ms, used as both interval and flex.
        long window = TimeUnit.HOURS.toMillis(8) + TimeUnit.MINUTES.toMillis(30); //8:30

        new JobRequest.Builder(TAG_PERIODIC_CLEAN)
                .setPeriodic(window, window)
                .setUpdateCurrent(true)
                .setRequiresCharging(true)
                .setRequiredNetworkType(JobRequest.NetworkType.CONNECTED)
                .setRequiresDeviceIdle(true)
                .setRequirementsEnforced(true)
                .build()
                .schedule();
    }


}
