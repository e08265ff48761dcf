/*
 * Deletes a downloaded episode's file about a day after it is scheduled, using WorkManager.
 * scheduleWork puts the episode id into the input data and enqueues a one-time request with a
 * 24-hour initial delay. WorkManager later builds the worker and runs doWork off the main thread.
 * doWork reads the id back, looks the episode up, deletes it from disk only if it is still marked
 * downloaded, and then releases the data manager.
 */
package sanity.podcast.freak.workers;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.socks.library.KLog;

import java.util.concurrent.TimeUnit;

import sanity.itunespodcastcollector.podcast.MyUtils;
import sanity.itunespodcastcollector.podcast.data.Episode;
import sanity.podcast.freak.CommonOperations;
import sanity.podcast.freak.FileOperations;
import sanity.podcast.freak.UserDataManager;

/**
 * deletes a downloaded episode from disk after a delay
 */

public class DeleteAfterTimeWorker extends Worker {

    public DeleteAfterTimeWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    /**
     * The unique work name comes from the episode title. With APPEND, a second request under the
     * same title waits behind the pending one instead of replacing it.
     */
    public static void scheduleWork(Context context, Episode episode) {

        // Only the id is stored, because the episode is fetched again when the work runs and may
        // have changed by then.
        Data data = new Data.Builder()
                .putString("id", episode.realmGet$id())
                .build();

        //---------------------------------------------------------------
        OneTimeWorkRequest workRequest = new OneTimeWorkRequest.Builder(DeleteAfterTimeWorker.class)
                .setInitialDelay(24, TimeUnit.HOURS)
                .setInputData(data)
                .build();
        //---------------------------------------------------------------
        WorkManager.getInstance(context).enqueueUniqueWork("worker_delete" + episode.getTitle(), ExistingWorkPolicy.APPEND,workRequest);

        //---------------------------------------------------------------
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);
        mFirebaseAnalytics.logEvent("delete_after_scheduled", null);
    }

    @NonNull
    @Override
    public Result doWork() {

        MyUtils.appendLog("DeleteAfterTime.doWork()");
        // Logging the file count here and again after deletion lets the two numbers show whether a
        // file was removed.
        MyUtils.appendLog("file number on phone = " + FileOperations.getAllFilesOnStorage(getApplicationContext()).size());

        //---------------------------------------------------------------
        String id = getInputData().getString("id");
        //---------------------------------------------------------------
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(getApplicationContext());
        mFirebaseAnalytics.logEvent("delete_after_done", null);
        //---------------------------------------------------------------
        CommonOperations.crashLog("delete_after job id = " + id);
        KLog.d("delete_after job id = " + id);

        Episode episode = UserDataManager.getInstance(getApplicationContext()).getEpisodeDataByID(id);

        //the episode may have been removed from the db since scheduling
        if ( episode != null && episode.getDownloadState() == Episode.DOWNLOAD_STATE_DOWNLOADED ) {

            UserDataManager.getInstance(getApplicationContext()).deleteEpisodeFromDisk(episode);
        }

        // Runs on both branches, after the last use of the manager in this method.
        UserDataManager.getInstance(getApplicationContext()).finishInstance();

        MyUtils.appendLog("file number on phone on success = " + FileOperations.getAllFilesOnStorage(getApplicationContext()).size());
        MyUtils.appendLog("*************************");

        // Success is returned even when nothing was deleted, so WorkManager does not retry a
        // missing or undownloaded episode.
        return Result.success();
    }
}
