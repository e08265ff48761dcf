package sanity.podcast.freak.fragments

import android.content.Context
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.DropdownMenu
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.dp
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import kotlin.math.min
import sanity.itunespodcastcollector.podcast.data.Episode
import sanity.itunespodcastcollector.podcast.data.Podcast
import sanity.podcast.freak.R
import sanity.podcast.freak.viewmodels.PodcastViewModel

@Composable
private fun PodcastsForYouItem(
    scope: ColumnScope,
    thirdListState: State<List<Podcast>>,
    color: Color,
    onPlaylistTitleClick: () -> Unit,
    lazyState: LazyItemScope
) {

    // The grid is shown only with at least four podcasts, so it always has one full row of four.
    scope.AnimatedVisibility(
        visible = (!getThirdListState(thirdListState).isEmpty() && getThirdListState(thirdListState).size>=4)
    ) {
        val maxNum=if (getThirdListState(thirdListState).isEmpty()){
            12
        }else{
            8
        }
        // The count is capped, then rounded down to a multiple of four so no row is partly filled.
        // With 11 podcasts and a cap of 8 it shows 8; with 7 it shows 4.
        val num= min(getThirdListState(thirdListState).size,maxNum)
        PodcastGrid(
            getThirdListState(thirdListState).take(num - num % 4),
            stringResource(R.string.podcasts_for_you),
            color,
            onPlaylistTitleClick
        )
    }


}

@Composable
fun EpisodeGrid(
    list: List<Episode>, name: String, color: Color, onPlaylistTitleClick: () -> Unit
) {


    val remoteConfig = FirebaseRemoteConfig.getInstance()

// Fetch the string value
    val newEpisodeLayout = remoteConfig.getString("new_episode_layout")

// Check the value and modify the list accordingly
    val columns=if (newEpisodeLayout == "grid_big") 1 else 2
    // "grid_big" gives one column capped at four episodes. Any other remote value gives two
    // columns with the whole list.
    val updatedList = if (columns==1) list.take(4) else list

    AnimatedContent(
        targetState = updatedList,
        label = "PodcastGridAnimation"
    ) { updatedList ->
        episodeGridContent(onPlaylistTitleClick, name, color,columns, this, updatedList)
    }


}


@Composable
fun EpisodeHorizontalGrid(
    list: List<Episode>,
    name: String,
    color: Color,
    onPlaylistTitleClick: () -> Unit,
    tag: String = "",
    onEpisodeClick: ((Episode) -> Unit)? = null,
) {


    // Keep only the first episode of each guid
    val updatedList = remember(list) {
        val seenGuids = HashSet<String>()
        // HashSet.add returns false for a guid already seen, so later repeats are dropped and the
        // original order is kept.
        list.filter { episode -> seenGuids.add(episode.guid) }
    }


    AnimatedContent(
        targetState = updatedList,
        label = "PodcastGridAnimation"
    ) { updatedList ->
        episodeHorizontalGridContent(
            onPlaylistTitleClick,
            name,
            color,
            tag,
            onEpisodeClick,
            this,
            updatedList
        )
    }




}

@Composable
private fun EpisodeDropDownMenu(
    isMenuExpanded: Boolean,
    onDismiss: () -> Unit,
    context: Context,
    ep: Episode,
    onSelect: ((episode: Episode) -> Unit)? = null
) {

    DropdownMenu(
        expanded = isMenuExpanded, onDismissRequest = onDismiss, offset = DpOffset(0.dp, 0.dp)
    ) {
        EpisodeDropDownMenuItems(onDismiss, context, ep, onSelect, this)


    }
}

@Composable
private fun ContinueListItem(
    scope: ColumnScope,
    fourthState: State<List<Episode>>,
    color: Color,
    onPlaylistTitleClick: () -> Unit,
    viewModel: PodcastViewModel,
    lazyState: LazyItemScope
) {

    scope.AnimatedVisibility(
        visible = (!getFourthListState(fourthState).isEmpty())
    ) {
        // AnimatedVisibility keeps composing its content during the exit animation, so the list
        // may already be empty here.
        if (getFourthListState(fourthState).isNotEmpty()) {

            // The trailing lambda is onEpisodeClick, and here it removes the episode from the
            // continue list.
            EpisodeHorizontalGrid(
                getFourthListState(fourthState),
                stringResource(R.string.contin),
                color,
                onPlaylistTitleClick,
                "unfinished"
            ) { episode ->
                viewModel.removeFromContinue(episode)
            }
        }

    }



}

@Composable
private fun DownloadedListItem(
    scope: ColumnScope,
    fifthState: State<List<Episode>>,
    color: Color,
    onPlaylistTitleClick: () -> Unit,
    lazyState: LazyItemScope
) {
    scope.AnimatedVisibility(
        visible = getFifthListState(fifthState).isNotEmpty()
    ) {
        // This repeats the emptiness check because the content can still compose while the exit
        // animation runs.
        if (getFifthListState(fifthState).isNotEmpty()) {
            EpisodeHorizontalGrid(
                getFifthListState(fifthState),
                stringResource(R.string.downloaded_list),
                color,
                onPlaylistTitleClick,
                "downloaded"
            )
        }
    }

}
