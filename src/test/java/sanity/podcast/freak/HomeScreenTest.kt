package sanity.podcast.freak

import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import localserver.LocalServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import sanity.itunespodcastcollector.podcast.collector.StandardPodcastCollector
import sanity.itunespodcastcollector.podcast.data.EpisodePlaylist
import sanity.itunespodcastcollector.podcast.data.UserEpisodeData
import sanity.podcast.freak.activities.MenuActivity
import sanity.podcast.freak.activities.PlayerActivity

/**
 * The home page of MenuActivity, the Compose MenuScreen, over a library filled from the local
 * server. (Alone in its class: Compose's UI dispatcher keeps the first test's Choreographer for
 * the whole JVM.)
 */
@Config(qualifiers = "w400dp-h2000dp")
class HomeScreenTest : ScreenTestHost() {

    @Test
    fun homeShowsLibraryAndServerSectionsAndTappedEpisodeOpensPlayer() {
        PreferenceDataManager.setCountry(app, "US")
        val tech = AppHost.store("1500000001", true)  // Byte Sized Tech: new episodes
        for (id in listOf("1500000002", "1500000003", "1500000004")) AppHost.store(id, false)
        val db = UserDataManager.getInstance(app)
        db.setUserEpisodeData(UserEpisodeData().apply { episode = db.copyFromRealm(db.getEpisodeData(tech[1])); time = 1000 })
        db.setOrUpdateEpisodeData(tech[2].apply { downloadState = 2 }, false)

        val menu = Robolectric.buildActivity(MenuActivity::class.java).setup().get()
        val screen = menu.window.decorView
        // Most voted episodes of the own server, then the library's sections, each under its header.
        // A failed ad load gives its slot to the home promo or the premium promo.
        ScreenText.waitFor(screen) {
            ScreenText.texts(screen).let { it.containsAll(listOf("Popular episodes", "The Vending Machine Heist"))
                    && (it.contains("Sleep Sounds") || it.contains("Go premium")) }
        }
        // The ad slot's spinner stops once the promo has it.
        fun SemanticsNode.spins(): Boolean = config.getOrNull(SemanticsProperties.ProgressBarRangeInfo) ==
                ProgressBarRangeInfo.Indeterminate || children.any { it.spins() }
        ScreenText.waitFor(screen) { !ScreenText.composeRoot(screen).semanticsOwner.unmergedRootSemanticsNode.spins() }
        // A "Podcasts for you" card's artwork is fetched from the server by Compose's image loader.
        ScreenText.waitFor(screen) { "GET /art/taktwechsel/400x400bb.jpg" in LocalServer.shared().requests() }
        val texts = ScreenText.texts(screen)
        assertTrue(texts.toString(), texts.containsAll(listOf("New episodes", tech[0].title, tech[3].title, "Advertisement")))
        assertEquals(listOf("Podcasts for you", "Byte Sized Tech", "Late Shift Laughs", "Morning Brief", "Taktwechsel"),
            texts.subList(texts.indexOf("Podcasts for you"), texts.indexOf("Podcasts for you") + 5))
        assertEquals(tech[1].title, texts[texts.indexOf("continue listening") + 1])
        assertEquals(tech[2].title, texts[texts.indexOf("Downloaded") + 1])

        ScreenText.click(screen, tech[3].title)
        val started = shadowOf(app).nextStartedActivity
        assertEquals(PlayerActivity::class.java.name, started.component!!.className)
        val playlist = started.getParcelableExtra<EpisodePlaylist>("podcastgo.EPISODES_EXTRA")!!
        assertEquals(listOf(tech[3].title), playlist.episodes.map { it.title })
    }
}

/** The home over an empty library, for a premium user. (Its own class, for the same reason.) */
@Config(qualifiers = "w400dp-h2000dp")
class HomeScreenEmptyTest : ScreenTestHost() {

    @Test
    fun emptyLibraryShowsNoLibrarySectionsAndPremiumUserNoAdSlot() {
        PreferenceDataManager.setCountry(app, "US")
        PreferenceDataManager.setPremium(app, true)
        val menu = Robolectric.buildActivity(MenuActivity::class.java).setup().get()
        val screen = menu.window.decorView
        // The country's chart is fetched and stored for the next start; its three podcasts fill no row of four.
        ScreenText.waitFor(screen) {
            UserDataManager.getInstance(app).allPodcasts.any { it.collectionName == "Synth Club Members" }
                    && ScreenText.texts(screen).contains("The Vending Machine Heist")
        }
        repeat(10) { ScreenText.frame(screen) }  // what is still loading settles
        val hidden = listOf("New episodes", "Podcasts for you", "continue listening", "Downloaded", "Advertisement", "Go premium", "Sleep Sounds")
        assertEquals(emptyList<String>(), ScreenText.texts(screen).filter { it in hidden })
    }
}

/** The home over a library whose first genre group holds four podcasts. (Its own class, for the same reason.) */
@Config(qualifiers = "w400dp-h2000dp")
class HomeScreenCategoryTest : ScreenTestHost() {

    @Test
    fun storedGenreGroupShowsItsCategorySection() {
        PreferenceDataManager.setCountry(app, "US")
        val db = UserDataManager.getInstance(app)
        for (id in listOf("1500000003", "1500000005", "1500000007", "1500000009"))  // the News podcasts
            db.addOrUpdatePodcast(StandardPodcastCollector().getPodcastByID(id, null))
        val screen = Robolectric.buildActivity(MenuActivity::class.java).setup().get().window.decorView
        ScreenText.waitFor(screen) { ScreenText.texts(screen).contains("News") }
        val texts = ScreenText.texts(screen)
        assertEquals(listOf("News", "Morning Brief", "Nachrichten am Abend", "Static Noise", "World Desk"),
            texts.subList(texts.indexOf("News"), texts.indexOf("News") + 5))
    }
}
