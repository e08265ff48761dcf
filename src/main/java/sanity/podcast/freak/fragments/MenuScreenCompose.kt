package sanity.podcast.freak.fragments

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Shader
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.transition.AutoTransition
import android.transition.TransitionManager
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.cardview.widget.CardView
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.ExitTransition
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.Image
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.staggeredgrid.LazyVerticalStaggeredGrid
import androidx.compose.foundation.lazy.staggeredgrid.StaggeredGridCells
import androidx.compose.foundation.lazy.staggeredgrid.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.ripple
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.livedata.observeAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.layoutId
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.res.dimensionResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.viewinterop.AndroidViewBinding
import androidx.compose.ui.window.Dialog
import androidx.core.content.ContextCompat
import coil3.SingletonImageLoader
import coil3.asDrawable
import coil3.compose.AsyncImage
import coil3.memory.MemoryCache
import coil3.request.CachePolicy
import coil3.request.ImageRequest
import coil3.request.allowHardware
import coil3.request.crossfade
import com.alrirel.premium.addialog.HomePromoLoader
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeAdView
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.squareup.picasso.Callback
import com.squareup.picasso.MemoryPolicy
import com.squareup.picasso.Picasso
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlin.jvm.internal.Ref
import kotlin.math.min
import kotlinx.coroutines.delay
import sanity.itunespodcastcollector.podcast.collector.StandardPodcastCollector
import sanity.itunespodcastcollector.podcast.data.Episode
import sanity.itunespodcastcollector.podcast.data.Podcast
import sanity.podcast.freak.CommonOperations
import sanity.podcast.freak.PreferenceDataManager
import sanity.podcast.freak.R
import sanity.podcast.freak.UserDataManager
import sanity.podcast.freak.activities.MenuActivity
import sanity.podcast.freak.activities.PlayerActivity
import sanity.podcast.freak.activities.PodcastDetailsActivity
import sanity.podcast.freak.databinding.LayoutNativeAdFluidBinding
import sanity.podcast.freak.databinding.LayoutNativeAdMediumBinding
import sanity.podcast.freak.services.DownloadEpisodeService
import sanity.podcast.freak.viewmodels.PodcastViewModel
import timber.log.Timber

/**
 * Shows the podcasts-for-you grid under the home header color. The section appears only once at
 * least four podcasts are known, and the count shown is trimmed to a multiple of four, so the
 * default two-column grid never ends on a half row.
 */
@Composable
private fun PodcastsForYouItem(
    scope: ColumnScope,
    thirdListState: State<List<Podcast>>,
    color: Color,
    onPlaylistTitleClick: () -> Unit,
    lazyState: LazyItemScope
) {

    // scope is the home Column's ColumnScope. This AnimatedVisibility overload is an extension on
    // ColumnScope, and by default it expands and fades the section vertically as it enters and
    // shrinks it as it leaves.
    scope.AnimatedVisibility(
        visible = (!thirdListState.value.isEmpty() && thirdListState.value.size>=4)
    ) {
        // An empty list caps the count at 12 and any other list caps it at 8. With an empty list
        // the count ends at 0 either way.
        val maxNum=if (thirdListState.value.isEmpty()){
            12
        }else{
            8
        }
        // num is the list size capped at maxNum, then rounded down to a multiple of 4 by the take
        // below. For example, 11 podcasts give min(11, 8) = 8 and all 8 are kept, while 6 podcasts
        // give 6 - 6 % 4 = 4.
        val num= min(thirdListState.value.size,maxNum)
        PodcastGrid(
            thirdListState.value.take(num - num % 4),
            stringResource(R.string.podcasts_for_you),
            color,
            onPlaylistTitleClick
        )
    }


}

/**
 * Draws the new-episodes grid. Its shape comes from the new_episode_layout remote-config string,
 * which is read on every composition, and a change of list content animates between the old and
 * new bodies.
 */
@Composable
fun EpisodeGrid(
    list: List<Episode>, name: String, color: Color, onPlaylistTitleClick: () -> Unit
) {


    val remoteConfig = FirebaseRemoteConfig.getInstance()

// Fetch the string value
    val newEpisodeLayout = remoteConfig.getString("new_episode_layout")

// Check the value and modify the list accordingly
    val columns=if (newEpisodeLayout == "grid_big") 1 else 2
    // grid_big means one large card per row and at most four episodes. Ten episodes then become
    // four single-card rows, while any other value keeps all ten in five rows of two.
    val updatedList = if (columns==1) list.take(4) else list

    // The lambda's updatedList shadows the outer one and is the state being drawn. During a
    // transition it may be the outgoing list, which is why it, not the outer value, is passed on.
    AnimatedContent(
        targetState = updatedList,
        label = "PodcastGridAnimation"
    ) { updatedList ->
        episodeGridContent(onPlaylistTitleClick, name, color,columns, this, updatedList)
    }


}


/**
 * Shows one horizontally scrolling row of episode cards under a clickable header. tag becomes the
 * prefix of every item key, and onEpisodeClick, when given, reaches every card.
 */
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
        // HashSet.add returns false for a guid already seen, so the filter keeps only first
        // occurrences: guids a, b, a, c become a, b, c. The LazyRow keys are built from the guid,
        // and Compose throws on a repeated key. remember(list) reruns this only when a new list
        // arrives.
        val seenGuids = HashSet<String>()
        list.filter { episode -> seenGuids.add(episode.guid) }
    }


    // Receives the deduplicated list and passes this AnimatedContentScope on as the content's
    // scope argument.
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

/**
 * Wraps the episode actions in a Material dropdown placed at its anchor with no offset. The caller
 * owns isMenuExpanded and must clear it in onDismiss; every item also calls onDismiss before
 * acting.
 */
@Composable
internal fun EpisodeDropDownMenu(
    isMenuExpanded: Boolean,
    onDismiss: () -> Unit,
    context: Context,
    ep: Episode,
    onSelect: ((episode: Episode) -> Unit)? = null
) {

    DropdownMenu(
        expanded = isMenuExpanded, onDismissRequest = onDismiss, offset = DpOffset(0.dp, 0.dp)
    ) {
        // this is the dropdown's ColumnScope, passed along so the items are laid out in the menu's
        // column.
        EpisodeDropDownMenuItems(onDismiss, context, ep, onSelect, this)


    }
}

/**
 * Continue-listening row with the key prefix unfinished. Its card callback removes the chosen
 * episode from the continue list through the view model.
 */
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
        visible = (!fourthState.value.isEmpty())
    ) {
        // AnimatedVisibility keeps composing its content while it animates out, and by then the
        // list may already be empty. This check leaves nothing to draw in that case instead of a
        // header with no cards.
        if (fourthState.value.isNotEmpty()) {

            EpisodeHorizontalGrid(
                fourthState.value,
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

/**
 * Downloaded-episodes row with the key prefix downloaded and no card callback; the header click
 * goes to the handler given by MenuScreen.
 */
@Composable
private fun DownloadedListItem(
    scope: ColumnScope,
    fifthState: State<List<Episode>>,
    color: Color,
    onPlaylistTitleClick: () -> Unit,
    lazyState: LazyItemScope
) {
    scope.AnimatedVisibility(
        visible = fifthState.value.isNotEmpty()
    ) {
        // The same exit-time guard as in the continue row: the row is drawn only while the list
        // still has episodes.
        if (fifthState.value.isNotEmpty()) {
            EpisodeHorizontalGrid(
                fifthState.value,
                stringResource(R.string.downloaded_list),
                color,
                onPlaylistTitleClick,
                "downloaded"
            )
        }
    }

}


/**
 * Builds the menu entries. Every entry calls onDismiss first, so the menu is closed before a
 * dialog appears, an activity starts or the service is called.
 */
@Composable
private fun EpisodeDropDownMenuItems(
    onDismiss: () -> Unit,
    context: Context,
    episode: Episode,
    onEpisodeAction: ((Episode) -> Unit)?,
    scope: ColumnScope
) {
    DropdownMenuItem(
        onClick = { onShowDescriptionClick(onDismiss, context, episode) },
        text = { Text("Description") }
    )
    DropdownMenuItem(
        onClick = { openEpisodePodcast(onDismiss, context, episode) },
        text = { Text("Go to podcast") }
    )
    // This entry is offered only while the episode's downloadState is DOWNLOAD_STATE_NONE, and it
    // hands the episode to DownloadEpisodeService with the given context.
    if (episode.downloadState == Episode.DOWNLOAD_STATE_NONE) {
        DropdownMenuItem(
            onClick = { onDismiss(); DownloadEpisodeService.startActionDownloadEpisode(context, episode) },
            text = { Text("Download later") }
        )
    }
    // Present only when the caller passed an action. invokeAction just runs its lambda, so the
    // order is dismiss, then the action with this episode.
    if (onEpisodeAction != null) {
        DropdownMenuItem(
            onClick = { invokeAction { onDismiss(); onEpisodeAction(episode) } },
            text = { Text("Download now") }
        )
    }
}

// Shows a grid of the first four podcasts for every tag that has at least four of them.
@Composable
private fun PodcastsByTagsSection(
    state: State<HashMap<String, List<Podcast>>>,
    scope: ColumnScope,
    context: Context,
    color: Color,
    onMoreClick: () -> Unit
) {
    // Tags are read from the current map. A tag whose list is missing is skipped, and every other
    // tag gets its own AnimatedVisibility inside the shared column.
    for (tag in state.value.keys) {
        val podcasts = state.value[tag] ?: continue
        // At most four podcasts are drawn per tag, so a tag with five or nine still shows four,
        // and one with fewer than four stays hidden. The inner test covers the exit animation,
        // when the list may already be shorter.
        scope.AnimatedVisibility(visible = podcasts.size >= 4) {
            if (podcasts.size >= 4) {
                // idToGenre turns the tag id into the section title, and onMoreClick serves as the
                // header click for every tag grid.
                PodcastGrid(podcasts.take(4), CommonOperations.idToGenre(context, tag), color, onMoreClick)
            }
        }
    }
}

/**
 * The dialog is composed only while visible is true. The default onDismiss does nothing, so back
 * presses and outside taps leave it on screen until the caller turns visible off.
 */
@Composable
fun LoadingDialog(visible: Boolean, onDismiss: () -> Unit = {}) {
    if (visible) {
        Dialog(
            onDismissRequest = onDismiss
        ) {
            CircularProgressIndicator()
        }
    }
}

@Composable
fun MenuScreen(viewModel: PodcastViewModel) {
    val context = LocalContext.current
    val config = remember { FirebaseRemoteConfig.getInstance() }
    // Each handler switches the host MenuActivity to the subscriptions tab, passing page 0, 1 or
    // 3. They do nothing when the context is not a MenuActivity.
    val onSelectSubscriptions: () -> Unit = { showSubscriptionsPage(context) }
    val onOpenSubscriptions: () -> Unit = { showSubscriptionsPage(context, 1) }
    val onOpenDownloads: () -> Unit = { showSubscriptionsPage(context, 3) }

    // The text color comes from the drawer's primary text theme attribute. resolveAttribute with
    // true follows references, so data ends up holding the final color int.
    val typedValue = TypedValue()
    context.theme.resolveAttribute(R.attr.material_drawer_primary_text, typedValue, true)
    val textColor = Color(typedValue.data)

    // emptyList() is the value until the LiveData first emits, so every episode section starts
    // hidden and appears once data arrives.
    val popularEpisodes = viewModel.popularEpisodesFromDB.observeAsState(emptyList())
    // While the flag is on, the load is requested from composition itself with a limit of 6
    // episodes, and populateMenuList adds the matching section under the same flag.
    if (config.getBoolean("popular_episodes_in_menu")) {
        viewModel.loadPopularEpisodesFromDB(6)
    }

    val subscribedEpisodes = viewModel.subscribedEpisodes.observeAsState(emptyList())
    val podcastsForYou = viewModel.podcastsForYou.observeAsState(emptyList())
    val continueEpisodes = viewModel.continueEpisodes.observeAsState(emptyList())
    val downloadedEpisodes = viewModel.downloadedEpisodes.observeAsState(emptyList())
    // podcastsByTags maps a tag id to its podcasts and starts as an empty map.
    val podcastsByTags = viewModel.podcastsByTags.observeAsState(hashMapOf<String, List<Podcast>>())

    Box(
        modifier = Modifier
            .fillMaxSize(),
        contentAlignment = Alignment.TopStart
    ) {
        // matchParentSize gives the Column the Box's size, so the LazyColumn inside is measured
        // with a bounded height it can scroll within.
        Column(
            modifier = Modifier
                .matchParentSize(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            LazyColumn {
                // this@Column is the ColumnScope used by the AnimatedVisibility sections, and the
                // trailing this is the LazyListScope that receives the items.
                populateMenuList(
                    config,
                    context,
                    viewModel,
                    this@Column,
                    popularEpisodes,
                    6,
                    textColor,
                    onSelectSubscriptions,
                    subscribedEpisodes,
                    podcastsForYou,
                    continueEpisodes,
                    onOpenSubscriptions,
                    downloadedEpisodes,
                    onOpenDownloads,
                    podcastsByTags,
                    this
                )
            }
        }
    }
}

/**
 * Closes the menu, then shows the episode's description dialog.
 */
private fun onShowDescriptionClick(onDismiss: () -> Unit, context: Context, episode: Episode) {
    onDismiss()
    CommonOperations.showDescriptionDialog(context, episode)
}

/**
 * Opens the details screen at once with the podcast stored on the episode, under the
 * PODCAST_DATA_EXTRA key. It skips the network refresh that openPodcastActivity performs.
 */
private fun openEpisodePodcast(onDismiss: () -> Unit, context: Context, episode: Episode) {
    onDismiss()
    val intent = Intent(context, PodcastDetailsActivity::class.java)
    intent.putExtra("podcastgo.PODCAST_DATA_EXTRA", episode.podcast)
    CommonOperations.startActivity(context, intent)
}


// ============================================================
// PODCAST GRID LAYOUT
// ============================================================

@OptIn(ExperimentalFoundationApi::class)
@Preview
@Composable
private fun PodcastGridLayout(
    podcasts: List<Podcast>,
) {
    // Handle empty state
    if (podcasts.isEmpty()) {
        // An empty list shows the centred message and returns before any grid is built.
        EmptyPodcastMessage()
        return
    }

    // The ad grid is used only when the ads switch reads the string "true". Any other value
    // falls through to the plain grid with no ads.
    when (RemoteConfigManager.showAds.toString()) {
        // Data Prep for Ads
        "true" -> {
            // The context must be an Activity, because the AdMobWrapper call below casts it and
            // the cast throws otherwise.
            val context = LocalContext.current
            // Ad cells sit at item indices 0, 9 and 14; at those indices the cell holds an ad in
            // place of the podcast at that index. remember keeps the same set across
            // recompositions.
            val adPositions = remember {
                HashSet<Int>().apply {
                    add(0) // First ad at position 0
                    add(9) // Second ad at position 9
                    add(14) // Third ad at position 14
                }
            }
            // The staggered grid lets ad cells and podcast cards keep their own heights within a
            // column. The 210 dp bottom padding leaves space below the last row.
            LazyVerticalStaggeredGrid(
                columns = StaggeredGridCells.Fixed(2),
                contentPadding = PaddingValues(
                    start = 16.dp,
                    top = 16.dp,
                    end = 16.dp,
                    bottom = 210.dp
                ),
                verticalItemSpacing = 8.dp,
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                modifier = Modifier.fillMaxSize()
            ) {
                itemsIndexed(podcasts) { index, podcast ->
                    if (index !in adPositions) {
                        PodcastGridItem(podcast)
                    } else {
                        if (!RemoteConfigManager.showAds) {
                            adPositions.clear()
                        }
                        val adUnit = adUnits.randomOrNull() ?: ""

                        // layoutId carries the item index as a string, and adUnit is picked at
                        // random from adUnits each time this cell composes.
                        AdMobWrapper(
                            mContext = context as Activity,
                            id = adUnit,
                            adLayout = R.layout.layout_native_ad_medium,
                            adType = AdType.Advanced.Named,
                            frequency = 2,
                            modifier = androidx.compose.ui.Modifier
                                .layoutId(index.toString())
                                .padding(8.dp)
                        )
                    }
                }
            }

        }

        else -> {
            // Without ads every item is a podcast card in a uniform two-column grid, spaced by the
            // grid_spacing dimension resources.
            LazyVerticalGrid(
                columns = GridCells.Fixed(2),
                contentPadding = PaddingValues(
                    start = 16.dp,
                    top = 16.dp,
                    end = 16.dp,
                    bottom = 210.dp
                ),
                modifier = Modifier.fillMaxSize(),
                verticalArrangement = Arrangement.spacedBy(dimensionResource(R.dimen.grid_spacing_y)),
                horizontalArrangement = Arrangement.spacedBy(dimensionResource(R.dimen.grid_spacing_x))
            ) {
                items(podcasts) { podcast ->
                    PodcastGridItem(podcast = podcast)
                }
            }
        }
    }
}

@Preview
@Composable
fun NativeMediumAd() {

    // padding comes before clip and border, so the border and the white fill sit inside an 8 dp
    // margin, and the maxWidth and maxHeight read below are already 16 dp smaller than the slot.
    BoxWithConstraints(
        modifier = Modifier
            .background(Color.Transparent)
            .padding(8.dp) // ← padding on outside of BoxWithConstraints
            .clip(RoundedCornerShape(8.dp)) // ← clip everything inside
            .border(
                width = 1.dp,
                color = Color.LightGray,
                shape = RoundedCornerShape(8.dp)
            )
            .background(Color.White)
    ) {
        // Get the constraints from the parent composable
        val isSmallWidth = maxWidth < 360.dp
        // In the home LazyColumn the item height is unbounded, so maxHeight is infinite there and
        // only the width test decides. A 375 dp wide list leaves 359 dp and picks the fluid
        // layout, while a 400 dp list leaves 384 dp and picks the medium one.
        val isSmallHeight = maxHeight < 100.dp
        // Use a `when` block to choose a layout
        val currentLayout = when {
            // 'F' selects the fluid layout and 'M' the medium one; no other value is produced.
            isSmallWidth || isSmallHeight -> 'F'
            else -> 'M'
        }
        // Render the layout based on the chosen state
        when (currentLayout) {
            'F' -> {
                LayoutNativeAdFluid()
            }

            'M' -> {
                LayoutNativeAdMedium()
            }

            else -> {
            }
        }
    }
}

/**
 * True until [progressBar] is hidden: a loaded ad, a failed load or the promo in its place hides
 * an ad layout's own progress bar, and the Compose spinner over it follows.
 */
@Composable
private fun shownUntilHidden(progressBar: View): Boolean {
    // Starts true. Being keyed to the view, it restarts the poll when a different progress bar is
    // passed.
    var shown by remember { mutableStateOf(true) }
    LaunchedEffect(progressBar) {
        // Polls the view's visibility every 100 ms, since it is changed from outside Compose with
        // no callback to observe. The loop ends once the bar is INVISIBLE or GONE and is cancelled
        // if the caller leaves composition.
        while (progressBar.visibility == View.VISIBLE) delay(100)
        shown = false
    }
    return shown
}

@Composable
private fun LayoutNativeAdFluid() {
    // Hosts the fluid native ad layout. The composition's context must be an Activity for the cast
    // below.
    val ctx = LocalContext.current
    // The binding is inflated once and kept by remember, so the ad loader, the spinner poll and
    // the AndroidViewBinding all refer to the same views across recompositions.
    val view by remember {
        mutableStateOf(LayoutNativeAdFluidBinding.inflate(LayoutInflater.from(ctx), null, false))
    }
    val loading = shownUntilHidden(view.progressBar)
    // AdMobNativeAdFluid receives the same binding as adLayoutFluid, so whatever it fills in is
    // what the AndroidViewBinding below puts on screen.
    AdMobNativeAdFluid(
        activity = ctx as Activity,
        frequency = 2,
        id = "ca-app-pub-0000000000000000/0000000000",
        adLayoutFluid = view,
        analyticsKey = "Ads"
    )

    Box(modifier = Modifier.fillMaxSize()) {
        // The factory returns the remembered binding instead of inflating a new one, which keeps
        // the views handed to the ad loader the ones actually displayed.
        AndroidViewBinding(factory = { _, _, _ ->
            // then pass the binding to the ad view which inflates it
            view.root.setOnClickListener {
                view.progressBar.visibility = View.GONE
                view.btnCta.setOnClickListener(null)
                view.ivIcon.setImageDrawable(null)
            }
            return@AndroidViewBinding view
        })

        Text(
            text = "Advertisement",
            modifier = Modifier
                .align(Alignment.TopStart)
                .padding(start = 8.dp, top = 6.dp)
                .clip(RoundedCornerShape(4.dp))
                .background(Color(0xFFEEEEEE))
                .padding(horizontal = 6.dp, vertical = 2.dp),
            color = Color(0xFF888888),
            fontSize = 9.sp,
            fontWeight = FontWeight.Medium
        )

        // Drawn last in the Box so the spinner sits over the ad view, and only until the binding's
        // progress bar is hidden.
        if (loading) CircularProgressIndicator(
            modifier = Modifier.align(Alignment.Center),
            color = Color(0xFF888888),
            strokeWidth = 2.dp
        )
    }
}

@Preview
@Composable
private fun LayoutNativeAdMedium() {
    // Medium counterpart of LayoutNativeAdFluid on a white background. It uses the same remembered
    // binding, progress-bar poll, label and spinner pattern, and it also requires an Activity
    // context.
    val ctx = LocalContext.current
    val view by remember {
        mutableStateOf(LayoutNativeAdMediumBinding.inflate(LayoutInflater.from(ctx), null, false))
    }
    val loading = shownUntilHidden(view.progressBar)
    // The medium binding is passed as adLayoutMedium; bindNativeAd and the promo binders below
    // fill this same layout type.
    AdMobNativeAdMedium(
        activity = ctx as Activity,
        frequency = 2,
        id = "ca-app-pub-3940256099942544/2247696110",
        adLayoutMedium = view,
        analyticsKey = "Ads"
    )

    Box(modifier = Modifier.fillMaxSize().background(Color.White)) {
        // 1. Ad Content
        AndroidViewBinding(factory = { _, _, root: Boolean ->
            // then pass the binding to the ad view which inflates it
            view.root.setOnClickListener {
                view.progressBar.visibility = View.GONE
                view.btnCta.setOnClickListener(null)
                view.ivAppIcon.setImageDrawable(null)
            }
            return@AndroidViewBinding view
        })

        // 2. Advertisement Label
        Text(
            text = "Advertisement",
            modifier = Modifier
                .align(Alignment.TopStart)
                .padding(8.dp)
                .clip(RoundedCornerShape(4.dp))
                .background(Color(0xFFEEEEEE))  // Light Gray Background
                .padding(horizontal = 6.dp, vertical = 2.dp),
            color = Color(0xFF888888),              // Gray Text
            fontSize = 9.sp,
            fontWeight = FontWeight.Medium
        )

        // 3. Progress Indicator
        if (loading) CircularProgressIndicator(
            modifier = Modifier.align(Alignment.Center),
            color = Color(0xFF888888),
            strokeWidth = 2.dp
        )
    }


}

/**
 * Fills the medium native ad layout with the loaded ad's assets and hands the ad to [view].
 */
internal fun bindNativeAd(binding: LayoutNativeAdMediumBinding, view: NativeAdView, nativeAd: NativeAd) {
    // Hides the progress bar and clears the click listeners on btnCta and view before the ad's
    // content goes in. A click then no longer runs a handler left by the promo binders.
    Timber.d("AdMobNativeAd loaded")


    binding.progressBar.visibility = View.GONE
    binding.btnCta.setOnClickListener(null)
    view.setOnClickListener(null)

    // mvContent and adChoice are shown for a real ad, while bindHomePromo and bindPremiumPromo
    // hide both.
    binding.mvContent.visibility = View.VISIBLE
    binding.adChoice.visibility = View.VISIBLE

    // ── Body ──
    nativeAd.body?.let { text ->
        binding.tvBody.visibility = View.VISIBLE
        // adInfoText is made visible only together with a body. When the ad has no body, tvBody
        // and adInfoText keep whatever state they had.
        binding.adInfoText.visibility = View.VISIBLE
        binding.tvBody.text = text
    }

    // ── CTA ──
    nativeAd.callToAction?.let { text ->
        binding.btnCta.visibility = View.VISIBLE
        binding.btnCta.text = text
    }

    // ── Headline ──
    nativeAd.headline?.let { text ->
        binding.tvHeadline.visibility = View.VISIBLE
        binding.tvHeadline.text = text
    }

    // ── Icon ──
    nativeAd.icon?.let { icon ->
        binding.ivAppIcon.visibility = View.VISIBLE
        // An ad without an icon hides the icon view, so no earlier image stays on screen.
        binding.ivAppIcon.setImageDrawable(icon.drawable)
    } ?: run { binding.ivAppIcon.visibility = View.GONE }

    // setNativeAd runs only after the views are filled, handing the finished layout and the ad to
    // the NativeAdView together.
    view.setNativeAd(nativeAd)
}

@Preview
@Composable
private fun LayoutNativeAdMediumOld() {
    // A variant that builds its own NativeAdView and AdLoader instead of using a binding;
    // isLoading drives the spinner directly.
    val ctx = LocalContext.current
    var isLoading by remember { mutableStateOf(true) }

    // remember keeps the one NativeAdView that the loader fills and the AndroidView shows.
    val nativeAdView =
        remember { NativeAdView(ctx) }

    // Load Ad (Side Effect)
    LaunchedEffect(Unit) {
        // LaunchedEffect(Unit) loads once each time this enters composition. Both the loaded and
        // the failed callbacks clear isLoading, so the spinner does not stay up after either
        // outcome.
        val adLoader = AdLoader.Builder(ctx, "ca-app-pub-3940256099942544/2247696110")
            .forNativeAd { ad: NativeAd ->
                isLoading = false
                // Bind data to the View
                nativeAdView.headlineView?.apply {
                    (this as TextView).text = ad.headline
                }
                // Each asset view is cast to its concrete widget type; a view of another type
                // would throw ClassCastException.
                nativeAdView.bodyView?.apply { (this as TextView).text = ad.body }
                nativeAdView.iconView?.apply {
                    (this as android.widget.ImageView).setImageDrawable(
                        ad.icon?.drawable
                    )
                }

                nativeAdView.setNativeAd(ad)
            }
            .withAdListener(object : AdListener() {
                override fun onAdFailedToLoad(error: LoadAdError) {
                    isLoading = false
                }
            })
            .build()

        adLoader.loadAd(AdRequest.Builder().build())
    }

    // The UI
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(200.dp)
            .padding(0.dp)
    ) {
        if (isLoading) {
            // Show Spinner
            CircularProgressIndicator(modifier = Modifier.align(Alignment.Center))
        }

        // Show Ad View
        AndroidView(
            factory = {
                // Return the pre-made view
                nativeAdView
            },
            modifier = Modifier.fillMaxSize(),
            update = {
            }
        )
    }
}



@Composable
private fun PodcastGridItem(podcast: Podcast) {
    val context = LocalContext.current
    val activity = context as? Activity

    // State for dialog visibility
    var isDialogShown by remember { mutableStateOf(false) }
    // A dominantColor of 0 falls back to dark gray 33, 33, 33, since 0 read as ARGB is fully
    // transparent. Any other int is used as the card's ARGB color.
    val cardBackgroundColor = if (podcast.dominantColor == 0) {
        Color(33, 33, 33)
    } else {
        Color(podcast.dominantColor)
    }

    Box {
        val shape = RoundedCornerShape(8.dp)
        Card(
            modifier = Modifier
                .padding(4.dp)
                .fillMaxWidth(),
            shape = shape,
            colors = CardDefaults.cardColors(
                containerColor = cardBackgroundColor
            ),
            elevation = CardDefaults.cardElevation(defaultElevation = 4.dp),
        ) {
            // Title and artist set minLines equal to maxLines at 3, so every card reserves the
            // same text height and cards in a row line up whatever the name length.
            Column {
                // Cover Image
                AsyncImage(
                    model = ImageRequest.Builder(LocalContext.current)
                        .data(podcast.artworkUrlBig)
                        .crossfade(true)
                        .build(),
                    contentDescription = podcast.collectionName,
                    contentScale = ContentScale.FillWidth,
                    modifier = Modifier
                        .fillMaxWidth()
                        .aspectRatio(1f)
                )

                // Content Column
                Column(
                    modifier = Modifier.padding(12.dp),
                    verticalArrangement = Arrangement.spacedBy(4.dp)
                ) {
                    // Podcast Name
                    Text(
                        text = podcast.collectionName,
                        color = Color.White,
                        fontWeight = FontWeight.Medium,
                        maxLines = 3,
                        minLines = 3,
                        overflow = TextOverflow.Ellipsis,
                        lineHeight = 16.sp,
                        textAlign = TextAlign.Center
                    )
                    // Track Name
                    Text(
                        text = podcast.artistName,
                        fontSize = 10.sp,
                        color = Color.White,
                        maxLines = 3,
                        minLines = 3,
                        overflow = TextOverflow.Ellipsis,
                        lineHeight = 10.sp,
                        textAlign = TextAlign.Center
                    )
                    // Date and Episodes
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Text(
                            text = podcast.releaseDate,
                            fontSize = 8.sp,
                            fontWeight = FontWeight.Thin,
                            color = Color.White
                        )
                        // The second footer text shows the feed URL after a "U: " prefix.
                        Text(
                            text = "U: ${podcast.feedUrl}",
                            fontSize = 8.sp,
                            fontWeight = FontWeight.Thin,
                            color = Color.White
                        )
                    }
                }
            }
        }
        // Dialog
        LoadingDialog(isDialogShown)
    }
}

// ============================================================
// EPISODE GRID LAYOUT
// ============================================================

/**
 * Grid of episode cards; a tap opens the episode in the player, a long press shows the loading dialog.
 */
@Preview
@Composable
private fun EpisodeGridLayout(episodes: List<Episode>, podcast: Podcast) {
    Column(modifier = Modifier.fillMaxSize()) {

        // Hold a reference to the actual ComposeView provided by AndroidView
        val composeViewRef = remember { Ref.ObjectRef<View?>() }
        // One composeViewRef is shared by every card in the grid. Each AndroidView update stores
        // its view there, so a tap passes the most recently bound artwork view to the player
        // launch.
        val shape = RoundedCornerShape(8.dp)

        Box(modifier = Modifier.fillMaxSize()) {
            // Grid of episode cards
            LazyVerticalGrid(
                columns = GridCells.Fixed(3),
                contentPadding = PaddingValues(4.dp),
                modifier = Modifier.fillMaxSize(),
                verticalArrangement = Arrangement.spacedBy(4.dp),
                horizontalArrangement = Arrangement.spacedBy(4.dp)
            ) {
                // Keys must be unique within the grid, so two episodes with the same audioUrl throw
                // at runtime. The key also keeps each card's remembered dialog flag with its
                // episode when the list reorders.
                items(episodes, key = { it.audioUrl }) { episode ->

                    var isDialogShown by remember { mutableStateOf(false) }
                    val context = LocalContext.current
                    val haptic = LocalHapticFeedback.current

                    // A 0 dp border in the container's own color draws no visible edge.
                    Card(
                        modifier = Modifier.fillMaxWidth(),
                        shape = shape,
                        border = BorderStroke(0.dp, Color(0xFF212121)),
                        colors = CardDefaults.cardColors(
                            containerColor = Color(0xFF212121),
                            contentColor = Color.Black
                        ),
                        elevation = CardDefaults.cardElevation(defaultElevation = 2.dp)
                    ) {
                        // The click target is clipped to the card shape, so the ripple stays
                        // inside the rounded corners. A long press gives haptic feedback and sets
                        // this card's own dialog flag.
                        Box(
                            modifier = Modifier
                                .clip(shape)
                                .combinedClickable(
                                    interactionSource = remember { MutableInteractionSource() },
                                    indication = ripple(), // Default ripple
                                    onLongClick = {
                                        haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                                        isDialogShown = true
                                    },
                                    onClick = {
                                        openEpisodeInPlayer(context, episode, composeViewRef.element)
                                    }
                                )
                        ) {
                            Column {
                                Box(
                                    modifier = Modifier.fillMaxWidth(),
                                    contentAlignment = Alignment.Center
                                ) {

                                    // factory builds a ComposeView that hosts episodeImage. update
                                    // rebinds it to the current episode whenever the item
                                    // recomposes and records it in composeViewRef.
                                    AndroidView(
                                        factory = { ctx ->
                                            createEpisodeImageView(episode, shape, ctx)
                                        },
                                        update = {
                                            // Run the bind logic again using the saved reference
                                            updateEpisodeImageView(composeViewRef, episode, shape, it)
                                        }
                                    )
                                }

                                // The fixed 55 dp text box keeps every card the same height,
                                // whether the title takes one or two lines.
                                Box(
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .height(55.dp),
                                    contentAlignment = Alignment.Center
                                ) {
                                    Text(
                                        text = episode.title,
                                        color = Color.White,
                                        fontSize = 11.sp,
                                        fontWeight = FontWeight.Medium,
                                        maxLines = 2,
                                        overflow = TextOverflow.Ellipsis,
                                        textAlign = TextAlign.Center,
                                        modifier = Modifier.padding(5.dp)
                                    )
                                }
                            }
                        }
                    }

                    // Loading dialog
                    LoadingDialog(isDialogShown)
                }
            }
        }
    }
}

// ============================================================
// UTILITY
// ============================================================

/**
 * Shown when there are no podcasts to display.
 */
@Composable
private fun EmptyPodcastMessage() {
    Box(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.Center
    ) {
        Text(text = "No Podcasts Found!")
    }
}

/**
 * Once per entry into composition it waits 5 s, scrolls to maxHeight and back to 5 px; the break
 * ends the loop after a single pass. maxHeight's numeric value is used as the pixel offset, so
 * 300.dp scrolls to 300 px.
 */
@Composable
private fun LaunchedEffectLookEffect(scrollState: ScrollState, maxHeight: Dp) {
    LaunchedEffect(Unit) {
        while (true) {
            delay(5000)
            scrollState.animateScrollTo(
                maxHeight.value.toInt()
            )
            scrollState.animateScrollTo(5)
            break
        }
    }
}


@Composable
private fun ColumnScope.podcastCardContent(
    roundedCornerShape: RoundedCornerShape,
    activity: Activity?,
    podcast: Podcast,
    opened: MutableState<Boolean>,
) {
    // A podcast tile: its click sets opened to true and starts openPodcastActivity, which sets
    // opened back to false once loading ends.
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
            // The artwork URL serves as both the memory and the disk cache key, the same scheme
            // episodeImage uses. The placeholder shows while loading and again on failure.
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
    // The returned ComposeView becomes the AndroidView's view, so the episode artwork is drawn by
    // a nested composition inside the grid cell.
    val view = ComposeView(ctx)
    view.setContent { episodeImage(episode, roundedCornerShape) }
    return view
}

private fun onPodcastClick(
    activity: Activity?,
    opened: MutableState<Boolean>,
    podcast: Podcast,
) {
    // opened is raised before the fetch starts, and only openPodcastActivity's callback lowers it.
    // With a null activity nothing is started and opened stays true.
    opened.value = true
    if (activity != null) {
        openPodcastActivity(podcast, { resetOpenedState(opened) }, activity)
    }
}
private fun resetOpenedState(opened: MutableState<Boolean>) {
    opened.value = false
}

// Refreshes the artwork view and remembers it in the shared reference.
internal fun updateEpisodeImageView(
    viewRef: Ref.ObjectRef<View?>,
    episode: Episode,
    roundedCornerShape: RoundedCornerShape,
    imageView: ComposeView,
) {
    // setContent replaces the nested composition with the current episode, so a reused cell shows
    // the new artwork. The view is then stored in viewRef for the card's click handler.
    imageView.setContent { episodeImage(episode, roundedCornerShape) }
    viewRef.element = imageView
}

private fun invokeAction(function: () -> Unit) {
    function()
}

private fun resetExpandedState(opened: MutableState<Boolean>) {
    opened.value = false
}
/**
 * Lays out podcasts in rows of columns items, each weighted 1, so a short last row stretches. For
 * example, 5 podcasts in 2 columns give rows of 2, 2 and one full-width card.
 */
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


// Home screen composables: episode grids and rows, podcast tiles and the home promo slot.

// Body of EpisodeGrid: the header, then rows of [columns] episode cards.
@Composable
private fun episodeGridContent(
        onTitleClick: () -> Unit,
        header: String,
        themeColor: Color,
        columns: Int,
        scope: AnimatedContentScope,
        updatedList: List<Episode>
) {
    Column(modifier = Modifier.padding(8.dp)) {

        // ── Header ───────────────────────────────────────────────────────────
        Text(
                text = header,
                color = themeColor,
                fontWeight = FontWeight.Bold,
                modifier =
                        Modifier.padding(bottom = 10.dp).clickable { onTitleClick() }
        )

        // ── Adaptive rows that fill the row exactly ────────────────────────
        updatedList.chunked(columns).forEach { rowItems ->
            Row(
                    horizontalArrangement = Arrangement.spacedBy(0.dp),
                    verticalAlignment = Alignment.Top
            ) {

                // put each card in its own weighted Box
                rowItems.forEach { episode ->
                    if (episode.podcast != null) {
                        // Each card gets an equal weight and shares the row's width. A last row
                        // with one card, or a row with an episode skipped for a null podcast,
                        // gives the remaining cards the full width.
                        Box(
                                modifier = Modifier.weight(1f),
                                contentAlignment = Alignment.TopStart
                        ) {
                            // large is true only for the one-column grid_big layout.
                            EpisodeCard(
                                    episode = episode,
                                    large = columns == 1
                            )
                        }
                    }
                    if (episode.podcast == null) {
                        // An episode without a podcast is left out of the row and reported through
                        // crashLog with its guid.
                        CommonOperations.crashLog("episode.podcast == null guid= ${episode.guid}")
                    }
                }
            }
        }
    }
}

// Body of EpisodeHorizontalGrid: the header, then one scrolling row of episode cards.
@Composable
private fun episodeHorizontalGridContent(
        onTitleClick: () -> Unit,
        header: String,
        themeColor: Color,
        keyPrefix: String,
        onEpisodeClick: ((Episode) -> Unit)?,
        scope: AnimatedContentScope,
        updatedList: List<Episode>
) {
    Column(modifier = Modifier.padding(8.dp)) {
        Text(
                text = header,
                color = themeColor,
                fontWeight = FontWeight.Bold,
                modifier =
                        Modifier.padding(bottom = 10.dp).clickable { onTitleClick() }
        )
        // The LazyRow composes only the visible cards. Each key is the prefix followed directly by
        // the guid, so unfinished plus guid abc gives unfinishedabc; this is why
        // EpisodeHorizontalGrid removes repeated guids first.
        LazyRow(horizontalArrangement = Arrangement.spacedBy(0.dp)) {
            items(
                    count = updatedList.size,
                    key = { index -> "$keyPrefix${updatedList[index].guid}" }
            ) { index -> horizontalGridItem(updatedList, onEpisodeClick, index) }
        }
    }
}

/**
 * A podcast section with a clickable header and rows of PodcastCard. columns defaults to 3 only
 * when crossfadeEnabled is true, and it is false here, so callers get 2.
 */
@Composable
fun PodcastGrid(
        podcasts: List<Podcast>,
        header: String,
        themeColor: Color,
        onTitleClick: () -> Unit,
        columns: Int = if (crossfadeEnabled) 3 else 2
) {
    Column(modifier = Modifier.padding(8.dp)) {
        Text(
                text = header,
                color = themeColor,
                fontWeight = FontWeight.Bold,
                modifier =
                        Modifier.padding(bottom = 10.dp).clickable { onTitleClick() }
        )
        // Plain rows, not a lazy grid: the home's LazyColumn gives its items no height limit,
        // and a lazy grid cannot be measured without one.
        podcasts.chunked(columns).forEach { rowItems ->
            Row(horizontalArrangement = Arrangement.spacedBy(0.dp)) {
                // Each card is weighted 1, so a final row with fewer podcasts stretches its cards
                // across the full width.
                rowItems.forEach { podcast ->
                    Box(modifier = Modifier.weight(1f)) { PodcastCard(podcast = podcast, textColor = themeColor) }
                }
            }
        }
    }
}

/**
 * Shows podcast artwork. With crossfadeEnabled off it is a plain Coil AsyncImage; with it on it
 * starts as AsyncImage and crossfades to a locally built rounded thumbnail once one is ready.
 */
@Composable
private fun CachedThumb(
    imageUrl: String?,
    contentDescription: String?,
    modifier: Modifier = Modifier,
) {
    // ── state shared by both paths ────────────────────────────────
    var cached  by remember(imageUrl) { mutableStateOf<Bitmap?>(null) }
    val context = LocalContext.current


    // ── background task: fetch + downscale only when we must crossfade ───────────
    LaunchedEffect(imageUrl) {
        // Nothing is fetched when crossfade is off or the URL is null or blank, so cached stays
        // null.
        if (!crossfadeEnabled || imageUrl.isNullOrBlank()) return@LaunchedEffect

        // A null result from toThumb leaves cached null, so the AsyncImage stays in place.
        val scaled = imageUrl.toThumb(context)   // expensive bits
        cached     = scaled
    }

    // ── UI ───────────────────────────────────────────────────────
    Box(modifier, contentAlignment = Alignment.BottomEnd) {

        // remember(imageUrl) resets cached to null for a new URL. The transition fades a new
        // bitmap in over the old content, but brings AsyncImage back with no exit fade.
        when {
            // crossfade disabled – old fast-path
            !crossfadeEnabled -> AsyncImage(
                model = imageUrl,
                contentDescription = contentDescription,
                contentScale = ContentScale.Crop,
                modifier = Modifier.fillMaxSize()
            )

            else -> AnimatedContent(
                targetState = cached,
                transitionSpec = {
                    if (targetState != null) fadeIn() togetherWith fadeOut()
                    else fadeIn() togetherWith ExitTransition.None
                },
                label = "thumbCrossFade"
            ) { bmp ->

                if (bmp != null) {
                    Image(
                        bitmap = bmp.asImageBitmap(),
                        contentDescription = contentDescription,
                        contentScale = ContentScale.Crop,
                        modifier = Modifier.fillMaxSize()
                    )
                } else {
                    AsyncImage(
                        model = imageUrl,
                        contentDescription = contentDescription,
                        contentScale = ContentScale.Crop,
                        modifier = Modifier.fillMaxSize()
                    )
                }

            }
        }

    }
}

@Composable
fun PodcastCard(podcast: Podcast, textColor: Color) {
    val ctx = LocalContext.current
    Column(
            Modifier.padding(5.dp)
                    .fillMaxWidth()
                    .clickable(role = Role.Button) {
                        // The click casts the context to Activity and passes an empty onLoaded,
                        // since the card keeps no loading state of its own.
                        openPodcastActivity(podcast, {}, ctx as Activity)
                    }
    ) {

        // fillMaxHeight has no effect inside the unbounded home list, so aspectRatio(1f) sizes the
        // square from the width alone.
        CachedThumb(
            imageUrl = podcast.artworkUrlBig,
            contentDescription = podcast.collectionName,
            modifier = Modifier.fillMaxWidth().fillMaxHeight().aspectRatio(1f)
        )

        Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
            Text(text = podcast.collectionName, color = textColor, style = MaterialTheme.typography.bodyMedium)
        }
    }
}

    /**
     * Looks up a cross-promotion with the binding's context and fills the medium ad layout with
     * it. The callback may receive null, which collapses the slot.
     */
    internal fun loadHomePromo(binding: LayoutNativeAdMediumBinding) {
        val context = binding.root.context
        HomePromoLoader.load(context) { promo -> fillWithHomePromo(binding, context, promo) }
    }

    private fun fillWithHomePromo(
            binding: LayoutNativeAdMediumBinding,
            context: Context,
            promo: HomePromoLoader.HomePromo?
    ) {
        if (promo == null) {
            binding.progressBar.visibility = android.view.View.GONE
            Timber.d("Home promo: none available, hiding ad slot")
            // collapseView animates the card's height down to zero, so the empty slot leaves no
            // gap in the home list.
            collapseView(binding.root)
            return
        }

        binding.tvHeadline.text = promo.title
        // promo.text is optional. Without it tvBody keeps its earlier text, and bindHomePromo
        // hides it.
        promo.text?.let { binding.tvBody.text = it }
        binding.btnCta.text = context.getString(R.string.install)

        // One listener serves both the button and the whole card. It logs an analytics click event
        // with type crosspromo, then opens promo.link with ACTION_VIEW; any exception from
        // starting the activity is only logged.
        val onClick = android.view.View.OnClickListener {
            com.google.firebase.analytics.FirebaseAnalytics.getInstance(context)
                    .logEvent("native_promo_click", Bundle().apply { putString("type", "crosspromo") })
            try {
                context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(promo.link)))
            } catch (e: Exception) {
                Timber.w(e, "Home promo link failed")
            }
        }
        binding.btnCta.setOnClickListener(onClick)
        binding.nativeAdView.setOnClickListener(onClick)

        // overwrite is true only after the icon loaded; bindHomePromo reads it as iconForAppPromo.
        val finish = { overwrite: Boolean -> bindHomePromo(binding, promo, overwrite) }

        // Without an icon URL the layout is finished at once with the icon hidden.
        if (promo.iconUrl.isNullOrEmpty()) {
            finish(false)
        } else {
            // The icon stays hidden while Picasso loads it. Picasso calls back on the main thread,
            // and either outcome calls finish, so the layout is revealed once the load ends.
            binding.ivAppIcon.visibility = android.view.View.GONE
            binding.ivAppIcon.alpha = 1f
            Picasso.get().load(promo.iconUrl).into(binding.ivAppIcon, object : Callback {
                override fun onSuccess() = finish(true)
                override fun onError(e: Exception?) {
                    Timber.d("Home promo: icon load failed: ${e?.message}")
                    finish(false)
                }
            })
        }
    }

/** Animates [target]'s height down to zero, then hides it. */
private fun collapseView(target: View) {
        // Returns early for a view that is already GONE. A view whose height is 0 or less, such as
        // one not laid out yet, is hidden without animating.
        if (target.visibility == View.GONE) return // already collapsed

        val initialHeight = target.height
        if (initialHeight <= 0) {
                // Hasn't been laid out yet – just hide it
                target.visibility = View.GONE
                return
        }

        // Animates from the measured height to 0 over 300 ms, writing each value into layoutParams
        // and fading alpha in step: a 200 px card at 100 px has alpha 0.5.
        ValueAnimator.ofInt(initialHeight, 0)
                .apply {
                        duration = 300
                        addUpdateListener { anim ->
                                val h = anim.animatedValue as Int
                                target.layoutParams =
                                        target.layoutParams.apply { this.height = h }
                                target.alpha = h.toFloat() / initialHeight
                        }
                        addListener(
                                object : AnimatorListenerAdapter() {
                                        // At the end the view is GONE, with its height back to
                                        // WRAP_CONTENT and full alpha, so making it VISIBLE later
                                        // measures it at its natural size.
                                        override fun onAnimationEnd(animation: Animator) {
                                                target.visibility = View.GONE
                                                // restore the height so later expansions work
                                                target.layoutParams =
                                                        target.layoutParams.apply {
                                                                height = ViewGroup.LayoutParams.WRAP_CONTENT
                                                        }
                                                target.alpha = 1f
                                        }
                                }
                        )
                }
                .start()
}

/**
 * Downscales [bitmap] so its longer side is at most 800 px; smaller bitmaps come back as an
 * ARGB_8888 copy.
 */
private fun scaleBitmap(bitmap: Bitmap): Bitmap? {
    val max = maxOf(bitmap.width, bitmap.height)
    // Bitmaps whose longer side is 800 px or less are copied rather than returned as they are, so
    // the caller gets a bitmap separate from the source. Bitmap.copy can also return null.
    if (max <= 800) {
        return bitmap.copy(Bitmap.Config.ARGB_8888, false)
    }
    // With crossfadeEnabled false this branch is never taken; with it on, a HARDWARE source gives
    // null.
    if (crossfadeEnabled && bitmap.config == Bitmap.Config.HARDWARE) {
        return null
    }
    // A 1600 x 1200 bitmap gets scale 0.5 and becomes 800 x 600. A 4000 x 3 one becomes 800 x 0.6,
    // which truncates to 0 and is raised to 1. Filtering is on for smoother downscaling.
    val scale = 800f / max
    return Bitmap.createScaledBitmap(
        bitmap,
        (bitmap.width * scale).toInt().coerceAtLeast(1),
        (bitmap.height * scale).toInt().coerceAtLeast(1),
        true
    )
}

private val Context.backgroundColor: Int
    get() {
        // Returns the color of the resource that the theme's colorBackground points at. resourceId
        // is used rather than data, so the attribute must reference a color resource for getColor
        // to find it.
        val type = TypedValue()
        theme.resolveAttribute(android.R.attr.colorBackground, type, true)
        return ContextCompat.getColor(this, type.resourceId)
    }

/**
 * Picasso's get() downloads synchronously and refuses to run on the main thread, so this must be
 * called from a background thread. NO_CACHE and NO_STORE skip Picasso's memory cache for both
 * reading and writing.
 */
private fun String.toThumb(ctx: Context): Bitmap? {
    // 1) grab *one* full-size bitmap as a software bitmap
    val src = Picasso.get()
        .load(this)
        .memoryPolicy(MemoryPolicy.NO_CACHE, MemoryPolicy.NO_STORE)
        .get() ?: return null

    val raw = scaleBitmap(src)
    // A null from scaleBitmap is passed on as null. Otherwise the corner radius is 12 percent of
    // the shorter side, and the cut corners take the theme background so they blend into the
    // screen.
    return raw?.adaptiveRoundCorners(12f, ctx.backgroundColor)
}

/**
 * Copy with its corners rounded by [radiusPercent] of the shorter side, so every thumb size looks
 * alike; the cut corners are filled with [backgroundColor].
 */
private fun Bitmap.adaptiveRoundCorners(radiusPercent: Float, backgroundColor: Int): Bitmap {
    // Always returns a new ARGB_8888 bitmap of the same size: the background fill goes first, then
    // the source is drawn through a clamped shader into a rounded rectangle. For 800 x 600 at 12,
    // the radius is 72 px.
    val out = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(out)
    canvas.drawColor(backgroundColor)
    val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    paint.shader = BitmapShader(this, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)
    val radius = minOf(width, height) * radiusPercent / 100f
    canvas.drawRoundRect(0f, 0f, width.toFloat(), height.toFloat(), radius, radius, paint)
    return out
}


/**
 * Because this is false, CachedThumb always uses plain AsyncImage, PodcastGrid defaults to 2
 * columns and the Coil requests in this code do not crossfade.
 */
private val crossfadeEnabled = false
/**
 * false makes Coil decode into software bitmaps rather than hardware ones for every request that
 * passes this value.
 */
private val allowHardware = false

/**
 * Sets the final visual state for a cross-promotion. The progress bar, AdChoices view and media
 * content are hidden and the info text, headline and button shown; the body appears only with
 * text, and the icon only when iconForAppPromo is true.
 */
private fun bindHomePromo(
    b: LayoutNativeAdMediumBinding,
    promo: HomePromoLoader.HomePromo,
    iconForAppPromo: Boolean
) {
    (b.root as? CardView)?.let { cv ->
        val transition = AutoTransition().apply { duration = 250L }
        // beginDelayedTransition must be called before the changes it animates. When the root is a
        // CardView, the visibility changes below play as one 250 ms transition; any other root
        // changes instantly.
        TransitionManager.beginDelayedTransition(cv, transition)
    }

    b.progressBar.visibility = View.GONE
    b.adChoice.visibility = View.GONE

    b.mvContent.visibility = View.GONE
    b.adInfoText.visibility = View.VISIBLE

    b.tvHeadline.visibility = View.VISIBLE
    b.tvBody.visibility = if (promo.text.isNullOrEmpty()) View.GONE else View.VISIBLE
    b.btnCta.visibility = View.VISIBLE
    b.ivAppIcon.visibility = if (iconForAppPromo) View.VISIBLE else View.GONE

    b.nativeAdView.visibility = View.VISIBLE
}

// Stable item key for the horizontal episode grid
private fun horizontalGridKey(keyPrefix: String, episodes: List<Episode>, index: Int): Any =
    keyPrefix + "_" + index + "_" + episodes[index].guid

/**
 * Turns the medium ad layout into an offer for the premium upgrade, with its headline, body,
 * button text and icon taken from resources.
 */
internal fun bindPremiumPromo(b: LayoutNativeAdMediumBinding) {
    val ctx = b.root.context

    // Texts
    b.tvHeadline.text = ctx.getString(R.string.native_promo_premium_title)
    b.tvBody.text = ctx.getString(R.string.native_promo_premium_body)
    b.btnCta.text = ctx.getString(R.string.remove_ads)

    b.ivAppIcon.setImageResource(R.drawable.premium)

    // The icon is hidden here and shown again after the transition begins, so the transition
    // captures it as GONE and animates its appearance with the other views.
    b.ivAppIcon.visibility = View.GONE

    // Open the premium screen
    val open = View.OnClickListener {
        // Logs an analytics click event with type premium, then asks the MenuActivity behind the
        // context to open the premium screen. Outside a MenuActivity only the event is logged.
        FirebaseAnalytics.getInstance(ctx)
            .logEvent("native_promo_click", Bundle().apply { putString("type", "premium") })

        findMenuActivity(ctx)?.openPremiumFromPromo()

    }

    b.btnCta.setOnClickListener(open)
    b.nativeAdView.setOnClickListener(open)

    // Visual state
    (b.root as? CardView)?.let { cv ->
        val t = AutoTransition().apply { duration = 250L }
        TransitionManager.beginDelayedTransition(cv, t)
    }
    b.progressBar.visibility = View.GONE
    b.adChoice.visibility = View.GONE
    // Unlike bindHomePromo, this also hides adInfoText, and it always shows the body and the icon.
    b.adInfoText.visibility = View.GONE
    b.mvContent.visibility = View.GONE

    b.tvHeadline.visibility = View.VISIBLE
    b.tvBody.visibility = View.VISIBLE
    b.btnCta.visibility = View.VISIBLE
    b.ivAppIcon.visibility = View.VISIBLE

    b.nativeAdView.visibility = View.VISIBLE
}

// Item of the horizontal episode grid; episodes without a podcast are skipped and reported
@Composable
private fun horizontalGridItem(episodes: List<Episode>, onClick: ((Episode) -> Unit)?, index: Int) {
    val episode = episodes[index]
    // EpisodeCard is called with large set to false, so horizontal rows always use the small card,
    // and the row's click callback goes to every card.
    episode.podcast?.let { EpisodeCard(episode, false, onClick) }
        ?: CommonOperations.crashLog("episode.podcast == null in horizontal grid, guid= " + episode.guid)
}

@Composable
internal fun episodeImage(
    episode: Episode,
    shape: RoundedCornerShape
) {
    // Uses the episode's own image only when its podcast's isShowEpisodeImage flag is set,
    // otherwise the podcast artwork. openEpisodeInPlayer repeats this choice to find the same
    // cache entry.
    val url = if (episode.podcast.isShowEpisodeImage)
        episode.imageUrl else episode.podcast.artworkUrlBig


    // The URL is set as the explicit memory and disk cache key, so a lookup with
    // MemoryCache.Key(url) finds this decoded image.
    AsyncImage(
        model = ImageRequest.Builder(LocalContext.current)
            // ---- caching ----
            .memoryCachePolicy(CachePolicy.ENABLED)
            .memoryCacheKey(url)
            .diskCacheKey(url)
            .diskCachePolicy(CachePolicy.ENABLED)
            .data(url)
            .crossfade(crossfadeEnabled)
            .allowHardware(allowHardware)
            .build(),
        contentDescription = "",
        contentScale = ContentScale.Crop,
        placeholder = painterResource(R.drawable.placeholder),
        error = painterResource(R.drawable.placeholder),
        modifier = Modifier
            .clip(shape)
            .aspectRatio(1f)
    )
}

private fun findMenuActivity(ctx: Context): MenuActivity? {
    // Walks the ContextWrapper chain through baseContext until it meets a MenuActivity. A context
    // that is not a wrapper, or a chain with no MenuActivity, ends the walk with null.
    var c: Context? = ctx
    while (c is ContextWrapper) {
        if (c is MenuActivity) return c
        c = c.baseContext
    }
    return null
}

private fun onPodcastLoadTimeout(
    service: ExecutorService,
    onLoadingChange: () -> Unit,
    activity: Activity
) {
    // Runs on the main thread from the 8 s handler. shutdownNow tries to interrupt the fetch and
    // marks the executor shut down, and the fetch's UI-thread callback then does nothing.
    service.shutdownNow()
    onLoadingChange.invoke()
    Toast.makeText(activity, R.string.retrieving_data_failed, Toast.LENGTH_SHORT).show()
}

private fun fetchPodcastInBackground(
    podcastData: Podcast,
    podcastCollector: StandardPodcastCollector,
    handler: Handler,
    runnable: Runnable,
    activity: Activity,
    onLoadingChange: () -> Unit,
    service: ExecutorService
) {
    // Runs on the executor thread. A podcast with no feed URL is looked up by collection id; any
    // other is fetched by its feed URL.
    try {
        val returnedPodcastData: Podcast? =
            if (podcastData.feedUrl.isNullOrEmpty())
                podcastCollector.getPodcastByID(podcastData.collectionId, podcastData)
            else
                podcastCollector.getPodcast(podcastData.feedUrl)

        // A null result cancels the pending timeout and, on the UI thread, ends loading with the
        // failure toast unless the timeout has already shut the executor down.
        if (returnedPodcastData == null) {
            handler.removeCallbacks(runnable)
            activity.runOnUiThread {
                if (!service.isShutdown) {
                    service.shutdown()
                    onPodcastNotFound(onLoadingChange, activity)
                }
            }
            return
        }

        handler.removeCallbacks(runnable)
        // The fetched podcast takes the caller's colors, subscription flag and last episode id
        // from podcastData before it is passed on.
        returnedPodcastData.dominantColor = podcastData.dominantColor
        returnedPodcastData.dominantColorDark = podcastData.dominantColorDark
        returnedPodcastData.isSubscribed = podcastData.isSubscribed
        returnedPodcastData.lastEpisodeId = podcastData.lastEpisodeId

        val finalData = returnedPodcastData
        activity.runOnUiThread {
            // The timeout runs on this thread too, so a shut-down executor here means it has
            // already ended loading.
            if (!service.isShutdown) {
                service.shutdown()
                openPodcastDetails(activity, finalData, onLoadingChange)
            }
        }

    } catch (e: Exception) {
        // Any exception cancels the timeout and reports the failure on the UI thread.
        handler.removeCallbacks(runnable)
        activity.runOnUiThread { onPodcastFetchFailed(onLoadingChange, service, activity) }
    }
}

private fun onPodcastNotFound(onLoadingChange: () -> Unit, activity: Activity) {
    onLoadingChange.invoke()
    Toast.makeText(activity, R.string.retrieving_data_failed, Toast.LENGTH_SHORT).show()
}

private fun openPodcastDetails(activity: Activity, podcastData: Podcast, onLoadingChange: () -> Unit) {
    // This is always invoked on the UI thread.
    val i = Intent(activity, PodcastDetailsActivity::class.java)
    i.putExtra("podcastgo.PODCAST_DATA_EXTRA", podcastData)
    // onLoadingChange runs before the activity starts, so the caller's loading state ends first.
    onLoadingChange.invoke()
    CommonOperations.startActivity(activity, i)
}

private fun onPodcastFetchFailed(onLoadingChange: () -> Unit, service: ExecutorService, activity: Activity) {
    // onLoadingChange always runs. The toast shows only if the timeout has not already shut the
    // executor down and shown its own.
    onLoadingChange.invoke()
    if (!service.isShutdown) {
        Toast.makeText(activity, R.string.retrieving_data_failed, Toast.LENGTH_SHORT).show()
    }
    service.shutdown()
}

// Caches the cover from Coil's memory cache for the player transition, then opens the player
internal fun openEpisodeInPlayer(context: Context, episode: Episode, view: View?) {
    // Any failure while finding the cover, including a null URL reaching !!, leaves
    // pendingCoverBitmap null, and the player still launches.
    try {
        val url = if (episode.podcast.isShowEpisodeImage)
            episode.imageUrl else episode.podcast.artworkUrlBig
        // Reads only Coil's memory cache, under the key episodeImage set. Nothing is loaded from
        // network or disk here, so an image not yet in memory gives null.
        val image = SingletonImageLoader.get(context).memoryCache?.get(MemoryCache.Key(url!!))?.image
        val drawable = image?.asDrawable(context.resources)
        // Only bitmap-backed drawables are used, and scaleBitmap brings them down to at most 800
        // px on the longer side.
        PlayerActivity.pendingCoverBitmap = (drawable as? BitmapDrawable)?.bitmap?.let { scaleBitmap(it) }
    } catch (e: Throwable) {
        Timber.w(e, "Failed to get cover from Coil cache")
        PlayerActivity.pendingCoverBitmap = null
    }
    FirebaseAnalytics.getInstance(context).logEvent("facebook_share_clicked", null)
    // The context must be an Activity. The episode is passed as a one-item list together with the
    // view handed in by the grid.
    PlayerActivity.launch(context as Activity, listOf(episode), false, view)
}

private fun showSubscriptionsPage(context: Context, page: Int = 0): Unit? =
    (context as? MenuActivity)?.run {
        startPage = page
        navigationView.selectedItemId = R.id.subCard
    }

/**
 * Copies the podcast out of the user database, then fetches fresh data on a background thread
 * under an 8 s timeout. onLoaded is the caller's hook for ending its loading state, and it runs on
 * every path.
 */
fun openPodcastActivity(podcast: Podcast, onLoaded: () -> Unit, activity: Activity) {
    val podcastCollector = StandardPodcastCollector()

    // copyFromRealm gives a detached copy that stays usable after finishInstance. A null copy ends
    // loading at once, with no message.
    val podcastData = UserDataManager.getInstance(activity).copyFromRealm(podcast)
    UserDataManager.getInstance(activity).finishInstance()
    if (podcastData == null) {
        onLoaded.invoke()
        return
    }

    // A new single-thread executor is created for each open. Its shut-down state is the shared
    // flag that decides whether the timeout or the fetch ends loading.
    val service = Executors.newSingleThreadExecutor()
    val handler = Handler(Looper.getMainLooper())
    val runnable = Runnable {
        onPodcastLoadTimeout(service, onLoaded, activity)
    }
    // The timeout is posted on the main looper, the same thread the fetch posts its result to, so
    // the two never run at once.
    handler.postDelayed(runnable, 8000)

    service.execute {
        fetchPodcastInBackground(
            podcastData,
            podcastCollector,
            handler,
            runnable,
            activity,
            onLoaded,
            service
        )
    }
}

/**
 * Declares the home list items in order: a blank first item, popular episodes, the native ad slot,
 * new episodes, podcasts for you, continue listening, downloaded episodes and podcasts by tag.
 * Remote-config flags and premium status leave out the conditional ones.
 */
private fun populateMenuList(
    firebaseRemoteConfig: FirebaseRemoteConfig,
    context: Context,
    model: PodcastViewModel,
    topSpacer: ColumnScope,
    popularState: State<List<Episode>>,
    itemPadding: Int,
    colorValue: Color,
    clickHandler: () -> Unit,
    newEpisodesState: State<List<Episode>>,
    podcastsForYouState: State<List<Podcast>>,
    continueState: State<List<Episode>>,
    continueClickStub: () -> Unit,
    downloadedState: State<List<Episode>>,
    downloadedClick: () -> Unit,
    menuListState: State<HashMap<String, List<Podcast>>>,
    lazyScope: LazyListScope
) {

    lazyScope.item {


    }

    if (firebaseRemoteConfig.getBoolean("popular_episodes_in_menu")) {
        lazyScope.item {
            // PopularEpisodesItem is an extension on the Column scope and receives itemPadding,
            // which MenuScreen passes as 6.
            topSpacer.PopularEpisodesItem(popularState, itemPadding, colorValue, clickHandler, this)
        }

    }

    // --- Native Ad / Premium Promo ---
    if (!PreferenceDataManager.isPremium(context) && firebaseRemoteConfig.getBoolean("show_native")) {
        // The ad slot is added only for users without premium, and only while the show_native flag
        // is on.
        lazyScope.item {
            NativeMediumAd()

        }
    }

    // --- New Episodes grid ---
    if (firebaseRemoteConfig.getString("new_episode_layout") == "horizontal") {

        // A new_episode_layout of horizontal gives the row variant; any other value gives the grid
        // item.
        lazyScope.item {
            newEpisodesRowItem(topSpacer, newEpisodesState, colorValue, clickHandler, this)
        }
    } else {

        lazyScope.item {
            newEpisodesGridItem(topSpacer, newEpisodesState, colorValue, clickHandler, this)
        }
    }

    lazyScope.item {
        PodcastsForYouItem(topSpacer, podcastsForYouState, colorValue, clickHandler, this)
    }

    // --- Continue Listening ---
    lazyScope.item {
        ContinueListItem(topSpacer, continueState, colorValue, continueClickStub, model, this)
    }

    // --- Downloaded Episodes ---
    lazyScope.item {
        DownloadedListItem(topSpacer, downloadedState, colorValue, downloadedClick, this)
    }

    // --- Themes / Categories ---
    if (newEpisodesState.value.isEmpty()) {
        // While no new episodes are known, the by-tag podcasts are requested from the view model
        // as the list is built.
        model.fetchPodcastsByTags()
    }
    lazyScope.item {
        // The tag section is a single item holding every tag grid, each with its own visibility
        // animation.
        PodcastsByTagsSection(menuListState, topSpacer, context, colorValue, clickHandler)
    }
}
