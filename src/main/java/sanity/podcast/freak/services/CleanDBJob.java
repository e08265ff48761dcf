/*
 * Runs maintenance on the episode library database; MyJobCreator creates it for the clean_db tag,
 * and scheduleJobNow queues it to start at once. A run sometimes prunes stale unsubscribed
 * episodes. Then, while no Realm instance on the library config is open, it repairs episodes
 * without a proper id and compacts the database. It ends by logging the open-instance count to
 * Firebase Analytics. Both maintenance helpers loop over detached copies from the unique
 * UserDataManager and finish that instance when done.
 */
package sanity.podcast.freak.services;

import android.os.Bundle;

import androidx.annotation.NonNull;

import com.evernote.android.job.Job;
import com.evernote.android.job.JobRequest;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.socks.library.KLog;

import io.realm.Realm;

import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import sanity.itunespodcastcollector.podcast.data.Episode;
import sanity.podcast.freak.CommonOperations;
import sanity.podcast.freak.UserDataManager;
import sanity.podcast.freak.my.server.RetrofitHandler;

public class CleanDBJob extends Job {
    /**
     * Tag that MyJobCreator maps to this class and that scheduleJobNow uses for its request.
     */
    public static final String CLEAN_DB = "clean_db";

    @Override
    @NonNull
    protected Result onRunJob(@NonNull Params params) {

        CommonOperations.crashLog("clean_db job");
        KLog.d("clean_db job");

        // The counter comes from CommonOperations.count under its own key, so it is independent of
        // the update job's counter.
        int counter = CommonOperations.count(getContext(), "deleteOldNotSubbedEpisodes", 4);
        // Pruning runs only when the counter is a multiple of 4, for example at 4 or 8, so most
        // runs skip it.
        if (counter % 4 == 0) {
            removeOldNotSubscribedEpisodes();
        }
        // ids are only fixed and the db compacted when no other realm instance is open
        if (Realm.getGlobalInstanceCount(UserDataManager.getLibraryConfig(getContext())) == 0) {
            fixEpisodeIds();
            // Compaction comes after the id repair so that it also takes in the rows that the
            // repair deleted or swapped.
            Realm.compactRealm(UserDataManager.getLibraryConfig(getContext()));
        }


        Bundle bundle = new Bundle();
        FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(getContext());
        // The count is read again after the maintenance steps, so the event records how many
        // instances were open at the end of the run.
        bundle.putString("realminstances", String.valueOf(Realm.getGlobalInstanceCount(UserDataManager.getLibraryConfig(getContext()))));

        firebaseAnalytics.logEvent("clean_db_job_done", bundle);

        KLog.d("CLEAN_DB - done");
        return Result.SUCCESS;
    }


    /**
     * Deletes unsubscribed episodes whose last-used date is more than 30 whole days before now.
     */
    private void removeOldNotSubscribedEpisodes() {
        Date now = Calendar.getInstance().getTime();
        long nowLong = now.getTime();

        UserDataManager userDataManager = UserDataManager.getUniqueInstance(getContext());
        List<Episode> realmNotSubscribedEpisodes = userDataManager.getNotSubscribedEpisodes();
        // Iteration uses detached copies, so the deletes inside the loop do not change the
        // collection being walked.
        List<Episode> episodeList = userDataManager.copyFromRealm(realmNotSubscribedEpisodes);
        KLog.i(episodeList.size());

        for (Episode episode : episodeList) {

            long timeDiff = nowLong - episode.getLastUsedDate().getTime();
            // TimeUnit truncates, so a gap of 30 days and 23 hours gives 30 and is kept; only 31
            // or more whole days passes the check.
            long days = TimeUnit.DAYS.convert(timeDiff, TimeUnit.MILLISECONDS);
            if (days > 30) {

                // User data for the episode is removed before the episode row itself.
                userDataManager.removeUserEpisodeData(episode);
                userDataManager.deleteEpisodeSafely(episode);

            }
        }
        userDataManager.finishUniqueRealm();
    }

    /**
     * Gives every episode that lacks a proper id a new one, swaps the stored row for it and
     * reports the change to the server; a second pass deletes whatever still fails the check.
     */
    private void fixEpisodeIds() {
        UserDataManager userDataManager = UserDataManager.getUniqueInstance(getContext());
        List<Episode> episodes1 = userDataManager.getAllEpisodes();
        List<Episode> episodeList1 = userDataManager.copyFromRealm(episodes1);
        KLog.i(episodeList1.size());
        for (Episode episode : episodeList1) {
            if (!episode.hasProperId()) {
                episode.refreshId();

                // The old row is found by audio URL because its stored id is the one being
                // replaced.
                userDataManager.swapEpisodeInDbWithNewId(episode.getAudioUrl(), episode);


                // log fix in server
                RetrofitHandler retrofitHandler = new RetrofitHandler(getContext());
                retrofitHandler.editEpisodeDetailed(episode);

            }
        }

        // episodes that still have no proper id are removed
        List<Episode> episodes = userDataManager.getAllEpisodes();
        List<Episode> episodeList = userDataManager.copyFromRealm(episodes);
        for (Episode episode : episodeList) {
            if (!episode.hasProperId()) {
                userDataManager.deleteEpisodeAndAllData(episode);
            }
        }

        userDataManager.finishUniqueRealm();
    }


    /**
     * Queues one immediate run of this job under CLEAN_DB; the clean path of UpdateAllSyncJob
     * calls it.
     */
    public static void scheduleJobNow()
    {
        new JobRequest.Builder(CLEAN_DB)
                .startNow()
                .build()
                .schedule();
    }


}
