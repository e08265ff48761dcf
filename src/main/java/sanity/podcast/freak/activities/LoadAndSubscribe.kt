/*
 * Fetches full records for the podcasts chosen during onboarding and subscribes the user to each
 * of them. The lookups run on whatever dispatcher calls this function. The subscriptions are then
 * written on the main thread through the shared user data manager.
 */
package sanity.podcast.freak.activities

import com.socks.library.KLog

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import sanity.itunespodcastcollector.podcast.collector.StandardPodcastCollector
import sanity.itunespodcastcollector.podcast.data.Podcast
import sanity.podcast.freak.CommonOperations
import sanity.podcast.freak.UserDataManager

internal class LoadAndSubscribe(
    private val podcasts: List<Podcast>,
    private val activity: OnboardingActivity,
) : suspend (CoroutineScope) -> Unit {
    override suspend operator fun invoke(scope: CoroutineScope) {
        val collector = StandardPodcastCollector()
        // mapNotNull drops any podcast whose lookup throws or returns null, so one failure does
        // not stop the others from being subscribed.
        val subscribedList = podcasts.mapNotNull { selected ->
            try {
                // The chosen object gets a feed URL built from its collection id and is marked
                // subscribed before it goes to the collector. For example, id 42 gives
                // "placeholder42".
                selected.feedUrl = "placeholder${selected.collectionId}"
                selected.isSubscribed = true
                // The onboarding colors, description and last-episode id are copied onto the
                // fetched record, so the values chosen here replace the fetched ones.
                collector.getPodcastByID(selected.collectionId, selected)?.let { loaded ->
                    loaded.dominantColor = selected.dominantColor
                    loaded.dominantColorDark = selected.dominantColorDark
                    loaded.description = selected.description
                    loaded.isSubscribed = true
                    loaded.lastEpisodeId = selected.lastEpisodeId
                    loaded
                }
            } catch (e: Exception) {
                KLog.e("Onboarding subscribe failed: ${e.message}")
                null
            }
        }
        // One try block covers the whole loop, so an exception stops the remaining subscriptions
        // and is sent to the crash log.
        withContext(Dispatchers.Main) {
            try {
                val userData = UserDataManager.getInstance(activity)
                subscribedList.forEach { podcast -> userData.subscribePodcast(activity, podcast, false) }
            } catch (e: Exception) {
                CommonOperations.crashLog(e)
            }
        }
    }
}
