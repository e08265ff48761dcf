/*
 * Reloads the onboarding suggestions. It raises the loading flag, fetches on the IO dispatcher,
 * replaces the shared suggestion list, resets how many are visible, preselects the first twelve
 * and then clears the flag.
 */
package sanity.podcast.freak.activities

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import sanity.itunespodcastcollector.podcast.data.Podcast

internal class RefreshSuggestions(
    private val suggestions: SnapshotStateList<Podcast>,
    private val selectedIds: SnapshotStateList<String>,
    private val loading: MutableState<Boolean>,
    private val activity: OnboardingActivity,
    private val visibleCount: MutableState<Int>,
) : suspend (CoroutineScope) -> Unit {
    override suspend operator fun invoke(scope: CoroutineScope) {
        OnboardingActivity.setLoading(loading, true)
        // Only the fetch runs off the caller's dispatcher. The Compose state writes that follow
        // stay on the caller's dispatcher.
        val suggested = withContext(Dispatchers.IO) { activity.loadSuggestedPodcasts() }
        suggestions.clear()
        suggestions.addAll(suggested)
        OnboardingActivity.setVisibleCount(visibleCount, initialOnboardingCount)
        selectedIds.clear()
        // The selection is rebuilt from scratch: with 20 suggestions the first 12 ids are
        // selected, and with 5 suggestions take returns all 5.
        selectedIds.addAll(suggested.take(initialOnboardingCount).map { it.collectionId })
        OnboardingActivity.setLoading(loading, false)
    }
    private companion object {
        const val initialOnboardingCount = 12
    }
}
