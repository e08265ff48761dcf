/*
 * Runs the library database through UserDataManager, starting each test from a reset database and
 * finishing the shared instance afterwards. Tests store podcasts, episodes, progress, playlists
 * and bookmarks and read them back through the list queries. Other tests read data back after a
 * simulated restart, after opening a file in an older schema, and for feed logins kept by
 * EncryptedRealmDB. The private helpers build unsaved Podcast and Episode objects with predictable
 * names and publish dates, record listening progress through the db field, and reduce episode
 * lists to their ids so orders can be compared.
 */
package sanity.podcast.freak;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import androidx.test.core.app.ApplicationProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import localserver.LocalServer;
import sanity.itunespodcastcollector.podcast.collector.StandardPodcastCollector;
import sanity.itunespodcastcollector.podcast.data.AuthData;
import sanity.itunespodcastcollector.podcast.data.Bookmark;
import sanity.itunespodcastcollector.podcast.data.EncryptedRealmDB;
import sanity.itunespodcastcollector.podcast.data.Episode;
import sanity.itunespodcastcollector.podcast.data.Podcast;
import sanity.itunespodcastcollector.podcast.data.UserEpisodeData;

/** The library database (Realm file userdata.realm) as the app uses it through UserDataManager. */
@RunWith(AppTestRunner.class)
public class LibraryDatabaseTest {
    private final Application app = ApplicationProvider.getApplicationContext();
    /**
     * Kept so tests can build feed URLs from the server's base URL.
     */
    private LocalServer server;
    /**
     * Set by each test and replaced by restart; progress reads it, so a test must assign it before
     * calling that helper.
     */
    private UserDataManager db;

    @Before
    public void setUp() throws Exception {
        server = AppHost.server();
        // Each test starts without the rows a previous test stored.
        AppHost.freshDatabase();
    }

    @After
    public void tearDown() {
        // Ends the shared instance, which restart also relies on to close the file.
        UserDataManager.getInstance(app).finishInstance();
    }

    @Test
    public void subscribedPodcastWithEpisodesIsReadBackAfterRestart() throws Exception {
        db = UserDataManager.getInstance(app);
        // The feed is gone (404), so the update the subscription starts adds nothing.
        Podcast podcast = podcast("1500000008", server.baseUrl() + "feed/dead-air.xml");
        // The "old" episode is two days old and "new" one day, so a newest-first read gives new,
        // then old.
        db.setOrUpdateEpisodeData(episode(podcast, "old", 2), true);
        db.setOrUpdateEpisodeData(episode(podcast, "new", 1), true);
        db.subscribePodcast(app, podcast);

        // The assertions below read what was written to the file, not the state of the instance
        // that wrote it.
        db = restart();
        assertTrue(db.isPodcastSubscribed(podcast));
        assertEquals("Pod 1500000008", db.getSubscribedPodcasts().get(0).getCollectionName());
        List<Episode> episodes = db.getNewSubscribedEpisodes();
        assertEquals(Arrays.asList("new", "old"), ids(episodes));
        assertEquals("1500000008", episodes.get(0).getPodcast().getCollectionId());
    }

    @Test
    public void listQueries() throws Exception {
        db = UserDataManager.getInstance(app);
        // The feed URL is a bare name; nothing here loads the feed.
        Podcast podcast = podcast("1", "feed1");
        podcast.setSubscribed(true);
        db.addOrUpdatePodcast(podcast);
        Episode e1 = episode(podcast, "e1", 1), e2 = episode(podcast, "e2", 2), e3 = episode(podcast, "e3", 3);
        for (Episode episode : Arrays.asList(e1, e2, e3))
            episode.setNew(true); // as the subscription update does before storing them
        db.addNewSubscribedEpisodes(Arrays.asList(e1, e2, e3));

        // A finished episode is left out of the unfinished new ones; the first add makes the playlist.
        db.addEpisodeToPlaylist(e2, CommonConstants.COMPLETE_PLAYLIST);
        // With a limit of 10 and true, the finished e2 is left out; e1 (one day old) comes before
        // e3 (three days old).
        assertEquals(Arrays.asList("e1", "e3"), ids(db.getNewSubscribedEpisodes(10, true)));
        // With a limit of 2 and false, the finished e2 stays and the limit drops e3, the oldest.
        assertEquals(Arrays.asList("e1", "e2"), ids(db.getNewSubscribedEpisodes(2, false)));

        e3.setDownloadState(2);
        db.setOrUpdateEpisodeData(e3, false);
        // Only e3 has download state 2, so it is the single downloaded episode.
        assertEquals(Arrays.asList("e3"), ids(db.getDownloadedEpisodesData()));

        progress(e1, 100);
        // Gives e3's progress a later store time than e1's, so the unfinished list can put e3
        // first although e1 was published more recently.
        Thread.sleep(5);
        progress(e3, 200);
        assertEquals(Arrays.asList("e3", "e1"), ids(db.getUnfinishedEpisodesData()));
        // The time given to progress is read back unchanged.
        assertEquals(200, db.getUserEpisodeDataTime(e3));

        db.addEpisodeToPlaylist(e3, CommonConstants.MY_PLAYLIST);
        db.addEpisodeToPlaylist(e1, CommonConstants.MY_PLAYLIST);
        // The repeated add leaves two entries in first-insertion order, as the next assertion
        // checks.
        db.addEpisodeToPlaylist(e3, CommonConstants.MY_PLAYLIST);
        assertEquals(Arrays.asList("e3", "e1"), ids(db.getPlaylist(CommonConstants.MY_PLAYLIST).getEpisodes()));
        db.removeEpisodeFromPlaylist(e3, CommonConstants.MY_PLAYLIST);
        assertEquals(Arrays.asList("e1"), ids(db.getPlaylist(CommonConstants.MY_PLAYLIST).getEpisodes()));

        db.addBookmark(new Bookmark(e1, "later", 90));
        db.addBookmark(new Bookmark(e1, "sooner", 30));
        db.addBookmark(new Bookmark(e2, "other", 10));
        List<String> names = new ArrayList<>();
        for (Bookmark bookmark : db.getBookmarks(e1))
            names.add(bookmark.getName());
        // Only e1's bookmarks come back, ordered by position: 30 before 90, though "later" was
        // added first.
        assertEquals(Arrays.asList("sooner", "later"), names);
    }

    @Test
    public void unsubscribeKeepsPodcastOnlyWhileEpisodesAreStored() throws Exception {
        db = UserDataManager.getInstance(app);
        Podcast withEpisode = podcast("1", "feed1"), without = podcast("2", "feed2");
        withEpisode.setSubscribed(true);
        without.setSubscribed(true);
        db.addOrUpdatePodcast(withEpisode);
        db.addOrUpdatePodcast(without);
        // Only the first podcast gets a stored episode; the second has none.
        db.addNewSubscribedEpisode(episode(withEpisode, "e1", 1));

        db.unsubscribePodcast(withEpisode);
        db.unsubscribePodcast(without);
        assertTrue(db.getSubscribedPodcasts().isEmpty());
        assertTrue(db.getNewSubscribedEpisodes().isEmpty());
        // Podcast 1 stays, now unsubscribed, because episode e1 still refers to it.
        assertFalse(db.getPodcast("1").isSubscribed());
        // Podcast 2 had no episodes, so unsubscribing removes it entirely.
        assertNull(db.getPodcast("2"));
    }

    @Test
    public void olderSchemaFileIsMigratedOnOpen() throws Exception {
        // Written as a schema version 14 file whose episode points to its podcast by table name
        // and row 0.
        String podcast = "sanity.itunespodcastcollector.podcast.data.Podcast";
        String data = "sanity.itunespodcastcollector.podcast.data.";
        File file = new File(app.getFilesDir(), "userdata.realm");
        Files.write(file.toPath(), ("{'schemaVersion':14,'tables':{"
                + "'" + podcast + "':{'rows':[{'collectionId':'10','feedUrl':'http://feed/10','collectionName':'Pod','isSubscribed':true}]},"
                + "'" + data + "Episode':{'rows':[{'id':'10-g1','title':'T1','publishedDate':1740996000000,'downloadState':2,"
                + "'externalStorgeDirecotry':'/sdcard','filename':'t1.mp3','podcast':{'@table':'" + podcast + "','@row':0}}]},"
                + "'" + data + "DownloadInfo':{'rows':[]},'" + data + "UserEpisodeData':{'rows':[]}}}")
                .replace('\'', '"').getBytes(StandardCharsets.UTF_8));

        // Opening the instance reads the older file, and the checks below see it after the
        // upgrade.
        db = UserDataManager.getInstance(app);
        Episode episode = db.getEpisodeDataByID("10-g1");
        // The old directory, the folder "PodcastGo" and the file name make the path: /sdcard +
        // PodcastGo + t1.mp3.
        assertEquals(new File("/sdcard/PodcastGo/t1.mp3").getAbsolutePath(), episode.getFilePath());
        assertEquals(new Date(1740996000000L), episode.getOrGeneratePublishedDate());
        // The row-0 reference in the file resolves to the stored podcast "Pod".
        assertEquals("Pod", episode.getPodcast().getCollectionName());
        assertEquals("10", db.getSubscribedPodcasts().get(0).getCollectionId());
        // After opening, the file on disk starts with schema version 27.
        assertTrue(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).startsWith("{\"schemaVersion\":27"));
    }

    @Test
    public void storedFeedLoginOpensProtectedFeed() throws Exception {
        // Only opened; the test then works through EncryptedRealmDB and the collector.
        UserDataManager.getInstance(app);
        String feed = server.baseUrl() + "feed/synth-club.xml";
        EncryptedRealmDB.Companion.saveAuthData(new AuthData(feed, "listener", "tone123"));

        assertEquals("tone123", EncryptedRealmDB.Companion.getAuthData(feed).getPass());
        // Logins are kept per feed URL, so another URL of the same server has none.
        assertNull(EncryptedRealmDB.Companion.getAuthData(server.baseUrl() + "feed/other.xml"));
        List<Episode> episodes = new ArrayList<>();
        // The collector finds the stored login for the protected feed and loads its episodes into
        // the list.
        assertNotNull(new StandardPodcastCollector().getPodcastWithEpisodes(feed, episodes));
        assertFalse(episodes.isEmpty());
    }

    /** Closes every instance and opens the file again, as the next start of the app does. */
    private UserDataManager restart() throws Exception {
        // Finishes this test's instance before waiting for any others.
        db.finishInstance();
        // The subscription's update thread closes its own instance when it ends.
        for (int i = 0; i < 200 && UserDataManager.getRealmInstanceCount() > 0; i++)
            Thread.sleep(50);
        // The path is read before the reset so the same file can be touched afterwards.
        File file = new File(UserDataManager.getLibraryConfig(app).getPath());
        AppHost.freshDatabase();
        // A file changed since it was last read is read again, not served from memory.
        assertTrue(file.setLastModified(file.lastModified() - 10_000));
        return UserDataManager.getInstance(app);
    }

    private static Podcast podcast(String id, String feedUrl) {
        Podcast podcast = new Podcast();
        podcast.setCollectionId(id);
        podcast.setCollectionName("Pod " + id);
        podcast.setFeedUrl(feedUrl);
        return podcast;
    }

    private static Episode episode(Podcast podcast, String id, int daysAgo) {
        Episode episode = new Episode();
        episode.setId(id);
        episode.setTitle("Title " + id);
        episode.setAudioUrl("media/" + id + ".mp3");
        episode.setPodcast(podcast);
        // The long multiplier keeps the product from overflowing int; e.g. 30 days is
        // 2,592,000,000 ms, above the int maximum.
        episode.setPublishedDate(new Date(System.currentTimeMillis() - daysAgo * 86_400_000L));
        return episode;
    }

    private void progress(Episode episode, int time) {
        UserEpisodeData data = new UserEpisodeData();
        data.setEpisode(episode);
        data.setTime(time);
        // Stores through the db field, so the progress goes to the instance the test currently
        // holds.
        db.setUserEpisodeData(data);
    }

    /**
     * Ids let lists compare by order without depending on Episode equality.
     */
    private static List<String> ids(List<Episode> episodes) {
        List<String> ids = new ArrayList<>();
        for (Episode episode : episodes)
            ids.add(episode.getId());
        return ids;
    }
}
