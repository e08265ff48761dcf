/*
 * Clears the download state of episodes whose files have been removed from the device, so the
 * stored records match what is on disk. scheduleWork queues this as unique one-time work with no
 * constraints, replacing any copy already queued or running.
 */
package sanity.podcast.freak.workers

import android.content.Context
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import io.realm.Realm
import sanity.itunespodcastcollector.podcast.data.Episode
import sanity.podcast.freak.UserDataManager

class VerifyDownloadStatesWorker(
    context: Context,
    workerParams: WorkerParameters
) : Worker(context, workerParams) {

    /**
     * episodes can be out of sync with device's stored file states.
     * Verify episodes downloaded are still on the device.
     */
    override fun doWork(): Result {

        val uManager = UserDataManager.getInstance(applicationContext)

        // Each downloaded episode is checked on its own. Only episodes for which
        // checkFileWasDeleted returns true are changed, and each change runs in its own
        // transaction on uManager.realm.
        for ( e in uManager.downloadedEpisodesData ) {
            if ( e.checkFileWasDeleted() ) {
                uManager.realm.executeTransaction {
                    resetDownloadState(e,it)
                }
            }
        }
        uManager.finishUniqueRealm()

        return Result.success()
    }

    /**
     * Writes download state 0 to the episode. doWork calls this from inside executeTransaction, so
     * the change is made within that transaction.
     */
    private fun resetDownloadState( episode: Episode , realm: Realm ) {
        episode.setDownloadState( 0 )
    }

    companion object {
        fun scheduleWork( context: Context) {

            val data = Data.Builder()
                .putString( "tag", "worker_verify_downloads")
                .build()

            val myWork = OneTimeWorkRequest.Builder(VerifyDownloadStatesWorker::class.java)
                .setInputData(data)
                .build()

            WorkManager.getInstance( context )
                .enqueueUniqueWork(
                    "worker_verify_downloads",
                    ExistingWorkPolicy.REPLACE,
                    myWork
                )
        }
    }
}
