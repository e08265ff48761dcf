package sanity.podcast.freak.fragments

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.ExitTransition
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import com.google.firebase.analytics.FirebaseAnalytics
import com.alrirel.premium.addialog.HomePromoLoader
import com.squareup.picasso.Callback
import com.squareup.picasso.MemoryPolicy
import com.squareup.picasso.Picasso
import sanity.itunespodcastcollector.podcast.data.Episode
import sanity.itunespodcastcollector.podcast.data.Podcast
import sanity.podcast.freak.CommonOperations
import sanity.podcast.freak.R
import sanity.podcast.freak.databinding.LayoutNativeAdMediumBinding
import timber.log.Timber

// Home screen composables: episode grids and rows, podcast tiles and the home promo slot.

private val crossfadeEnabled = false

@Composable
fun EpisodeGrid(
        episodes: List<Episode>,
        header: String,
        themeColor: Color,
        onTitleClick: () -> Unit
) {
    // With crossfadeEnabled false this is always 2.
    val columns = if (crossfadeEnabled) 3 else 2

    // AnimatedContent compares lists with equals, so a new but equal list does not replay the
    // transition.
    AnimatedContent(targetState = episodes) { updatedList ->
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
                            Box(
                                    modifier = Modifier.weight(1f),
                                    contentAlignment = Alignment.TopStart
                            ) {
                                EpisodeCard(
                                        episode = episode,
                                        singleColumn = columns == 1
                                )
                            }
                        }
                        // Episodes without a podcast are logged and skipped, so the other weighted
                        // cards in that row share its full width.
                        if (episode.podcast == null) {
                            CommonOperations.crashLog("episode.podcast == null guid= ${episode.guid}")
                        }
                    }
                }
            }
        }
    }
}

@Composable
fun EpisodeHorizontalGrid(
        episodes: List<Episode>,
        header: String,
        themeColor: Color,
        onTitleClick: () -> Unit,
        keyPrefix: String,
        onEpisodeClick: (Episode) -> Unit = {}
) {
    AnimatedContent(targetState = episodes) { updatedList ->
        Column(modifier = Modifier.padding(8.dp)) {
            Text(
                    text = header,
                    color = themeColor,
                    fontWeight = FontWeight.Bold,
                    modifier =
                            Modifier.padding(bottom = 10.dp).clickable { onTitleClick() }
            )
            LazyRow(horizontalArrangement = Arrangement.spacedBy(0.dp)) {
                items(
                        count = updatedList.size,
                        key = { index -> "$keyPrefix${updatedList[index].guid}" }
                ) { index -> HorizontalEpisodeCard(updatedList[index], onEpisodeClick) }
            }
        }
    }
}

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
        androidx.compose.foundation.lazy.grid.LazyVerticalGrid(
                columns = androidx.compose.foundation.lazy.grid.GridCells.Fixed(columns),
                horizontalArrangement = Arrangement.spacedBy(0.dp),
                verticalArrangement = Arrangement.spacedBy(0.dp),
                userScrollEnabled = false,
                modifier = Modifier.fillMaxWidth().wrapContentHeight()
        ) {
            items(podcasts) { podcast -> PodcastCard(podcast = podcast) }
        }
    }
}

@Composable
private fun EpisodeCard(episode: Episode, singleColumn: Boolean) {

    val ctx = LocalContext.current
    Column(
            Modifier.padding(5.dp)
                    .fillMaxWidth()
                    .clickable(role = Role.Button) {
                        // The cast needs this composition hosted directly in an Activity; any
                        // other Context here throws ClassCastException.
                        Launch.singleEpisode(ctx as Activity, episode)
                    }
    ) {

        CachedThumb(
                imageUrl = episode.percentageLoaded,
                contentDescription = episode.title,
                modifier = Modifier.fillMaxWidth().fillMaxHeight().aspectRatio(1f)
        )

        Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
            Text(
                    text = episode.title,
                    maxLines = if (singleColumn) 3 else 1,
                    style = MaterialTheme.typography.bodyMedium,
                    overflow = TextOverflow.Ellipsis
            )
        }
    }
}

@Composable
private fun CachedThumb(
    imageUrl: String?,
    contentDescription: String?,
    modifier: Modifier = Modifier,
) {
    // ── state shared by both paths ────────────────────────────────
    var cached  by remember(imageUrl) { mutableStateOf<Bitmap?>(null) }


    // ── background task: fetch + downscale only when we must crossfade ───────────
    LaunchedEffect(imageUrl) {
        // cached stays null here, so the UI keeps the AsyncImage path.
        if (!crossfadeEnabled || imageUrl.isNullOrBlank()) return@LaunchedEffect

        // A null thumb leaves cached null and the AsyncImage stays on screen.
        val scaled = imageUrl.toThumb(WGridScope.context)   // expensive bits
        cached     = scaled
    }

    // ── UI ───────────────────────────────────────────────────────
    Box(modifier, contentAlignment = Alignment.BottomEnd) {

        // When cached turns from null to a bitmap, the AsyncImage fades out under it; a reset to
        // null fades the new content in with no exit.
        when {
            // crossfade disabled – old fast-path
            !crossfadeEnabled -> WGridScope.AsyncImage(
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
                    WGridScope.AsyncImage(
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
fun PodcastCard(podcast: Podcast) {
    val ctx = LocalContext.current
    Column(
            Modifier.padding(5.dp)
                    .fillMaxWidth()
                    .clickable(role = Role.Button) {
                        // Same rule as EpisodeCard: LocalContext must be an Activity.
                        Launch.podcast(ctx as Activity, podcast.id)
                    }
    ) {

        CachedThumb(
            imageUrl = podcast.artWork,
            contentDescription = podcast.title,
            modifier = Modifier.fillMaxWidth().fillMaxHeight().aspectRatio(1f)
        )

        Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
            Text(text = podcast.title, style = MaterialTheme.typography.bodyMedium)
        }
    }
}

    private fun loadHomePromo(binding: LayoutNativeAdMediumBinding) {
        val context = binding.root.context
        HomePromoLoader.load(context) { promo -> fillWithHomePromo(binding, context, promo) }
    }

    private fun fillWithHomePromo(
            binding: LayoutNativeAdMediumBinding,
            context: Context,
            promo: HomePromoLoader.HomePromo?
    ) {
        // No promo: the whole ad root collapses, not just its content.
        if (promo == null) {
            binding.progressBar.visibility = android.view.View.GONE
            Timber.d("Home promo: none available, hiding ad slot")
            collapseView(binding.root)
            return
        }

        binding.tvHeadline.text = promo.title
        // A null text keeps whatever tvBody already shows.
        promo.text?.let { binding.tvBody.text = it }
        binding.btnCta.text = context.getString(R.string.install)

        val onClick = android.view.View.OnClickListener {
            com.google.firebase.analytics.FirebaseAnalytics.getInstance(context)
                    .logEvent("native_promo_click", Bundle().apply { putString("type", "crosspromo") })
            // Any failure opening the link, such as no app handling the URI, is logged and the tap
            // is dropped.
            try {
                context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(promo.link)))
            } catch (e: Exception) {
                Timber.w(e, "Home promo link failed")
            }
        }
        // The CTA button and the whole ad view open the same link and log the same event.
        binding.btnCta.setOnClickListener(onClick)
        binding.nativeAdView.setOnClickListener(onClick)

        // overwrite is true only after the icon loaded; bindHomePromo reads it as overwriteIcon.
        val finish = { overwrite: Boolean -> bindHomePromo(binding, promo, overwrite) }

        if (promo.iconUrl.isNullOrEmpty()) {
            finish(false)
        } else {
            // The icon stays hidden while Picasso loads it; bindHomePromo then decides whether it
            // is shown.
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

    private fun bindHomePromo(
            binding: LayoutNativeAdMediumBinding,
            promo: HomePromoLoader.HomePromo,
            overwriteIcon: Boolean = false
    ) {
        // Runs once per bind, either directly or from the image callback, and is the only step
        // that shows nativeAdView.
        val finalize = {
            binding.progressBar.visibility = android.view.View.GONE
            binding.nativeAdView.visibility = android.view.View.VISIBLE
        }

        val imageUrl = promo.imageUrl
        if (imageUrl.isNullOrEmpty()) {
            // No hero image: collapse the image section and skip the fetch entirely.
            binding.ivNativeImage.visibility = android.view.View.GONE
            binding.mainContent.visibility = android.view.View.VISIBLE
            finalize()
            Timber.d("Home promo: bound (no image)")
        } else {
            // Content and image are collapsed while the hero image loads; onSuccess makes
            // mainContent visible again.
            collapseView(binding.mainContent)
            collapseView(binding.ivNativeImage)
            // tvMoreText gets promo.text when present, otherwise moreText.
            val callback = homePromoImageCallback(binding, mapOf(
                    binding.ivNativeImage to borderDrawable("#E0E0E0"),
                    binding.ivAppIcon to borderDrawable("#ffffff")
            ), if (promo.text.isNullOrEmpty()) promo.moreText else promo.text, false, finalize)
            Picasso.get().load(imageUrl).into(binding.ivNativeImage, callback)
        }

        val appIcon = binding.ivAppIcon
        // A null moreIcon always hides the icon, even one Picasso just loaded; otherwise moreIcon
        // replaces it when there is no iconUrl or the icon load succeeded. After a failed load
        // from a URL neither branch runs, so the icon stays hidden.
        when {
            promo.moreIcon == null -> {
                appIcon.visibility = android.view.View.GONE
                appIcon.alpha = 1f
            }
            promo.iconUrl.isNullOrEmpty() || overwriteIcon -> {
                appIcon.visibility = android.view.View.VISIBLE
                appIcon.setImageDrawable(promo.moreIcon)
            }
        }

        if (!promo.text.isNullOrEmpty()) binding.tvBody.text = promo.text
    }

private fun homePromoImageCallback(
        binding: LayoutNativeAdMediumBinding,
        views: Map<ImageView, android.graphics.drawable.Drawable?>,
        moreText: String?,
        promoteImage: Boolean,
        finish: () -> Unit
): Callback = object : Callback {
    override fun onSuccess() {
        // Borders are applied only after a successful load.
        views[binding.ivNativeImage]?.let { binding.ivNativeImage.setBackgroundDrawable(it) }
        views[binding.ivAppIcon]?.let { binding.ivAppIcon.setBackgroundDrawable(it) }

        binding.mainContent.visibility = android.view.View.VISIBLE
        binding.tvMoreText.text = moreText
        if (promoteImage) {
            binding.ivNativeImage.scaleType = android.widget.ImageView.ScaleType.FIT_CENTER
        }

        finish()
    }

    override fun onError(e: Exception?) {
        Timber.d("Home promo: image load failed: ${e?.message}")
        // Only when promoteImage is false is the image row collapsed on failure; this caller
        // always passes false.
        if (!promoteImage) {
            // Hide the image row so no blank slot is left.
            collapseView(binding.mainContent)
            collapseView(binding.ivNativeImage)
        }
        // finish runs on failure too, so the ad still becomes visible without its image.
        finish()
    }
}

/** Animates [target]'s height down to zero, then hides it. */
private fun collapseView(target: View) {
        // A view already GONE is left alone, so repeated calls are harmless.
        if (target.visibility == View.GONE) return // already collapsed

        val initialHeight = target.height
        // A view not yet laid out has height 0 and there is nothing to animate.
        if (initialHeight <= 0) {
                // Hasn't been laid out yet – just hide it
                target.visibility = View.GONE
                return
        }

        ValueAnimator.ofInt(initialHeight, 0)
                .apply {
                        duration = 300
                        addUpdateListener { anim ->
                                val h = anim.animatedValue as Int
                                target.layoutParams =
                                        target.layoutParams.apply { this.height = h }
                                // Alpha follows the remaining height; with initialHeight 200, h =
                                // 50 gives 0.25.
                                target.alpha = h.toFloat() / initialHeight
                        }
                        addListener(
                                object : AnimatorListenerAdapter() {
                                        override fun onAnimationEnd(animation: Animator) {
                                                // After hiding, height and alpha are restored so the
                                                // view can be shown again at full size.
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
    // The copy is made before the HARDWARE check, so a small hardware bitmap is still copied,
    // never refused.
    if (max <= 800) {
        return bitmap.copy(Bitmap.Config.ARGB_8888, false)
    }
    // With crossfade on, a large HARDWARE bitmap gives null and toThumb returns null.
    if (crossfadeEnabled && bitmap.config == Bitmap.Config.HARDWARE) {
        return null
    }
    // For example 1600x900 gives scale 0.5 and 800x450; 10x4000 gives scale 0.2, and the width of
    // 2 stays 2, while anything below 1 is raised to 1.
    val scale = 800f / max
    return Bitmap.createScaledBitmap(
        bitmap,
        (bitmap.width * scale).toInt().coerceAtLeast(1),
        (bitmap.height * scale).toInt().coerceAtLeast(1),
        true
    )
}

/**
 * colorBackground must resolve to a color resource, since getColor is given type.resourceId; a raw
 * color value in the theme has no resource id.
 */
private val Context.backgroundColor: Int
    get() {
        val type = TypedValue()
        theme.resolveAttribute(android.R.attr.colorBackground, type, true)
        return ContextCompat.getColor(this, type.resourceId)
    }

private fun String.toThumb(ctx: Context): Bitmap? {
    // 1) grab *one* full-size bitmap as a software bitmap
    val src = Picasso.get()
        .load(this)
        .memoryPolicy(MemoryPolicy.NO_CACHE, MemoryPolicy.NO_STORE)
        .get() ?: return null

    val raw = scaleBitmap(src)
    // A null from scaleBitmap comes back as null, never as a rounded bitmap.
    return raw?.adaptiveRoundCorners(12f, ctx.backgroundColor)
}
