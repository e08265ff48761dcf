/*
 * Re-sends detailed data and votes for each unfinished episode to the server, then ends the
 * UserDataManager instance it used. scheduleWork queues this as unique one-time work that runs
 * only on an unmetered network while the device is charging. Calling scheduleWork again replaces
 * any copy that is already queued or running.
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

class UpdateServerDBVotesWorker(
    context: Context,
    workerParams: WorkerParameters

) : Worker(context, workerParams) {
    override fun doWork(): Result {

        FirebaseAnalytics.getInstance(applicationContext).logEvent("update_all_db_votes", null)
        Timber.d("Updating database with all votes!")

        val context = applicationContext

        val userDataManager = UserDataManager.getInstance(context)
        val handler = RetrofitHandler(context)

        // The loop works on the episodes returned by copyFromRealm for unfinishedEpisodesData. For
        // each episode, the detailed data is posted before the vote, both through a
        // RetrofitHandler built for that episode.
        for (episode in userDataManager.copyFromRealm(userDataManager.unfinishedEpisodesData)){
            val retrofitHandler = RetrofitHandler( context )
            retrofitHandler.postEpisodeDetailed( episode )
            retrofitHandler.voteEpisodeDetailed( episode )
        }


        UserDataManager.getInstance(context).finishInstance()
        // Success is returned whatever the uploads did, so this path never asks WorkManager for a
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
                    .putString("tag", "worker_update_db_votes")
                    .build()

            val myWork = OneTimeWorkRequest.Builder(UpdateServerDBVotesWorker::class.java)
                .setConstraints(myConstraints)
                .setInputData(data)
                .build()

            // This unique name differs from the one used by UpdateServerDBAllEpisodesWorker, so
            // the two jobs are queued and replaced independently of each other.
            WorkManager.getInstance(context).enqueueUniqueWork(
                "worker_update_db_votes",
                ExistingWorkPolicy.REPLACE,
                myWork
            )
        }
    }
}
