package sanity.podcast.freak.fragments

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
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
import androidx.compose.material3.Text
import androidx.compose.material3.ripple
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.layoutId
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.res.dimensionResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.viewinterop.AndroidViewBinding
import coil3.compose.AsyncImage
import coil3.request.ImageRequest
import coil3.request.crossfade
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeAdView
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.delay
import sanity.itunespodcastcollector.podcast.data.Episode
import sanity.itunespodcastcollector.podcast.data.Podcast
import sanity.podcast.freak.BuildConfig
import sanity.podcast.freak.R
import sanity.podcast.freak.databinding.LayoutNativeAdFluidBinding
import sanity.podcast.freak.databinding.LayoutNativeAdMediumBinding
import timber.log.Timber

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
        // Returning early skips both grid branches, so only the message is composed.
        EmptyPodcastMessage()
        return
    }

    // The ad grid is used only when this build value equals the string "true". Any other value
    // falls through to the plain grid with no ads.
    when (BuildConfig.AD_MOB_APP_ID) {
        // Data Prep for Ads
        "true" -> {
            val context = LocalContext.current
            // The podcast at each of these indices is never drawn, because an ad takes its cell.
            // With 10 podcasts, only indices 0 and 9 become ads, so 8 podcasts show.
            val adPositions = remember {
                HashSet<Int>().apply {
                    add(0) // First ad at position 0
                    add(9) // Second ad at position 9
                    add(14) // Third ad at position 14
                }
            }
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
                            // The set is remembered, so clearing it lasts for the life of this
                            // grid. After that, no later index matches an ad slot and every later
                            // podcast renders as a grid item.
                            adPositions.clear()
                        }
                        // With an empty adUnits list, the wrapper receives an empty id.
                        val adUnit = adUnits.randomOrNull() ?: ""

                        // The cast throws ClassCastException if this composable is hosted under a
                        // context that is not an Activity.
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
                // Without ads, every podcast gets a cell, so no index is skipped.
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

    // Modifier order matters here. Padding comes first so the clip, border and white background
    // sit inside the 8dp margin, and clip precedes border so the border follows the rounded
    // corners.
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
        val isSmallHeight = maxHeight < 100.dp
        // Use a `when` block to choose a layout
        val currentLayout = when {
            // Either dimension being small picks the fluid layout. For example, a 320dp-wide slot
            // is fluid whatever its height, and a 400dp × 80dp slot is fluid because of its
            // height.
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

@Composable
private fun LayoutNativeAdFluid() {
    val ctx = LocalContext.current
    // The binding is inflated once and remembered. The ad loader below and the AndroidViewBinding
    // factory must get the same view objects; inflating on each recomposition would hand them
    // different instances.
    val view by remember {
        mutableStateOf(LayoutNativeAdFluidBinding.inflate(LayoutInflater.from(ctx), null, false))
    }
    AdMobNativeAdFluid(
        activity = ctx as Activity,
        frequency = 2,
        id = "ca-app-pub-0000000000000000/0000000000",
        adLayoutFluid = view,
        analyticsKey = "Ads"
    )

    Box(modifier = Modifier.fillMaxSize()) {
        // The factory returns the remembered binding instead of inflating. Clicking the root hides
        // the progress bar and clears the CTA listener and icon.
        AndroidViewBinding(factory = { _, _, _ ->
            // then pass the binding to the ad view which inflates it
            view.root.setOnClickListener {
                view.progressBar.visibility = View.GONE
                view.btnCta.setOnClickListener(null)
                view.ivIcon.setImageDrawable(null)
            }
            return@AndroidViewBinding view
        })

        // Box draws later children on top, so this label sits over the ad content.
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

        // Declared last, the indicator is drawn above both the ad view and the label.
        CircularProgressIndicator(
            modifier = Modifier.align(Alignment.Center),
            color = Color(0xFF888888),
            strokeWidth = 2.dp
        )
    }
}

@Preview
@Composable
private fun LayoutNativeAdMedium() {
    val ctx = LocalContext.current
    // Same rule as the fluid layout: one remembered binding is shared by the loader call and the
    // view factory.
    val view by remember {
        mutableStateOf(LayoutNativeAdMediumBinding.inflate(LayoutInflater.from(ctx), null, false))
    }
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
        CircularProgressIndicator(
            modifier = Modifier.align(Alignment.Center),
            color = Color(0xFF888888),
            strokeWidth = 2.dp
        )
    }


}

/**
 * Fills the medium native ad layout with the loaded ad's assets and hands the ad to [view].
 */
private fun bindNativeAd(binding: LayoutNativeAdMediumBinding, view: NativeAdView, nativeAd: NativeAd) {
    Timber.d("AdMobNativeAd loaded")


    // Loading has finished, so the spinner is hidden. Earlier click listeners are removed so they
    // don't act on the loaded ad's views.
    binding.progressBar.visibility = View.GONE
    binding.btnCta.setOnClickListener(null)
    view.setOnClickListener(null)

    binding.mvContent.visibility = View.VISIBLE
    binding.adChoice.visibility = View.VISIBLE

    // ── Body ──
    nativeAd.body?.let { text ->
        binding.tvBody.visibility = View.VISIBLE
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
        binding.ivAppIcon.setImageDrawable(icon.drawable)
    } ?: run { binding.ivAppIcon.visibility = View.GONE }

    // setNativeAd runs after every asset view is filled, so the ad is registered against views
    // that already show its content.
    view.setNativeAd(nativeAd)
}

@Preview
@Composable
private fun LayoutNativeAdMediumOld() {
    val ctx = LocalContext.current
    var isLoading by remember { mutableStateOf(true) }

    // The NativeAdView is remembered so the instance the loader binds into is the same one
    // AndroidView returns from its factory.
    val nativeAdView =
        remember { NativeAdView(ctx) }

    // Load Ad (Side Effect)
    LaunchedEffect(Unit) {
        // Keyed on Unit, the load runs once each time this composable enters composition, not on
        // recomposition.
        val adLoader = AdLoader.Builder(ctx, "ca-app-pub-3940256099942544/2247696110")
            .forNativeAd { ad: NativeAd ->
                isLoading = false
                // Bind data to the View
                nativeAdView.headlineView?.apply {
                    (this as TextView).text = ad.headline
                }
                nativeAdView.bodyView?.apply { (this as TextView).text = ad.body }
                nativeAdView.iconView?.apply {
                    (this as android.widget.ImageView).setImageDrawable(
                        ad.icon?.drawable
                    )
                }

                nativeAdView.setNativeAd(ad)
            }
            .withAdListener(object : AdListener() {
                // A failed load also clears the loading flag, so the spinner goes away even when
                // no ad arrives.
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
    // A dominant color of 0 is treated as unset. Color(0) would be fully transparent black, so the
    // card falls back to opaque dark gray (33, 33, 33).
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
            Column {
                // Cover Image
                AsyncImage(
                    model = ImageRequest.Builder(LocalContext.current)
                        .data(podcast.getImageUrl())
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
                            text = podcast.getPubDate(),
                            fontSize = 8.sp,
                            fontWeight = FontWeight.Thin,
                            color = Color.White
                        )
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
 * Grid of episode cards; a tap shares the episode, a long press shows the loading dialog.
 */
@Preview
@Composable
private fun EpisodeGridLayout(episodes: List<Episode>, podcast: Podcast) {
    Column(modifier = Modifier.fillMaxSize()) {

        // Hold a reference to the actual ComposeView provided by AndroidView
        val composeViewRef = remember { Ref.ObjectRef<View?>() }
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
                // Keys must be unique within the grid, so two episodes with the same fileURL throw
                // at runtime. The key also keeps each card's remembered dialog flag with its
                // episode when the list reorders.
                items(episodes, key = { it.fileURL }) { episode ->

                    var isDialogShown by remember { mutableStateOf(false) }
                    val context = LocalContext.current
                    val haptic = LocalHapticFeedback.current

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
                        // The clip comes before combinedClickable, so the ripple stays inside the
                        // rounded shape.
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
                                        shareEpisode(context, episode, composeViewRef.element)
                                    }
                                )
                        ) {
                            Column {
                                Box(
                                    modifier = Modifier.fillMaxWidth(),
                                    contentAlignment = Alignment.Center
                                ) {

                                    // factory runs once per created view. update runs again on
                                    // recomposition, so binding that depends on episode belongs
                                    // there.
                                    AndroidView(
                                        factory = { ctx ->
                                            createEpisodeView(episode, shape, ctx)
                                        },
                                        update = {
                                            // Run the bind logic again using the saved reference
                                            bindEpisodeView(composeViewRef, episode, shape, it)
                                        }
                                    )
                                }

                                // A fixed 55dp height keeps one-line and two-line titles the same
                                // height, so cards in a row line up.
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

@Composable
private fun LaunchedEffectLookEffect() {
    LaunchedEffect(Unit) {
        // Because of the break, the loop body runs exactly once. It waits 5 seconds, scrolls to
        // the bottom, then scrolls back near the top.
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
