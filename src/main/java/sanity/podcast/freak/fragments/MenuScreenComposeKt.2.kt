package sanity.podcast.freak.fragments

import android.content.Context
import android.view.View
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import kotlin.jvm.internal.Ref
import sanity.itunespodcastcollector.podcast.data.Episode
import sanity.podcast.freak.R

@Composable
private fun EpisodeCard(
    episode: Episode,
    large: Boolean
) {
    val feedback = LocalHapticFeedback.current
    // The flag is remembered across recompositions, starts false and resets when the card leaves
    // composition.
    val state = remember {
        mutableStateOf(false)
    }
    val context = LocalContext.current
    val ref = Ref.ObjectRef<View>()
    ref.element = LocalView.current
    Box(
        modifier = Modifier,
        contentAlignment = Alignment.TopStart
    )
    {
        val height = if (large) {
            85.dp
        } else {
            55.dp
        }
        // Dark grey fallback when the podcast has no dominant color
        val color = if (episode.podcast.dominantColorDark == 0) {
            Color(
                0x21,
                0x21,
                0x21
            )
        } else {
            Color(episode.podcast.dominantColorDark)
        }
        val shape = RoundedCornerShape(8.dp)
        // Padding comes before height, so the 5dp sits outside the card. A large card takes up 85
        // + 2×5 = 95dp of height, a small one 65dp.
        val cardModifier = Modifier
            .padding(5.dp)
            .height(height)
            .fillMaxWidth()
        Card(
            modifier = cardModifier,
            shape = shape,
            colors = CardDefaults.cardColors(
                color
            ),
            elevation =
            CardDefaults.cardElevation(
                defaultElevation = 4.dp
            ),
            border = null
        ) {
            episodeCardContent(shape, feedback, context, episode, state, ref, large, this)
        }
    }
}

@Composable
private fun ColumnScope.PopularEpisodesItem(
    list: State<List<Episode>>,
    maxItem: Int,
    backColor: Color,
    onClick: () -> Unit,
    scope: LazyItemScope
) {
    // Content is only entered when the list is non-empty. AnimatedVisibility keeps composing its
    // content while the exit animation runs, so the list can already be empty inside it.
    AnimatedVisibility(getFirstListState(list).isNotEmpty()) {
        PopularEpisodesContent(maxItem, backColor, onClick, list, this)
    }
}

private fun readBooleanState(state: MutableState<Boolean>): Boolean {
    return state.value
}

@Composable
private fun PopularEpisodesContent(
    maxItem: Int,
    backColor: Color,
    onClick: () -> Unit,
    list: State<List<Episode>>,
    scope: AnimatedVisibilityScope
) {
    // This check repeats the one in PopularEpisodesItem so no empty grid is drawn while the
    // section fades out.
    if (getFirstListState(list).isNotEmpty()) {
        // take returns the whole list when it is shorter than maxItem, and throws if maxItem is
        // negative.
        EpisodeGrid(
            getFirstListState(list).take(
                maxItem
            ),
            stringResource(R.string.popular_episodes),
            backColor,
            onClick
        )
    }
}
