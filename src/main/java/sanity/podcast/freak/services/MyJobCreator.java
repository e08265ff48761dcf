/*
 * Maps job tags to job instances for the android-job library: each of the three update tags gets a
 * new UpdateAllSyncJob, the clean and delete tags get their own job classes, and any other tag
 * yields null.
 */
package sanity.podcast.freak.services;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.evernote.android.job.Job;
import com.evernote.android.job.JobCreator;

public class MyJobCreator implements JobCreator {

    @Nullable
    @Override
    public Job create(@NonNull String tag) {
        switch (tag) {
            // All three update tags share one class; UpdateAllSyncJob checks params.getTag() to
            // tell them apart.
            case UpdateAllSyncJob.TAG:
                return new UpdateAllSyncJob();
            case UpdateAllSyncJob.TAG_PERIODIC:
                return new UpdateAllSyncJob();
            case UpdateAllSyncJob.TAG_PERIODIC_CLEAN:
                return new UpdateAllSyncJob();
            case CleanDBJob.CLEAN_DB:
                return new CleanDBJob();
            case DeleteAfterTimeJob.TAG_DELETE_AFTER_TIME:
                return new DeleteAfterTimeJob();

            default:
                return null;
        }
    }
}
