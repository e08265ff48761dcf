package sanity.podcast.freak.fragments

import android.content.Context
import android.content.Intent
import android.util.TypedValue
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.livedata.observeAsState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.window.Dialog
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import sanity.itunespodcastcollector.podcast.data.Episode
import sanity.itunespodcastcollector.podcast.data.Podcast
import sanity.podcast.freak.CommonOperations
import sanity.podcast.freak.R
import sanity.podcast.freak.activities.PodcastDetailsActivity
import sanity.podcast.freak.viewmodels.PodcastViewModel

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
    // "Download later" is offered only when downloadState is exactly 0.
    if (episode.downloadState == 0) {
        DropdownMenuItem(
            onClick = { queueEpisodeDownload(onDismiss, context, episode) },
            text = { Text("Download later") }
        )
    }
    // "Download now" appears only when the caller supplied an action callback.
    if (onEpisodeAction != null) {
        DropdownMenuItem(
            onClick = { invokeEpisodeAction(onDismiss, onEpisodeAction, episode) },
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
    for (tag in getMapState(state).keys) {
        // Keys whose value is null are skipped rather than shown as an empty grid.
        val podcasts = getMapState(state)[tag] ?: continue
        // The inner size check is needed because AnimatedVisibility keeps composing its content
        // during the exit animation, so without it PodcastGrid could receive fewer than four
        // podcasts.
        scope.AnimatedVisibility(visible = podcasts.size >= 4) {
            if (podcasts.size >= 4) {
                PodcastGrid(podcasts.take(4), CommonOperations.idToGenre(context, tag), color, onMoreClick)
            }
        }
    }
}

@Composable
fun LoadingDialog(visible: Boolean, onDismiss: () -> Unit = {}) {
    // The dialog is only composed while visible. The default onDismiss does nothing, so a back
    // press or an outside tap leaves it open.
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
    // remember keeps getInstance from running on every recomposition.
    val config = remember { FirebaseRemoteConfig.getInstance() }
    val onSelectSubscriptions = { selectSubscriptionsTab(context) }
    val onOpenSubscriptions = { openSubscriptionsTab(context) }
    val onOpenDownloads = { openDownloadsTab(context) }

    val typedValue = TypedValue()
    // Passing true resolves references, so data holds the final color value rather than a resource
    // id.
    context.theme.resolveAttribute(R.attr.material_drawer_primary_text, typedValue, true)
    val textColor = Color(typedValue.data)

    val popularEpisodes = viewModel.popularEpisodesFromDB.observeAsState(emptyList())
    if (config.getBoolean("popular_episodes_in_menu")) {
        // This runs on every recomposition while the remote flag is on. The limit 6 matches the
        // count passed to populateMenuList below.
        viewModel.loadPopularEpisodesFromDB(6)
    }

    val subscribedEpisodes = viewModel.subscribedEpisodes.observeAsState(emptyList())
    val podcastsForYou = viewModel.podcastsForYou.observeAsState(emptyList())
    val continueEpisodes = viewModel.continueEpisodes.observeAsState(emptyList())
    val downloadedEpisodes = viewModel.downloadedEpisodes.observeAsState(emptyList())
    val podcastsByTags = viewModel.podcastsByTags.observeAsState(hashMapOf<String, List<Podcast>>())

    Box(
        modifier = Modifier
            .fillMaxSize(),
        contentAlignment = Alignment.TopStart
    ) {
        Column(
            modifier = Modifier
                .matchParentSize(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            LazyColumn {
                // this@Column is the ColumnScope that the AnimatedVisibility sections use, while
                // the trailing this is the LazyColumn's list scope.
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

private fun onShowDescriptionClick(onDismiss: () -> Unit, context: Context, episode: Episode) {
    // The menu is dismissed before the dialog opens, so the two are never shown together.
    onDismiss()
    CommonOperations.showDescriptionDialog(context, episode)
}

private fun openEpisodePodcast(onDismiss: () -> Unit, context: Context, episode: Episode) {
    // The menu is dismissed before leaving for the podcast screen.
    onDismiss()
    val intent = Intent(context, PodcastDetailsActivity::class.java)
    intent.putExtra("podcastgo.PODCAST_DATA_EXTRA", episode.podcast)
    CommonOperations.startActivity(context, intent)
}
