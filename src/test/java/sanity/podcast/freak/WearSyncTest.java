/*
 * Tests the phone's half of the watch sync against the local feed server and an empty database.
 * Each test subscribes podcasts through the real collectors with subscribe and may store progress
 * rows with progress. The first test builds the library snapshot through WearLibrarySync's private
 * buildSnapshot, encodes it with SyncCodec and checks the JSON. The second test sends
 * PlaybackProgress records through WearProgressSync.applyFromWatch and reads the result back from
 * UserDataManager. setUp gives each test a server and a fresh database, and tearDown finishes the
 * UserDataManager instance.
 */
package sanity.podcast.freak;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import androidx.test.core.app.ApplicationProvider;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import localserver.LocalServer;
import sanity.itunespodcastcollector.podcast.collector.EpisodeCollector;
import sanity.itunespodcastcollector.podcast.collector.StandardPodcastCollector;
import sanity.itunespodcastcollector.podcast.data.Episode;
import sanity.itunespodcastcollector.podcast.data.Podcast;
import sanity.itunespodcastcollector.podcast.data.UserEpisodeData;
import sanity.podcast.freak.wear.WearLibrarySync;
import sanity.podcast.freak.wear.WearProgressSync;
import sanity.podcast.freak.wear.shared.LibrarySnapshot;
import sanity.podcast.freak.wear.shared.PlaybackProgress;
import sanity.podcast.freak.wear.shared.SyncCodec;

/**
 * The phone's side of the watch sync: the library snapshot its sync worker sends, and the
 * progress the listener service applies. The Data Layer itself needs a watch and is not run.
 */
@RunWith(AppTestRunner.class)
public class WearSyncTest {
    /**
     * Application context used for every UserDataManager lookup and handed to both sync objects.
     */
    private final Application app = ApplicationProvider.getApplicationContext();
    /**
     * Kept so the assertions can build expected URLs from the server's baseUrl.
     */
    private LocalServer server;

    @Before
    public void setUp() throws Exception {
        server = AppHost.server();
        // Runs before any subscription, so the podcast and episode counts asserted below hold only
        // this test's data.
        AppHost.freshDatabase();
    }

    @After
    public void tearDown() {
        UserDataManager.getInstance(app).finishInstance();
    }

    @Test
    public void librarySnapshotOfTwoSubscriptionsInSharedJson() throws Exception {
        List<Episode> tech = subscribe("1500000001");
        List<Episode> laughs = subscribe("1500000002");
        // The progress row has an updatedAt of 0, yet its 30_000 ms position must still appear in
        // the snapshot.
        progress(laughs.get(0), 30_000, 0);
        // Putting this episode on the complete playlist is what its finished flag in the snapshot
        // must reflect.
        UserDataManager.getInstance(app).addEpisodeToPlaylist(tech.get(1), CommonConstants.COMPLETE_PLAYLIST);

        // What SyncWorker puts into the /podcastgo/library asset.
        Method build = WearLibrarySync.class.getDeclaredMethod("buildSnapshot", Context.class);
        // buildSnapshot is not public, so it is made accessible and invoked on the Kotlin object's
        // INSTANCE.
        build.setAccessible(true);
        LibrarySnapshot snapshot = (LibrarySnapshot) build.invoke(WearLibrarySync.INSTANCE, app);
        // Decoding the encoded bytes as UTF-8 and parsing them with org.json checks the exact form
        // sent to the watch, not the Kotlin objects.
        JSONObject json = new JSONObject(new String(SyncCodec.INSTANCE.encodeLibrary(snapshot), StandardCharsets.UTF_8));

        assertEquals(1, json.getInt("formatVersion"));
        JSONArray podcasts = json.getJSONArray("podcasts");
        assertEquals(2, podcasts.length());
        // The array's order is not asserted, so the entry is chosen by id: index 0 if the first
        // entry has the first podcast's id, otherwise 1.
        JSONObject techPodcast = podcasts.getJSONObject(podcasts.getJSONObject(0).getString("id").equals("1500000001") ? 0 : 1);
        assertEquals("Byte Sized Tech", techPodcast.getString("title"));
        assertEquals("Lena Ortiz", techPodcast.getString("author"));
        assertEquals(server.baseUrl() + "feed/byte-sized-tech.xml", techPodcast.getString("feedUrl"));
        // Only the prefix is fixed; the rest of the artwork path comes from the feed.
        assertTrue(techPodcast.getString("artworkUrl").startsWith(server.baseUrl() + "art/byte-sized-tech/"));

        // Keying episodes by id makes the lookups independent of array order; a repeated id would
        // shrink the map and fail the size check below.
        Map<String, JSONObject> episodes = new HashMap<>();
        JSONArray list = json.getJSONArray("episodes");
        for (int i = 0; i < list.length(); i++)
            episodes.put(list.getJSONObject(i).getString("id"), list.getJSONObject(i));
        // Every episode of both subscribed feeds must be in the snapshot, with none added or
        // dropped.
        assertEquals(tech.size() + laughs.size(), episodes.size());
        JSONObject wifi = episodes.get(tech.get(0).getId());
        assertEquals("1500000001", wifi.getString("podcastId"));
        assertEquals("How Wi-Fi Finds Your Phone", wifi.getString("title"));
        assertEquals(server.baseUrl() + "media/tone-a.wav", wifi.getString("audioUrl"));
        assertEquals(server.baseUrl() + "media/episode-1.jpg", wifi.getString("imageUrl"));
        // publishedAt is epoch milliseconds, the same value getOrGeneratePublishedDate gives the
        // phone.
        assertEquals(tech.get(0).getOrGeneratePublishedDate().getTime(), wifi.getLong("publishedAt"));
        assertFalse(wifi.getBoolean("finished"));
        // An episode without its own image shows the podcast's artwork.
        assertEquals(techPodcast.getString("artworkUrl"), episodes.get(tech.get(2).getId()).getString("imageUrl"));
        // True only because of the complete-playlist entry made at the start of the test.
        assertTrue(episodes.get(tech.get(1).getId()).getBoolean("finished"));
        JSONObject started = episodes.get(laughs.get(0).getId());
        assertEquals("1500000002", started.getString("podcastId"));
        assertEquals(30_000, started.getLong("positionMs"));
    }

    @Test
    public void progressFromWatchIsAppliedOnlyWhenNewerThanPhones() throws Exception {
        // The first episode of the feed is used for every step of the test.
        Episode episode = subscribe("1500000001").get(0);
        long phoneTime = System.currentTimeMillis();
        // The phone's own progress: 10_000 ms, stamped with phoneTime, which each watch update is
        // compared against.
        progress(episode, 10_000, phoneTime);

        // Stamped a minute before the phone's progress, so the phone's 10_000 must survive; the
        // next update, a second later than phoneTime, must replace it with 20_000.
        apply(episode, 5_000, false, phoneTime - 60_000);
        assertEquals(10_000, UserDataManager.getInstance(app).getUserEpisodeDataTime(episode));
        apply(episode, 20_000, false, phoneTime + 1_000);
        assertEquals(20_000, UserDataManager.getInstance(app).getUserEpisodeDataTime(episode));

        // Finished on the watch: complete on the phone, and no longer unfinished.
        apply(episode, 0, true, phoneTime + 2_000);
        // Fetched again after the apply calls instead of reusing an earlier reference.
        UserDataManager db = UserDataManager.getInstance(app);
        assertTrue(db.isEpisodeOnPlaylist(episode, CommonConstants.COMPLETE_PLAYLIST));
        // Finishing removes the episode's progress row entirely, not just its position.
        assertNull(db.getUserEpisodeData(episode));
        // Started again on the watch: off the complete list, at the watch's position.
        apply(episode, 3_000, false, System.currentTimeMillis() + 60_000);
        // The restart is stamped a minute past the current time, so it is newer than the finish at
        // phoneTime + 2_000 however long the test has run.
        db = UserDataManager.getInstance(app);
        assertFalse(db.isEpisodeOnPlaylist(episode, CommonConstants.COMPLETE_PLAYLIST));
        assertEquals(3_000, db.getUserEpisodeDataTime(episode));
    }

    private void apply(Episode episode, long positionMs, boolean finished, long updatedAt) {
        // Every call passes 60_000 as the third PlaybackProgress value; only position, finished
        // and updatedAt vary between calls.
        WearProgressSync.INSTANCE.applyFromWatch(app, new PlaybackProgress(episode.getId(), positionMs, 60_000, finished, updatedAt));
    }

    /** A podcast of the local server, subscribed with its feed's episodes, newest first. */
    private List<Episode> subscribe(String id) {
        UserDataManager db = UserDataManager.getInstance(app);
        // The podcast is looked up by id with a null second argument; its feed URL points at the
        // local server.
        Podcast podcast = new StandardPodcastCollector().getPodcastByID(id, null);
        List<Episode> episodes = new EpisodeCollector().getEpisodesFromUrl(podcast.getFeedUrl(), podcast);
        // Marked subscribed before it is stored, so addOrUpdatePodcast records it as a
        // subscription.
        podcast.setSubscribed(true);
        db.addOrUpdatePodcast(podcast);
        // The episodes are stored and also returned, so the tests index them in the collector's
        // order.
        db.addNewSubscribedEpisodes(episodes);
        return episodes;
    }

    /**
     * Stores a progress row for the episode with the given position and progressUpdatedAt, the
     * timestamp watch updates are compared against.
     */
    private void progress(Episode episode, int time, long updatedAt) {
        UserEpisodeData data = new UserEpisodeData();
        data.setEpisode(episode);
        data.setTime(time);
        data.setProgressUpdatedAt(updatedAt);
        UserDataManager.getInstance(app).setUserEpisodeData(data);
    }
}
