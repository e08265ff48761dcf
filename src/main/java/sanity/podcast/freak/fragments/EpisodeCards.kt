/*
 * Builds the episode cards and the list sections that show them with Compose. EpisodeCard picks a
 * height and background colour, then hands off to episodeCardContent, which puts an embedded image
 * view beside the title and, on large cards, the collection name. A tap opens the episode in the
 * player, while a long press gives haptic feedback and raises a flag that shows the drop-down
 * menu. That flag is a remembered MutableState owned by EpisodeCard and shared by the long-press
 * handler and the menu's dismiss callback. The section items wrap grid builders in
 * AnimatedVisibility, so a section appears only while its list has episodes, capped at 25 or
 * maxItem.
 */
package sanity.podcast.freak.fragments

import android.content.Context
import android.os.Build
import android.view.View
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.ripple
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import kotlin.jvm.internal.Ref
import sanity.itunespodcastcollector.podcast.data.Episode
import sanity.podcast.freak.R

private val crossfadeEnabled = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
private val allowHardware = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P

private fun setFlag(state: MutableState<Boolean>, value: Boolean) { state.value = value }

/**
 * Wired to the card's plain tap, not the long press; it reads the reference at click time, so the
 * view passed on is whichever one EpisodeCard stored.
 */
private fun onEpisodeLongClick(context: Context, episode: Episode, view: Ref.ObjectRef<View?>) {
    openEpisodeInPlayer(context, episode, view.element)
}

/**
 * Vibrates first, then sets the shared flag to true, which makes EpisodeDropDownMenu in
 * episodeCardContent render expanded on the next recomposition.
 */
private fun onLongPressFeedback(feedback: HapticFeedback, state: MutableState<Boolean>) {
    feedback.performHapticFeedback(HapticFeedbackType.LongPress)
    setFlag(state, true)
}

/**
 * AndroidView calls this once per view instance, so later changes reach the hosted image only
 * through the update callback.
 */
private fun createEpisodeComposeView(episode: Episode, shape: RoundedCornerShape, ctx: Context) =
    ComposeView(ctx).apply {
        setContent { episodeImage(episode, shape) }
    }

@Composable
@OptIn(ExperimentalFoundationApi::class)
private fun episodeCardContent(
    shape: RoundedCornerShape,
    feedback: HapticFeedback,
    context: Context,
    episode: Episode,
    menuExpanded: MutableState<Boolean>,
    episodeView: Ref.ObjectRef<View?>,
    isTablet: Boolean,
    columnScope: ColumnScope,
    onSelect: ((Episode) -> Unit)? = null
) {
    // Remembered so the same interaction source survives recompositions and the press state
    // feeding the ripple is kept.
    val interactionSource = remember { MutableInteractionSource() }
    val ripple = ripple()
    // Clipping before combinedClickable keeps the ripple inside the rounded corners.
    Box(
        modifier = Modifier
            .clip(shape)
            .combinedClickable(
                interactionSource = interactionSource,
                indication = ripple,
                onLongClick = {
                    onLongPressFeedback(feedback, menuExpanded)
                },
                onClick = {
                    onEpisodeLongClick(context, episode, episodeView)
                }
            ),
        contentAlignment = Alignment.TopStart
    ) {
        // IntrinsicSize.Min sizes the row from its children's minimum intrinsic height, giving the
        // fillMaxSize column a bounded height for its weighted child to divide.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(IntrinsicSize.Min),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {
            // update runs after factory and again on recompositions, receiving the existing view
            // together with the reference EpisodeCard passed in.
            AndroidView(
                factory = { ctx -> createEpisodeComposeView(episode, shape, ctx) },
                update = { updateEpisodeImageView(episodeView, episode, shape, it) }
            )

            Column(
                modifier = Modifier.fillMaxSize(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // weight(1f) lets the title take whatever height the collection-name line leaves;
                // without that line it takes the whole column.
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.Start
                ) {
                    // isTablet is the card's large flag, so large cards get 10dp padding and 12sp
                    // text, small ones 5dp and 11sp; titles past three lines end in an ellipsis.
                    Text(
                        text = episode.title,
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(if (isTablet) 10.dp else 5.dp),
                        color = Color.White,
                        fontSize = if (isTablet) 12.sp else 11.sp,
                        fontWeight = FontWeight.Medium,
                        textAlign = TextAlign.Center,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 3
                    )
                }
                if (isTablet) {
                    Text(
                        text = episode.podcast.collectionName,
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(5.dp)
                            .align(Alignment.End),
                        color = Color.White,
                        fontSize = 11.sp,
                        fontWeight = FontWeight.Black,
                        textAlign = TextAlign.Right,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 3
                    )
                }
            }
        }
    }

    // Sits outside the Box but reads the same flag; dismissing resets it to false so the next long
    // press can open the menu again.
    EpisodeDropDownMenu(
        isMenuExpanded = menuExpanded.value,
        onDismiss = { menuExpanded.value = false },
        context = context,
        ep = episode,
        onSelect = onSelect
    )
}

@Composable
private fun newEpisodesHorizontalContent(
    episodeHeight: Color,
    onSelect: () -> Unit,
    list: State<List<Episode>>,
    animatedVisibilityScope: AnimatedVisibilityScope
) {
    // Repeats the AnimatedVisibility condition because content stays composed during the exit
    // animation after the list has emptied. take(25) on 40 episodes yields the first 25; on 10 it
    // yields all 10.
    if (list.value.isNotEmpty())
        EpisodeHorizontalGrid(
            list.value.take(25),
            stringResource(R.string.new_episodes_list),
            episodeHeight,
            onSelect,
            "subscribed"
        )
}

/**
 * Shows the horizontal new-episodes section only while the list is non-empty, animating it in and
 * out inside the caller's column.
 */
@Composable
internal fun newEpisodesRowItem(
    columnScope: ColumnScope,
    list: State<List<Episode>>,
    episodeHeight: Color,
    onSelect: () -> Unit,
    lazyItemScope: LazyItemScope
) = columnScope.AnimatedVisibility(list.value.isNotEmpty()) {
    newEpisodesHorizontalContent(episodeHeight, onSelect, list, this)
}

@Composable
private fun newEpisodesGridContent(
    episodeHeight: Color,
    onSelect: () -> Unit,
    list: State<List<Episode>>,
    animatedVisibilityScope: AnimatedVisibilityScope
) {
    if (list.value.isNotEmpty())
        // Same 25-episode cap as the horizontal section, laid out by EpisodeGrid without the extra
        // string argument.
        EpisodeGrid(
            list.value.take(25),
            stringResource(R.string.new_episodes_list),
            episodeHeight,
            onSelect
        )
}

/**
 * Grid counterpart of newEpisodesRowItem, with the same visibility rule.
 */
@Composable
internal fun newEpisodesGridItem(
    columnScope: ColumnScope,
    list: State<List<Episode>>,
    episodeHeight: Color,
    onSelect: () -> Unit,
    lazyItemScope: LazyItemScope
) = columnScope.AnimatedVisibility(list.value.isNotEmpty()) {
    newEpisodesGridContent(episodeHeight, onSelect, list, this)
}


@Composable
internal fun EpisodeCard(
    episode: Episode,
    large: Boolean,
    onSelect: ((Episode) -> Unit)? = null
) {
    val feedback = LocalHapticFeedback.current
    // Menu-open flag, remembered so it persists across recompositions; starts closed.
    val state = remember {
        mutableStateOf(false)
    }
    val context = LocalContext.current
    // Rebuilt on every composition and filled with the hosting LocalView before being handed to
    // the tap handler.
    val ref = Ref.ObjectRef<View?>()
    ref.element = LocalView.current
    Box(
        modifier = Modifier,
        contentAlignment = Alignment.TopStart
    )
    {
        // The same large flag later chooses the tablet text sizes and the extra collection-name
        // line.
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
            // Color(Int) reads the stored value as packed ARGB, so its top byte becomes the alpha.
            Color(episode.podcast.dominantColorDark)
        }
        val shape = RoundedCornerShape(8.dp)
        // Padding comes before height, so a large card occupies 95dp in total: 5dp above and below
        // an 85dp card surface.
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
            // large is passed as isTablet, and the Card's ColumnScope as columnScope.
            episodeCardContent(shape, feedback, context, episode, state, ref, large, this, onSelect)
        }
    }
}

/**
 * Declared on ColumnScope so AnimatedVisibility resolves to the column variant; the section
 * animates in once the list gains episodes.
 */
@Composable
internal fun ColumnScope.PopularEpisodesItem(
    list: State<List<Episode>>,
    maxItem: Int,
    backColor: Color,
    onClick: () -> Unit,
    scope: LazyItemScope
) {
    AnimatedVisibility(list.value.isNotEmpty()) {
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
    // Checked again for the exit animation. take(maxItem) returns the whole list when maxItem
    // exceeds its size and throws IllegalArgumentException when maxItem is negative.
    if (list.value.isNotEmpty()) {
        EpisodeGrid(
            list.value.take(
                maxItem
            ),
            stringResource(R.string.popular_episodes),
            backColor,
            onClick
        )
    }
}
