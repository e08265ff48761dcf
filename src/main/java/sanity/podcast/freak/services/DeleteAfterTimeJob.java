/*
 * Deletes one downloaded episode's file from disk 24 hours after scheduleJob is called. The
 * episode id travels in the job extras under "id", and onRunJob reads it back to look the episode
 * up through UserDataManager. The file is deleted only if the episode is still marked as
 * downloaded when the job runs, and the data manager instance is finished before the job returns.
 */
package sanity.podcast.freak.services;

import androidx.annotation.NonNull;

import com.evernote.android.job.Job;
import com.evernote.android.job.JobRequest;
import com.evernote.android.job.util.support.PersistableBundleCompat;
import com.socks.library.KLog;

import java.util.concurrent.TimeUnit;

import sanity.itunespodcastcollector.podcast.data.Episode;
import sanity.podcast.freak.CommonOperations;
import sanity.podcast.freak.UserDataManager;

public class DeleteAfterTimeJob extends Job {
    public static final String TAG_DELETE_AFTER_TIME = "delete_after";

    @Override
    @NonNull
    protected Result onRunJob(@NonNull Params params) {

        PersistableBundleCompat extras = params.getExtras();
        // The key "id" must match the key that scheduleJob writes.
        String episodeID = extras.getString("id", "");

        CommonOperations.crashLog("delete_after job");
        KLog.d("delete_after job id = " + episodeID);

        Episode episode = UserDataManager.getInstance(getContext()).getEpisodeDataByID(episodeID);

        // The state is checked so that an episode already removed or re-queued in the 24 hours is
        // left alone.
        if (episode.getDownloadState() == Episode.DOWNLOAD_STATE_DOWNLOADED) {
            UserDataManager.getInstance(getContext()).deleteEpisodeFromDisk(episode);
        }

        // Finished after use, pairing with the getInstance calls above.
        UserDataManager.getInstance(getContext()).finishInstance();
        return Result.SUCCESS;
    }

    /**
     * Only the episode id is stored, so onRunJob sees the database state at run time rather than
     * when the job was scheduled.
     */
    public static void scheduleJob(Episode episode) {

        PersistableBundleCompat bundleCompat = new PersistableBundleCompat();
        bundleCompat.putString("id", episode.realmGet$id());
        new JobRequest.Builder(TAG_DELETE_AFTER_TIME)
                .setExact(TimeUnit.HOURS.toMillis(24))
                .setExtras(bundleCompat)
                .build()
                .schedule();
    }

}
