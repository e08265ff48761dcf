/*
 * Renders one item of the suggestion list. It looks up the podcast by index, builds a toggle
 * callback that edits the shared selected-id list, and hands both to the activity's row
 * composable. Because selectedIds is snapshot state, a toggle recomposes the row with its new
 * checked state.
 */
package sanity.podcast.freak.activities

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.graphics.Color

import sanity.itunespodcastcollector.podcast.data.Podcast

class SuggestionItemContent(
    private val items: List<Podcast>,
    private val activity: OnboardingActivity,
    private val selectedIds: SnapshotStateList<String>,
    private val primaryColor: Color,
    private val secondaryColor: Color,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must be within items; if it is not, the lookup throws.
        val podcast = items[index]
        // Adds or removes the podcast's id from the selection when toggled.
        val onToggle: (Boolean) -> Unit = remember(podcast) {
            { checked ->
                if (checked) {
                    // add does not check for an id already present, and the remove below deletes
                    // only one occurrence.
                    selectedIds.add(podcast.collectionId)
                } else {
                    selectedIds.remove(podcast.collectionId)
                }
            }
        }
        // The selected state is read during composition, so changes to selectedIds recompose this
        // row. The callback is remembered per podcast and is rebuilt only when a different podcast
        // appears at this index.
        activity.SuggestionRow(
            podcast = podcast,
            isSelected = selectedIds.contains(podcast.collectionId),
            primaryColor,
            secondaryColor,
            onToggle = onToggle,
        )
    }
}
