/*
 * Calls the app's own episode server through RetrofitHandler against LocalServer: voting, the
 * most-voted query, title search and the failure paths. setUp waits until Remote Config reports
 * posting to the server as on, since the vote tests need it. Each call answers on a listener, so
 * tests store the answer in an AtomicReference and wait for it to be set. feedEpisodes reads a
 * podcast's episodes from its feed on the server, daysAgo gives dates in the yyyy-MM-dd form the
 * calls take and return, and guids turns results into comparable lists.
 */
package sanity.podcast.freak;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static sanity.podcast.freak.AppHost.waitFor;

import android.app.Application;

import androidx.test.core.app.ApplicationProvider;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import localserver.LocalServer;
import sanity.itunespodcastcollector.podcast.collector.StandardPodcastCollector;
import sanity.itunespodcastcollector.podcast.data.Episode;
import sanity.itunespodcastcollector.podcast.data.PodcastDetails;
import sanity.podcast.freak.my.server.RetrofitHandler;

/**
 * The app's own episode server through RetrofitHandler, as the player (vote), the popular-episodes
 * list (most voted) and the search (episodes by title) call it, against the local stand-in.
 */
@RunWith(AppTestRunner.class)
public class OwnServerTest {

    private final Application app = ApplicationProvider.getApplicationContext();
    private LocalServer server;

    @Before
    public void setUp() throws Exception {
        server = AppHost.server();
        // Opens the library database before any handler is used.
        UserDataManager.getInstance(app);
        // MainApp sets the Remote Config defaults (posting on) asynchronously.
        waitFor(() -> FirebaseRemoteConfig.getInstance().getBoolean("post_episodes_to_db"));
    }

    @Test
    public void voteIsCountedAndMostVotedComesFirst() throws Exception {
        // The second episode of podcast 1500000003's feed, whose guid is mb-2002.
        Episode voted = feedEpisodes("1500000003").get(1);
        new RetrofitHandler(app).voteEpisodeDetailed(voted);
        // The vote is sent asynchronously, so the server's count is awaited.
        waitFor(() -> server.votes("mb-2002") == 1);

        // PodcastViewModel's popular row (no context): the most voted of the last three days,
        // then the newest.
        AtomicReference<List<Episode>> found = new AtomicReference<>();
        // Episodes from the last three days, language "en", at most four; an error sets null so
        // the wait keeps going.
        new RetrofitHandler(null).getMostVotedEpisodes(daysAgo(3), "", "en", 4, found::set, e -> found.set(null));
        waitFor(() -> found.get() != null);
        // The single vote puts mb-2002 first; the rest follow by date, newest first.
        assertEquals(List.of("mb-2002", "mb-2003", "bst-004", "lsl-103"), guids(found.get()));
        Episode first = found.get().get(0);
        assertEquals("Budget Day Explained", first.getTitle());
        assertEquals(voted.getAudioUrl(), first.getAudioUrl());
        assertEquals("Morning Brief", first.getPodcast().getCollectionName());
        // The server's date for the episode is two days before today.
        assertEquals(daysAgo(2), new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).format(first.getOrGeneratePublishedDate()));
    }

    @Test
    public void voteForAnUnknownEpisodePostsPodcastAndEpisode() throws Exception {
        // Adds an episode to the feed that the server's episode list does not yet hold.
        server.addFeedItem("1500000002", "lsl-104", "Night Bus Stories", null);
        Episode fresh = feedEpisodes("1500000002").get(0);
        // Before the vote the server has no posted episode with this guid.
        assertNull(server.postedEpisode("lsl-104"));

        new RetrofitHandler(app).voteEpisodeDetailed(fresh);
        // The vote of an unknown episode posts it; posting is awaited because it runs
        // asynchronously.
        waitFor(() -> server.postedEpisode("lsl-104") != null);
        Map<String, String> posted = server.postedEpisode("lsl-104");
        assertEquals("Night Bus Stories", posted.get("title"));
        assertEquals("1500000002", posted.get("podcastId"));
        assertEquals(fresh.getAudioUrl(), posted.get("url"));
        assertEquals(daysAgo(0), posted.get("addeddate"));
        // The feed item's duration arrives in minutes:seconds form.
        assertEquals("00:02", posted.get("duration"));
        // The podcast itself is posted too, to the addPodcast endpoint.
        assertTrue(server.requests().stream().anyMatch(r -> r.endsWith("/webservice/json/addPodcast")));
        // Posting the episode does not count the vote; its count stays 0.
        assertEquals(0, server.votes("lsl-104"));
    }

    @Test
    public void searchFindsEpisodesByTitleNewestFirst() throws Exception {
        // SearchTask: the term in any title, no tag or language.
        AtomicReference<List<Episode>> found = new AtomicReference<>();
        // Any title containing "the", no tag or language, up to 999 results, with no backup
        // listener.
        new RetrofitHandler(app).searchDetailedEpisodes("the", null, null, 999, null, found::set, null);
        waitFor(() -> found.get() != null);
        // Results come newest first by date.
        assertEquals(List.of("lsl-103", "mb-2001", "sc-001", "bst-001"), guids(found.get()));
        assertEquals("Late Shift Laughs", found.get().get(0).getPodcast().getCollectionName());
    }

    @Test
    public void failedSearchesReachTheBackupListener() throws Exception {
        AtomicReference<String> told = new AtomicReference<>();
        // An error answer: the backup listener gets an empty list.
        System.setProperty(LocalServer.SERVER_PROPERTY, server.baseUrl() + "moved/");
        new RetrofitHandler(app).getMostVotedEpisodes(daysAgo(1), "", "en", 3,
                e -> told.set("primary"), e -> told.set("backup " + e.size()));
        waitFor(() -> told.get() != null);
        // Only the backup listener is told, with an empty list.
        assertEquals("backup 0", told.get());

        // No server: the most-voted search tells only the backup listener, the title search
        // without one tells its listener.
        int port;
        // Binds a free loopback port and closes it at once, so nothing listens there and
        // connections fail.
        try (ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = closed.getLocalPort();
        }
        System.setProperty(LocalServer.SERVER_PROPERTY, "http://127.0.0.1:" + port + "/");
        told.set(null);
        new RetrofitHandler(app).getMostVotedEpisodes(daysAgo(1), "", "en", 3,
                e -> told.set("primary"), e -> told.set("backup " + e.size()));
        waitFor(() -> told.get() != null);
        assertEquals("backup 0", told.get());
        told.set(null);
        // Without a backup listener the title search tells its own listener, with an empty list.
        new RetrofitHandler(app).searchDetailedEpisodes("the", null, null, 999, null, e -> told.set("primary " + e.size()), null);
        waitFor(() -> told.get() != null);
        assertEquals("primary 0", told.get());
        // Restores the server properties for later tests.
        server.setSystemProperties();
    }

    /** The podcast's episodes as its details screen loads them from the feed. */
    private static List<Episode> feedEpisodes(String collectionId) throws Exception {
        PodcastDetails details = new PodcastDetails(new StandardPodcastCollector().getPodcastByID(collectionId, null));
        // Loading fails the test if the details cannot be read from the feed.
        assertTrue(details.loadPodcastDetails());
        return details.getEpisodes();
    }

    private static String daysAgo(int days) {
        Calendar c = Calendar.getInstance();
        // e.g. 2 gives the date two days before today, as the server dates compared above.
        c.add(Calendar.DATE, -days);
        return new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).format(c.getTime());
    }

    private static List<String> guids(List<Episode> episodes) {
        // Guids identify episodes across the server's answers and the feeds.
        return episodes.stream().map(Episode::getGuid).collect(Collectors.toList());
    }
}
