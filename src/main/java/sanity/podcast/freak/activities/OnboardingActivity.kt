/*
 * Shows a Compose list of suggested podcasts with check boxes, subscribes the checked ones and
 * closes. OnboardingScreen keeps four pieces of remembered state (the suggestions, the checked
 * collection ids, a loading flag and how many rows are shown) and hands them to the helpers rather
 * than keeping them in fields. A one-time effect fills the list, an end-of-list effect reveals
 * more rows, and the button runs subscribeSelected. That method works on an IO coroutine, then
 * returns to the main thread, where askNotificationsAndFinish either finishes at once or leaves
 * finishing to the permission result callback.
 */
package sanity.podcast.freak.activities

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle

import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope

import coil3.compose.AsyncImage

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import sanity.itunespodcastcollector.podcast.collector.PopularPodcastCollector
import sanity.itunespodcastcollector.podcast.data.Podcast
import sanity.podcast.freak.CommonOperations
import sanity.podcast.freak.PreferenceDataManager
import sanity.podcast.freak.R

/**
 * First-run onboarding: suggests the top podcasts of the user's country, preselects the first
 * twelve and subscribes the selected ones. SplashActivity starts it on top of MenuActivity while
 * PreferenceDataManager.shouldShowOnboarding is true; subscribing turns that off.
 */
class OnboardingActivity : MyActivity() {

    // Whatever the answer, the onboarding is done once the system dialog closes.
    private val notificationPermissionLauncher =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { finish() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent { OnboardingScreen() }
    }

    /**
     * The top chart of the stored country (the device country on first use). Runs on an IO
     * thread; a chart that cannot be loaded gives an empty list.
     */
    fun loadSuggestedPodcasts(): List<Podcast> {
        // Any exception from the collector, network failures included, is logged through crashLog
        // and turned into an empty list, so callers see no Exception from this method.
        return try {
            PopularPodcastCollector().getPopularPodcast(PreferenceDataManager.getCountryLanguage(this))
        } catch (e: Exception) {
            CommonOperations.crashLog(e)
            emptyList()
        }
    }

    @Composable
    private fun OnboardingScreen() {
        // Holds collectionId values, not Podcast objects; subscribeSelected matches them against
        // suggestions, so a checked id whose podcast is not in suggestions is ignored.
        val suggestions = remember { mutableStateListOf<Podcast>() }
        val selectedIds = remember { mutableStateListOf<String>() }
        val loading = remember { mutableStateOf(true) }
        // Starts at 0; with no rows the end check below stays false because no item is visible, so
        // paging cannot begin from an empty list on its own.
        val visibleCount = remember { mutableStateOf(0) }
        val listState = rememberLazyListState()
        // Both colours are read from the theme once, on first composition, since remember has no
        // keys.
        val textColor = remember { Color(CommonOperations.getColor(this, android.R.attr.textColorPrimary)) }
        val accentColor = remember { Color(CommonOperations.getColorAccent(this)) }

        LaunchedEffect(Unit) {
            // Runs once per entry into composition, and its coroutine is cancelled if the screen
            // leaves composition; the effect's own CoroutineScope is passed to the invoke call.
            RefreshSuggestions(suggestions, selectedIds, loading, this@OnboardingActivity, visibleCount)(this)
        }

        // Twelve more suggestions are shown each time the end of the list comes into view.
        val atEnd = remember {
            // derivedStateOf makes readers recompose only when the boolean flips, not on every
            // scroll frame. Example: with 12 rows shown, the last visible index reaching 11 (12 −
            // 1) makes it true.
            derivedStateOf {
                val lastVisible = listState.layoutInfo.visibleItemsInfo.lastOrNull()
                lastVisible != null && lastVisible.index == listState.layoutInfo.totalItemsCount - 1
            }
        }
        // Keyed on the flag, so it runs each time the end is reached or left. Example: 30
        // suggestions and 12 rows shown; reaching row 11 sets 24, reaching row 23 sets 36, then
        // the guard stops further growth and take below caps the rows at 30.
        LaunchedEffect(atEnd.value) {
            if (atEnd.value && visibleCount.value < suggestions.size) {
                setVisibleCount(visibleCount, visibleCount.value + 12)
            }
        }

        Column(modifier = Modifier.fillMaxSize().systemBarsPadding()) {
            Text(
                text = stringResource(R.string.podcasts_for_you),
                color = textColor,
                fontSize = 22.sp,
                fontWeight = FontWeight.Bold,
                modifier = Modifier.padding(16.dp)
            )
            Box(modifier = Modifier.weight(1f).fillMaxWidth()) {
                if (loading.value) {
                    CircularProgressIndicator(color = accentColor, modifier = Modifier.align(Alignment.Center))
                } else {
                    // take returns the whole list when visibleCount exceeds its size, as it can
                    // after the last step of 12.
                    val shown = suggestions.take(visibleCount.value)
                    val itemContent = SuggestionItemContent(shown, this@OnboardingActivity, selectedIds, textColor, accentColor)
                    LazyColumn(state = listState, modifier = Modifier.fillMaxSize()) {
                        items(
                            count = shown.size,
                            contentType = SuggestionIndexMapper(SuggestionKeyNull, shown),
                            itemContent = { index -> itemContent(this, index) }
                        )
                    }
                }
            }
            Button(
                onClick = { subscribeSelected(suggestions, selectedIds, loading) },
                enabled = !loading.value,
                colors = ButtonDefaults.buttonColors(containerColor = accentColor),
                modifier = Modifier.fillMaxWidth().padding(16.dp)
            ) {
                Text(text = stringResource(R.string.subscribe))
            }
        }
    }

    /**
     * One suggestion: cover, title and author, and a check box; a tap anywhere on the row toggles
     * it. primaryColor is the text colour, secondaryColor the check box colour.
     */
    @Composable
    fun SuggestionRow(
        podcast: Podcast,
        isSelected: Boolean,
        primaryColor: Color,
        secondaryColor: Color,
        onToggle: (Boolean) -> Unit,
    ) {
        // clickable comes before padding, so the padded area around the content also takes taps.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable { onToggle(!isSelected) }
                .padding(horizontal = 16.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            AsyncImage(
                model = podcast.artworkUrlBig,
                contentDescription = podcast.collectionName,
                contentScale = ContentScale.Crop,
                modifier = Modifier.size(56.dp).clip(RoundedCornerShape(8.dp))
            )
            Column(modifier = Modifier.weight(1f).padding(horizontal = 12.dp)) {
                Text(
                    text = podcast.collectionName.orEmpty(),
                    color = primaryColor,
                    fontWeight = FontWeight.Bold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
                Text(
                    text = podcast.artistName.orEmpty(),
                    color = primaryColor.copy(alpha = 0.7f),
                    fontSize = 13.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
            }
            // The check box reports the new value itself, while the row passes !isSelected, so
            // both give the same toggle.
            Checkbox(
                checked = isSelected,
                onCheckedChange = onToggle,
                colors = CheckboxDefaults.colors(checkedColor = secondaryColor)
            )
        }
    }

    private fun subscribeSelected(suggestions: List<Podcast>, selectedIds: List<String>, loading: MutableState<Boolean>) {
        // Filtered on the main thread before the coroutine starts, in the order of suggestions
        // rather than the order of checking.
        val selected = suggestions.filter { selectedIds.contains(it.collectionId) }
        setLoading(loading, true)
        // Cleared before the background work starts, so the onboarding is not shown again even if
        // that work does not complete.
        PreferenceDataManager.setShouldShowOnboarding(this, false)
        // lifecycleScope cancels this coroutine if the activity is destroyed, and then finish is
        // not reached from here.
        lifecycleScope.launch(Dispatchers.IO) {
            // The podcast pages show the colours stored with the subscription.
            selected.forEach { it.loadColors() }
            LoadAndSubscribe(selected, this@OnboardingActivity)(this)
            // The permission launcher and finish are called on the main thread; an empty selection
            // skips the permission request.
            withContext(Dispatchers.Main) { askNotificationsAndFinish(selected.isNotEmpty()) }
        }
    }

    /**
     * New episodes of the subscriptions are announced by notifications: from Android 13 on, the
     * permission is asked for here once, before the onboarding closes.
     */
    private fun askNotificationsAndFinish(subscribed: Boolean) {
        // Asks only when something was subscribed, the device runs API 33 or later and the
        // permission is not already granted; in every other case the screen closes straight away.
        if (subscribed && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) {
            PreferenceDataManager.setNotificationAskedInOnboarding(this, true)
            notificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
        } else {
            finish()
        }
    }

    companion object {
        @JvmStatic
        fun setLoading(loading: MutableState<Boolean>, value: Boolean) {
            loading.value = value
        }

        @JvmStatic
        fun setVisibleCount(visibleCount: MutableState<Int>, value: Int) {
            visibleCount.value = value
        }
    }
}
