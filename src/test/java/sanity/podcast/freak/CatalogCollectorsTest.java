package sanity.podcast.freak;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import androidx.test.core.app.ApplicationProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import localserver.LocalServer;
import sanity.itunespodcastcollector.podcast.collector.EpisodeCollector;
import sanity.itunespodcastcollector.podcast.collector.PopularPodcastCollector;
import sanity.itunespodcastcollector.podcast.collector.StandardPodcastCollector;
import sanity.itunespodcastcollector.podcast.data.AuthData;
import sanity.itunespodcastcollector.podcast.data.EncryptedRealmDB;
import sanity.itunespodcastcollector.podcast.data.Episode;
import sanity.itunespodcastcollector.podcast.data.Podcast;
import sanity.itunespodcastcollector.podcast.data.PodcastDetails;

/**
 * The iTunes catalog and the RSS feeds, read through the collectors the way the screens call them
 * (on their worker threads; here on the test thread), against the local stand-in.
 */
@RunWith(AppTestRunner.class)
public class CatalogCollectorsTest {

    private LocalServer server;
    private String base;
    private StandardPodcastCollector collector;

    @Before
    public void setUp() throws Exception {
        server = AppHost.server();
        base = server.baseUrl();
        collector = new StandardPodcastCollector(); // after the server: it reads its URL once
        // Every screen opens the library first, which initialises Realm (the feed logins live in one).
        UserDataManager.getInstance(ApplicationProvider.getApplicationContext());
    }

    @Test
    public void searchFindsOnlyMatchingPodcasts() throws Throwable {
        // SearchTask's search: every word must match, results keep their feed URL and id.
        List<Podcast> found = collector.getPodcasts("synth  club");
        assertEquals(List.of("Synth Club Members"), names(found));
        assertEquals("1500000006", found.get(0).getCollectionId());
        assertEquals(base + "feed/synth-club.xml", found.get(0).getFeedUrl());
        assertEquals(List.of("Morning Brief", "Nachrichten am Abend", "Static Noise", "World Desk"), names(collector.getPodcasts("news")));
        // TrendingPodcastListFragment: a genre in one store ("en" is the us store).
        assertEquals(List.of("Byte Sized Tech", "Synth Club Members"), names(collector.getPodcastsByCategory("1318", "en")));
    }

    @Test
    public void lookupOfSeveralIds() {
        // UpdatePodcastsService: one lookup for all ids, a non-numeric id is left out.
        List<Podcast> found = collector.getPodcastsByIds(Arrays.asList("1500000004", "abc", "1500000001"));
        assertEquals(List.of("Taktwechsel", "Byte Sized Tech"), names(found));
        assertEquals(base + "art/byte-sized-tech/400x400bb.jpg", found.get(1).getArtworkUrlBig());
        assertEquals("1318,1304,26", found.get(1).getGenreIds());

        // The details screen's lookup keeps the user's state of the podcast it had.
        Podcast old = new Podcast();
        old.setSubscribed(true);
        old.setLastEpisodeId("bst-003");
        Podcast p = collector.getPodcastByID("1500000001", old);
        assertEquals("Lena Ortiz", p.getArtistName());
        assertTrue(p.isSubscribed());
        assertEquals("bst-003", p.getLastEpisodeId());
        assertNull(collector.getPodcastByID("1599999999", old));
    }

    @Test
    public void topChartOfAGenre() throws Throwable {
        PopularPodcastCollector popular = new PopularPodcastCollector();
        // PodcastViewModel's category row: genre 1310 (Music) in the us store, in chart order.
        List<Podcast> music = popular.getPopularPodcast("en", "1310", 16);
        assertEquals(List.of("Synth Club Members"), names(music));
        assertEquals("1500000006", music.get(0).getCollectionId());
        assertEquals(base + "art/synth-club/170x170bb.jpg", music.get(0).getArtworkUrlBig());
        assertEquals(List.of("Taktwechsel", "Nachrichten am Abend"), names(popular.getPopularPodcast("de")));
        // A store the chart does not know falls back to the us top podcasts.
        assertEquals(List.of("Byte Sized Tech", "Late Shift Laughs", "Synth Club Members"), names(popular.getPopularPodcast("usa")));
    }

    @Test
    public void feedIsParsedIntoPodcastWithEpisodes() throws Exception {
        Podcast podcast = collector.getPodcastByID("1500000001", null);
        // PodcastDetailsActivity.loadEpisodes
        PodcastDetails details = new PodcastDetails(podcast);
        assertTrue(details.loadPodcastDetails());
        assertEquals("Short explainers on how everyday technology works.", podcast.getDescription());
        assertEquals("en-us", podcast.getLanguage());
        List<Episode> episodes = details.getEpisodes();
        assertEquals(List.of("bst-004", "bst-003", "bst-002", "bst-001"), guids(episodes));
        Episode first = episodes.get(0), second = episodes.get(1), third = episodes.get(2);
        assertEquals("How Wi-Fi Finds Your Phone", first.getTitle());
        assertEquals(base + "media/tone-a.wav", first.getAudioUrl());
        assertEquals(base + "media/episode-1.jpg", first.getImageUrl());
        assertEquals("00:02", first.getDuration());
        assertEquals("00:00:01", second.getDuration());
        assertTrue(System.currentTimeMillis() - first.getOrGeneratePublishedDate().getTime() < 3600_000L);
        long days = (first.getOrGeneratePublishedDate().getTime() - third.getOrGeneratePublishedDate().getTime()) / 86_400_000L;
        assertTrue(days >= 11 && days <= 12);
        // An item without its own image shows the podcast's artwork.
        assertEquals(podcast.getArtworkUrlBig(), third.getImageUrl());
        assertSame(podcast, first.getPodcast());

        // From a feed URL alone: the podcast found in the catalog by its feed, with the episodes.
        List<Episode> fromFeed = new ArrayList<>();
        Podcast byFeed = collector.getPodcastWithEpisodes(base + "feed/byte-sized-tech.xml", fromFeed);
        assertEquals("1500000001", byFeed.getCollectionId());
        assertEquals(guids(episodes), guids(fromFeed));

        // The refresh's streaming read sees an item added to the feed first.
        server.addFeedItem("1500000001", "bst-005", "Fresh Episode", null);
        List<Episode> refreshed = new EpisodeCollector().getEpisodesFromUrl(podcast.getFeedUrl(), podcast);
        assertEquals(List.of("bst-005", "bst-004", "bst-003", "bst-002", "bst-001"), guids(refreshed));
        assertEquals("Fresh Episode", refreshed.get(0).getTitle());
        assertEquals(base + "media/tone-a.wav?item=bst-005", refreshed.get(0).getAudioUrl());
    }

    @Test
    public void feedBehindBasicAuthUsesStoredLogin() throws Exception {
        Podcast podcast = collector.getPodcastByID("1500000006", null);
        assertFalse(new PodcastDetails(podcast).loadPodcastDetails());

        EncryptedRealmDB.Companion.saveAuthData(new AuthData(podcast.getFeedUrl(), "listener", "tone123"));
        PodcastDetails details = new PodcastDetails(podcast);
        assertTrue(details.loadPodcastDetails());
        assertEquals(List.of("sc-003", "sc-002", "sc-001"), guids(details.getEpisodes()));
        List<Episode> fromFeed = new ArrayList<>();
        assertEquals("1500000006", collector.getPodcastWithEpisodes(podcast.getFeedUrl(), fromFeed).getCollectionId());
        assertEquals(3, fromFeed.size());
    }

    @Test
    public void failingFeedsAreHandled() throws Exception {
        for (String id : List.of("1500000007", "1500000008")) { // malformed XML, 404
            Podcast podcast = collector.getPodcastByID(id, null);
            PodcastDetails details = new PodcastDetails(podcast);
            // The details screen then shows the episodes stored for the podcast.
            assertFalse(details.loadPodcastDetails());
            assertNull(details.getEpisodes());
            assertNull(collector.getPodcast(podcast.getFeedUrl()));
            assertEquals(List.of(), guids(new EpisodeCollector().getEpisodesFromUrl(podcast.getFeedUrl(), podcast)));
        }
    }

    private static List<String> names(List<Podcast> podcasts) {
        return podcasts.stream().map(Podcast::getCollectionName).collect(Collectors.toList());
    }

    private static List<String> guids(List<Episode> episodes) {
        return episodes.stream().map(Episode::getGuid).collect(Collectors.toList());
    }
}
