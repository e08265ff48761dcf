package sanity.podcast.freak.fragments

import android.app.Activity
import android.content.Context
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.material3.ripple
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil3.compose.AsyncImage
import coil3.request.CachePolicy
import coil3.request.ImageRequest
import coil3.request.allowHardware
import coil3.request.crossfade
import kotlin.jvm.internal.Ref
import sanity.itunespodcastcollector.podcast.data.Episode
import sanity.itunespodcastcollector.podcast.data.Podcast
import sanity.podcast.freak.R

/**
 * These flags apply to every artwork request built in this file.
 */
private val crossfadeEnabled: Boolean = true
private val allowHardware: Boolean = true

@Composable
private fun ColumnScope.podcastCardContent(
    roundedCornerShape: RoundedCornerShape,
    activity: Activity?,
    podcast: Podcast,
    opened: MutableState<Boolean>,
) {
    // This is remembered so the same interaction source survives recomposition and the ripple
    // state is kept.
    val interactionSource = remember { MutableInteractionSource() }
    Box(
        modifier =
            Modifier
                .clip(roundedCornerShape)
                .combinedClickable(
                    interactionSource = interactionSource,
                    indication = ripple(),
                    onClick = { onPodcastClick(activity, opened, podcast) },
                ),
        contentAlignment = Alignment.TopStart,
    ) {
        Column(
            modifier =
                Modifier,
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // The memory key, disk key and data are all artworkUrlBig. Cards with the same artwork
            // URL therefore share one cache entry.
            AsyncImage(
                model =
                    ImageRequest
                        .Builder(LocalContext.current)
                        .memoryCachePolicy(CachePolicy.ENABLED)
                        .memoryCacheKey(
                            podcast.artworkUrlBig,
                        )
                        .diskCacheKey(podcast.artworkUrlBig)
                        .diskCachePolicy(CachePolicy.ENABLED)
                        .crossfade(crossfadeEnabled)
                        .allowHardware(allowHardware)
                        .data(podcast.artworkUrlBig)
                        .build(),
                contentDescription = "",
                modifier =
                    Modifier
                        .fillMaxWidth()
                        .clip(roundedCornerShape)
                        .aspectRatio(1f),
                placeholder = painterResource(id = R.drawable.placeholder),
                error = painterResource(id = R.drawable.placeholder),
                contentScale = ContentScale.Crop,
            )

            // A fixed 55dp height keeps every card the same height whatever the title length.
            // Longer titles are cut to 3 lines with an ellipsis.
            Box(
                modifier =
                    Modifier
                        .fillMaxWidth()
                        .height(55.dp),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    text = podcast.collectionName,
                    modifier = Modifier.padding(5.dp),
                    color = Color.White,
                    fontSize = 11.sp,
                    fontWeight = FontWeight.Medium,
                    textAlign = TextAlign.Center,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 3,
                )
            }
        }
    }
}

// Factory for the episode artwork view.
private fun createEpisodeImageView(
    episode: Episode,
    roundedCornerShape: RoundedCornerShape,
    ctx: Context,
): ComposeView {
    val view = ComposeView(ctx)
    view.setContent { episode.episodeImage(roundedCornerShape) }
    return view
}

private fun onPodcastClick(
    activity: Activity?,
    opened: MutableState<Boolean>,
    podcast: Podcast,
) {
    // This sets opened to true before the activity check. The only path shown that sets it back to
    // false is the callback passed to openPodcastActivity.
    updateBooleanState(opened,true)
    if (activity != null) {
        // The lambda is handed over rather than run here, so opened stays true until
        // openPodcastActivity invokes it.
        openPodcastActivity(podcast, { resetOpenedState(opened) }, activity)
    }
}
private fun resetOpenedState(opened: MutableState<Boolean>) {
    updateBooleanState(opened,false)
}

// Refreshes the artwork view and remembers it in the shared reference.
private fun updateEpisodeImageView(
    viewRef: Ref.ObjectRef<ComposeView>,
    episode: Episode,
    roundedCornerShape: RoundedCornerShape,
    imageView: ComposeView,
) {
    // The content is replaced before the view is stored, so a reader of viewRef sees the refreshed
    // artwork.
    imageView.setContent { episode.episodeImage(roundedCornerShape) }
    viewRef.element = imageView
}

private fun invokeAction(function: () -> Unit) {
    function()
}

private fun resetExpandedState(opened: MutableState<Boolean>) {
    setBooleanValue(opened,false)
}
@Composable
private fun AnimatedContentScope.podcastGridRows(
    columns: Int,
    updatedList: List<Podcast>,
) {
    Column(
        modifier =
            Modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {

        // chunked throws for columns of zero or less, so columns must be positive. An empty list
        // gives no rows. The last row may be short: 7 podcasts in 3 columns give rows of 3, 3 and
        // 1.
        updatedList
            .chunked(columns)
            .forEach { rowItems ->
            Row(
                modifier =
                    Modifier,
                horizontalArrangement = Arrangement.spacedBy(0.dp),
                verticalAlignment = Alignment.Top,
            ) {
                rowItems.forEach { podcast ->
                    Box(
                        modifier = Modifier.weight(1f),
                        contentAlignment = Alignment.TopStart,
                    ) {
                        PodcastGridItem(podcast)
                    }
                }
            }
        }
    }
}
