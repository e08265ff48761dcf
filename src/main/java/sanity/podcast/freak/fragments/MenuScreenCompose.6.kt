package sanity.podcast.freak.fragments

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.transition.AutoTransition
import android.transition.TransitionManager
import android.view.View
import android.widget.Toast

import androidx.cardview.widget.CardView
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource

import coil3.SingletonImageLoader
import coil3.asDrawable
import coil3.compose.AsyncImage
import coil3.memory.MemoryCache
import coil3.request.CachePolicy
import coil3.request.ImageRequest
import coil3.request.allowHardware
import coil3.request.crossfade
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.alrirel.premium.addialog.HomePromoLoader
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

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
import sanity.podcast.freak.databinding.LayoutNativeAdMediumBinding
import sanity.podcast.freak.viewmodels.PodcastViewModel

import timber.log.Timber

private val crossfadeEnabled = false
private val allowHardware = false

private fun bindHomePromo(
    b: LayoutNativeAdMediumBinding,
    promo: HomePromoLoader.HomePromo,
    iconForAppPromo: Boolean
) {
    (b.root as? CardView)?.let { cv ->
        val transition = AutoTransition().apply { duration = 250L }
        // The transition starts before the visibility changes below, so those changes are animated
        // over 250 ms.
        TransitionManager.beginDelayedTransition(cv, transition)
    }

    b.progressBar.visibility = View.GONE
    b.adChoice.visibility = View.GONE

    b.mvContent.visibility = View.GONE
    b.adInfoText.visibility = View.VISIBLE

    b.tvHeadline.visibility = View.VISIBLE
    // The body row collapses when the promo has no text, whether null or empty.
    b.tvBody.visibility = if (promo.text.isNullOrEmpty()) View.GONE else View.VISIBLE
    b.btnCta.visibility = View.VISIBLE
    b.ivAppIcon.visibility = if (iconForAppPromo) View.VISIBLE else View.GONE

    b.nativeAdView.visibility = View.VISIBLE
}

// Stable item key for the horizontal episode grid
private fun horizontalGridKey(keyPrefix: String, episodes: List<Episode>, index: Int): Any =
    keyPrefix + "_" + index + "_" + episodes[index].guid

internal fun bindPremiumPromo(b: LayoutNativeAdMediumBinding) {
    val ctx = b.root.context

    // Texts
    b.tvHeadline.text = ctx.getString(R.string.native_promo_premium_title)
    b.tvBody.text = ctx.getString(R.string.native_promo_premium_body)
    b.btnCta.text = ctx.getString(R.string.remove_ads)

    b.ivAppIcon.setImageResource(R.drawable.premium)

    b.ivAppIcon.visibility = View.GONE

    // Open the premium screen
    val open = View.OnClickListener {
        FirebaseAnalytics.getInstance(ctx)
            .logEvent("native_promo_click", Bundle().apply { putString("type", "premium") })

        findMenuActivity(ctx)?.openPremiumFromPromo()

    }

    b.btnCta.setOnClickListener(open)
    // The button and the whole ad view share one listener, so a tap anywhere logs the event and
    // opens the premium screen.
    b.nativeAdView.setOnClickListener(open)

    // Visual state
    (b.root as? CardView)?.let { cv ->
        val t = AutoTransition().apply { duration = 250L }
        TransitionManager.beginDelayedTransition(cv, t)
    }
    b.progressBar.visibility = View.GONE
    b.adChoice.visibility = View.GONE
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
private fun horizontalGridItem(episodes: List<Episode>, onClick: (Episode) -> Unit, index: Int) {
    val episode = episodes[index]
    episode.podcast?.let { episodeGridItem(episode, onClick) }
        ?: CommonOperations.crashLog("episode.podcast == null in horizontal grid, guid= " + episode.guid)
}

@Composable
private fun episodeImage(
    episode: Episode,
    shape: RoundedCornerShape
) {
    // The podcast's isShowEpisodeImage flag decides between the episode image and the podcast's
    // large artwork; openEpisodeInPlayer uses the same rule so both resolve to one cache key.
    val url = if (episode.podcast.isShowEpisodeImage)
        episode.imageUrl else episode.podcast.artworkUrlBig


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
    var c: Context? = ctx
    // Walks the ContextWrapper chain because the given context may wrap the activity; returns null
    // if no MenuActivity is found.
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
    try {
        val returnedPodcastData: Podcast? =
            if (podcastData.feedUrl.isNullOrEmpty())
                podcastCollector.getPodcastByID(podcastData.collectionId, podcastData)
            else
                podcastCollector.getPodcast(podcastData.feedUrl)

        if (returnedPodcastData == null) {
            handler.removeCallbacks(runnable)
            activity.runOnUiThread { onPodcastNotFound(onLoadingChange, activity) }
            return
        }

        handler.removeCallbacks(runnable)
        // The fetched podcast does not keep these local fields, so they are copied from the stored
        // record before it is opened.
        returnedPodcastData.dominantColor = podcastData.dominantColor
        returnedPodcastData.dominantColorDark = podcastData.dominantColorDark
        returnedPodcastData.isSubscribed = podcastData.isSubscribed
        returnedPodcastData.lastEpisodeId = podcastData.lastEpisodeId

        val finalData = returnedPodcastData
        activity.runOnUiThread {
            openPodcastDetails(activity, finalData, onLoadingChange)
        }

    } catch (e: Exception) {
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
    onLoadingChange.invoke()
    CommonOperations.startActivity(activity, i)
}

private fun onPodcastFetchFailed(onLoadingChange: () -> Unit, service: ExecutorService, activity: Activity) {
    onLoadingChange.invoke()
    // When the timeout has already shut the executor down, the interrupted fetch ends up here, and
    // the toast is skipped so the timeout's toast is not shown twice.
    if (!service.isShutdown) {
        Toast.makeText(activity, R.string.retrieving_data_failed, Toast.LENGTH_SHORT).show()
    }
}

// Caches the cover from Coil's memory cache for the player transition, then opens the player
private fun openEpisodeInPlayer(context: Context, episode: Episode, view: View) {
    try {
        val url = if (episode.podcast.isShowEpisodeImage)
            episode.imageUrl else episode.podcast.artworkUrlBig
        // A null URL makes url!! throw; the catch below clears pendingCoverBitmap and the player
        // still opens.
        val image = SingletonImageLoader.get(context).memoryCache?.get(MemoryCache.Key(url!!))?.image
        val drawable = image?.asDrawable(context.resources)
        // Only a BitmapDrawable yields a bitmap; any other drawable, or a cache miss, leaves
        // pendingCoverBitmap null.
        PlayerActivity.pendingCoverBitmap = (drawable as? BitmapDrawable)?.bitmap?.let { scaleBitmap(it) }
    } catch (e: Throwable) {
        Timber.w(e, "Failed to get cover from Coil cache")
        PlayerActivity.pendingCoverBitmap = null
    }
    FirebaseAnalytics.getInstance(context).logEvent("facebook_share_clicked", null)
    // The cast sits outside the try, so a context that is not an Activity throws here.
    PlayerActivity.launch(context as Activity, listOf(episode), false, view)
}

private fun showSubscriptionsPage(context: Context): Unit? =
    (context as? MenuActivity)?.run {
        startPage = 0
        navigationView.selectedItemId = R.id.subCard
    }

fun openPodcastActivity(podcast: Podcast, onLoaded: () -> Unit, activity: Activity) {
    val podcastCollector = StandardPodcastCollector()

    // The copy is taken before finishInstance is called; a null copy ends loading without starting
    // any fetch.
    val podcastData = UserDataManager.getInstance(activity).copyFromRealm(podcast)
    UserDataManager.getInstance(activity).finishInstance()
    if (podcastData == null) {
        onLoaded.invoke()
        return
    }

    val service = Executors.newSingleThreadExecutor()
    val handler = Handler(Looper.getMainLooper())
    val runnable = Runnable {
        onPodcastLoadTimeout(service, onLoaded, activity)
    }
    // If no result arrives within 8000 ms, the runnable shuts the executor down, ends loading and
    // shows the failure toast; each result path removes it first.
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

private fun populateMenuList(
    firebaseRemoteConfig: FirebaseRemoteConfig,
    context: Context,
    model: PodcastViewModel,
    topSpacer: ColumnScope,
    popularState: State<List<Episode>>,
    itemPadding: Int,
    colorValue: Long,
    clickHandler: () -> Unit,
    newEpisodesState: State<List<Episode>>,
    podcastsForYouState: State<List<Podcast>?>,
    continueState: State<List<Episode?>>,
    continueClickStub: () -> Unit,
    downloadedState: State<List<Episode?>>,
    downloadedClick: () -> Unit,
    menuListState: State<*>,
    lazyScope: LazyListScope
) {

    // Sections appear in the order these items are added.
    lazyScope.item {


    }

    if (firebaseRemoteConfig.getBoolean("popular_episodes_in_menu")) {
        lazyScope.item {
            PopularEpisodesItem(topSpacer, popularState, itemPadding, colorValue, clickHandler)
        }

    }

    // --- Native Ad / Premium Promo ---
    if (!PreferenceDataManager.isPremium(context) && firebaseRemoteConfig.getBoolean("show_native")) {
        lazyScope.item {


        }
    }

    // --- New Episodes grid ---
    if (firebaseRemoteConfig.getString("new_episode_layout") == "horizontal") {

        lazyScope.item {
            newEpisodesRowItem(topSpacer, newEpisodesState, colorValue, clickHandler)
        }
    } else {

        lazyScope.item {
            newEpisodesGridItem(topSpacer, newEpisodesState, colorValue, clickHandler)
        }
    }

    lazyScope.item {
        PodcastsForYouItem(topSpacer, podcastsForYouState, colorValue, clickHandler)
    }

    // --- Continue Listening ---
    lazyScope.item {
        ContinueListItem(topSpacer, continueState, colorValue, continueClickStub, model)
    }

    // --- Downloaded Episodes ---
    lazyScope.item {
        DownloadedListItem(topSpacer, downloadedState, colorValue, downloadedClick)
    }

    // --- Themes / Categories ---
    if (newEpisodesState.value.isEmpty()) {
        model.fetchPodcastsByTags()
    }
    lazyScope.item {
        menuSectionItems(menuListState, topSpacer, context, colorValue, clickHandler)
    }
}
