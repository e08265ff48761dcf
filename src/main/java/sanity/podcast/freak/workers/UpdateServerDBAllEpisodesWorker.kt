/*
 * Uploads the episode lists of every subscribed podcast to the server, then ends the
 * UserDataManager instance it used. doWork runs as a WorkManager job. The companion's scheduleWork
 * queues that job as unique one-time work, which waits for an unmetered network and a charging
 * device.
 */
package sanity.podcast.freak.workers

import android.content.Context
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.google.firebase.analytics.FirebaseAnalytics
import sanity.podcast.freak.UserDataManager
import sanity.podcast.freak.my.server.RetrofitHandler
import timber.log.Timber

class UpdateServerDBAllEpisodesWorker(
    context: Context,
    workerParams: WorkerParameters

) : Worker(context, workerParams) {
    /**
     * For each podcast in subscribedPodcasts, this copies its stored episodes into an ArrayList,
     * reverses them and posts the list through one shared RetrofitHandler, giving one upload per
     * podcast.
     */
    override fun doWork(): Result {

        FirebaseAnalytics.getInstance(applicationContext).logEvent("update_all_db_episodes", null)
        Timber.d("Updating database with all episodes!")

        val context = applicationContext

        val userDataManager = UserDataManager.getInstance(context)
        val handler = RetrofitHandler(context)

        for (p in userDataManager.subscribedPodcasts) {
            val list = ArrayList(
                userDataManager.copyFromRealm(
                    userDataManager.getPodcastEpisodesFromDB(
                        p, false
                    )
                )
            )

            // The episodes are sent in the reverse of the order that getPodcastEpisodesFromDB
            // returned them.
            list.reverse()
            handler.postEpisodeList(list)
        }

        UserDataManager.getInstance(context).finishInstance()
        // Success is returned whatever the posts did, so this path never asks WorkManager for a
        // retry.
        return Result.success()
    }

    companion object {
        fun scheduleWork(context: Context) {

            Timber.d("scheduleWork")

            //Avoid running work when mobile network is present
            val myConstraints = Constraints.Builder()
                .setRequiredNetworkType(
                    NetworkType.UNMETERED
                )
                .setRequiresCharging( true )
                .build()

            val data =
                Data.Builder()
                    .putString("tag", "worker_update_db_all")
                    .build()

            val myWork = OneTimeWorkRequest.Builder(UpdateServerDBAllEpisodesWorker::class.java)
                .setConstraints(myConstraints)
                .setInputData(data)
                .build()

            // REPLACE cancels any pending or running request under this unique name, so only one
            // job of this kind is queued at a time.
            WorkManager.getInstance(context).enqueueUniqueWork(
                "worker_update_db_all",
                ExistingWorkPolicy.REPLACE,
                myWork
            )
        }
    }

}
