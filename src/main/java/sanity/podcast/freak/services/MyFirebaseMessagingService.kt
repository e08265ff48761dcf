/*
 * Handles incoming cloud messages and logs an analytics event for each one. When the data payload
 * has an "action" entry, it starts a remote-config refresh and schedules the worker that matches
 * that action.
 */
package sanity.podcast.freak.services

import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.google.firebase.remoteconfig.FirebaseRemoteConfig

import sanity.podcast.freak.workers.UpdateServerDBAllEpisodesWorker
import sanity.podcast.freak.workers.UpdateServerDBVotesWorker

import timber.log.Timber

class MyFirebaseMessagingService : FirebaseMessagingService() {

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        val firebaseAnalytics = FirebaseAnalytics.getInstance(applicationContext)
        firebaseAnalytics.logEvent("cloud_message_got", null)

        // Check if message contains a data payload.
        if (remoteMessage.data.isNotEmpty() && remoteMessage.data["action"] != null) {
            Timber.d("Message data payload: %s", remoteMessage.data)

            val mFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance()
            // fetchAndActivate runs asynchronously and its result is not awaited, so worker
            // scheduling does not wait for it.
            mFirebaseRemoteConfig.fetchAndActivate()

            val action = remoteMessage.data["action"] as String

            // Action values other than these two schedule nothing.
            if (action == "update_db") {
                UpdateServerDBAllEpisodesWorker.scheduleWork(this)
            } else if (action == "update_votes_db") {
                UpdateServerDBVotesWorker.scheduleWork(this)
            }
        }
    }

    companion object
}
