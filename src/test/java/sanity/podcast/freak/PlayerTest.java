/*
 * Drives the app's playback end to end under Robolectric. Episodes reach PlayerActivity through
 * intents and are played by the shared URLPlayerService. Results are checked through the service's
 * state and position, the local server's vote count, the completed playlist and the WorkManager
 * queue. The ClockedAudioTrack shadow makes audio advance by the clock, so seeks and the end of an
 * episode come at realistic times. Every wait goes through idle, which first hands the service any
 * intents the app started and then runs the main looper, so startService intents take effect only
 * there.
 */
package sanity.podcast.freak;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.SearchManager;
import android.content.Intent;
import android.media.AudioTrack;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import androidx.test.core.app.ApplicationProvider;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import localserver.LocalServer;
import sanity.itunespodcastcollector.podcast.collector.EpisodeCollector;
import sanity.itunespodcastcollector.podcast.collector.StandardPodcastCollector;
import sanity.itunespodcastcollector.podcast.data.Episode;
import sanity.itunespodcastcollector.podcast.data.EpisodePlaylist;
import sanity.itunespodcastcollector.podcast.data.Podcast;
import sanity.podcast.freak.activities.MenuActivity;
import sanity.podcast.freak.activities.PlayerActivity;
import sanity.podcast.freak.services.player.URLPlayerService;
import zenvera.ExoMediaPlayer;

/**
 * The player: PlayerActivity hands episodes to URLPlayerService, whose Media3 player runs on the
 * main looper, streaming from the local server or playing a downloaded file; the mini player follows.
 */
@RunWith(AppTestRunner.class)
@Config(shadows = PlayerTest.ClockedAudioTrack.class)
public class PlayerTest {

    /**
     * Robolectric's AudioTrack takes all that is written as played at once, so Media3's position
     * would leap ahead by what it has buffered; here it plays at its sample rate by the clock.
     */
    @Implements(AudioTrack.class)
    public static class ClockedAudioTrack extends ShadowAudioTrack {
        /**
         * The AudioTrack this shadow stands for; it supplies the sample rate and receives
         * AudioTrack's own pause.
         */
        @RealObject
        private AudioTrack track;
        /**
         * Frames already played before the current run; set on pause and reset to 0 on flush.
         */
        private long playedFrames;
        /**
         * Uptime in ms at which the track last started playing, or -1 while it is not playing.
         */
        private long playingSince = -1;

        /**
         * Starts the clock; the head position then grows from playedFrames by the elapsed time.
         */
        @Implementation
        @Override
        protected void play() {
            super.play();
            playingSince = SystemClock.uptimeMillis();
        }

        @Implementation
        protected void pause() {
            // Snapshots the head before playingSince is cleared, because getPlaybackHeadPosition
            // reads playingSince; in the other order the elapsed run would be lost. A later play
            // adds new elapsed frames on top of this count.
            playedFrames = getPlaybackHeadPosition();
            playingSince = -1;
            // Runs AudioTrack's own pause rather than the parent shadow's implementation.
            Shadow.directlyOn(track, AudioTrack.class, "pause");
        }

        @Implementation
        @Override
        protected void flush() {
            super.flush();
            playedFrames = 0;
            // A flush while playing restarts the clock at 0 frames; a flush while paused leaves
            // the track stopped.
            playingSince = playingSince < 0 ? -1 : SystemClock.uptimeMillis();
        }

        @Implementation
        @Override
        protected int getPlaybackHeadPosition() {
            // Frames the clock allows since play: elapsed ms × sample rate / 1000, for example 250
            // ms at 8000 Hz gives 2000 frames.
            long playing = playingSince < 0 ? 0 : (SystemClock.uptimeMillis() - playingSince) * track.getSampleRate() / 1000;
            // Capped by the parent shadow's count, so the head never passes what has actually been
            // written, and never passes what the clock allows.
            return (int) Math.min(super.getPlaybackHeadPosition(), playedFrames + playing);
        }
    }

    /**
     * Fields are reassigned before each test by setUp.
     */
    private Application app;
    private LocalServer server;
    private URLPlayerService service;
    private UserDataManager db;
    private Episode episode;  // Byte Sized Tech's "What a Compiler Does", 2 s of server audio

    @Before
    public void setUp() throws Exception {
        AppHost.freshDatabase();
        app = ApplicationProvider.getApplicationContext();
        server = AppHost.server();
        service = AppHost.playerService();
        db = UserDataManager.getInstance(app);
        // Looks up the podcast with this ID, then takes the third item of its feed as the episode
        // under test.
        Podcast podcast = new StandardPodcastCollector().getPodcastByID("1500000001", null);
        episode = new EpisodeCollector().getEpisodesFromUrl(podcast.getFeedUrl(), podcast).get(2);
    }

    @After
    public void tearDown() {
        // Stops the shared service so playback and timers do not carry into the next test.
        service.onDestroy();
    }

    @Test
    public void episodeChosenInTheAppIsVotedForPlaysToTheEndAndShowsInTheMiniPlayer() {
        // The menu screen is set up first so that PlayerActivity is launched from it, as a tap in
        // the app does.
        ActivityController<MenuActivity> menu = Robolectric.buildActivity(MenuActivity.class).setup();
        idle();
        PlayerActivity.launch(menu.get(), playerIntent(), menu.get().findViewById(R.id.toolbar));
        // The menu goes to the background; it is brought back later to check the mini player.
        menu.pause().stop();
        ActivityController<PlayerActivity> player = Robolectric.buildActivity(PlayerActivity.class,
                shadowOf(app).getNextStartedActivity()).setup();
        waitFor(() -> service.isPlaying());
        assertEquals(episode.getTitle(), ((TextView) player.get().findViewById(R.id.episodeTitle)).getText().toString());
        // Playing the episode sends one vote for its guid to the local server.
        waitFor(() -> server.votes(episode.getGuid()) == 1);
        // The 2 s of server audio play through, and the episode is then stored in the complete
        // playlist.
        waitFor(() -> completed().contains(episode));

        player.pause().stop().destroy();
        // The menu's return to the foreground must bring up the mini player for the last episode.
        menu.restart().start().resume();
        idle();
        View mini = menu.get().findViewById(R.id.fragment_playback_controls);
        assertEquals(View.VISIBLE, mini.getVisibility());
        assertTrue(ScreenText.texts(mini).contains(episode.getTitle()));
    }

    @Test
    public void controlsMoveTheDownloadedEpisodeAndItsEndSchedulesTheDeletion() throws Exception {
        PreferenceDataManager.setAutoDeleteCompletedEpisodes(app, true);
        // Earlier tests of this JVM played the same file with auto-delete on (its default), and
        // their deletions would be first in the chain.
        WorkManager.getInstance(app).cancelAllWork().getResult().get();
        // After cancelling, pruning removes finished and cancelled work, so the unique work looked
        // up at the end holds only this test's deletion.
        WorkManager.getInstance(app).pruneWork().getResult().get();
        PlayerActivity player = playDownloaded(playerIntent());
        // The play button toggles the state; right after playDownloaded it pauses.
        player.findViewById(R.id.playButton).performClick();
        idle();
        assertFalse(service.isPlaying());
        long paused = position();
        player.findViewById(R.id.plusButton).performClick();
        idle();
        // The plus button skips 15,000 ms forward from the paused position; the minus button skips
        // the same amount back.
        assertEquals(paused + 15_000, position());
        player.findViewById(R.id.minusButton).performClick();
        idle();
        assertEquals(paused, position());

        // The sleep timer's intent (as the timer menu sends it, here with 0.2 s) pauses playback.
        player.findViewById(R.id.playButton).performClick();
        waitFor(() -> service.isPlaying());
        app.startService(new Intent(app, URLPlayerService.class).setAction("podcastgo.TIMER_ACTION")
                .putExtra("podcastgo.TIMER_EXTRA", 200));
        // The 200 ms timer expires during the looper runs of waitFor and pauses the service.
        waitFor(() -> !service.isPlaying());

        // Seeks to 88 s of the 90 s file, so the rest plays through within about 2 s of clock
        // time.
        URLPlayerService.startActionSetTime(app, 88);
        player.findViewById(R.id.playButton).performClick();
        waitFor(() -> completed().contains(episode));
        List<WorkInfo> work = WorkManager.getInstance(app).getWorkInfosForUniqueWork("worker_delete" + episode.getTitle()).get();
        // The deletion is queued, not run, when the episode completes.
        assertEquals(WorkInfo.State.ENQUEUED, work.get(0).getState());
    }

    @Test
    public void bookmarkAtThePositionIsListedRenamedAndDeleted() throws IOException {
        PlayerActivity player = playDownloaded(playerIntent());
        player.findViewById(R.id.playButton).performClick();
        idle();
        // Seeks to 65 s; the bookmark created next takes this position.
        URLPlayerService.startActionSetTime(app, 65);
        idle();
        player.findViewById(R.id.bookmarks).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.bookmarkName)).setText("Intro");
        dialog.findViewById(R.id.addBookmark).performClick();
        player.findViewById(R.id.bookmarks).performClick();
        idle();
        RecyclerView list = ShadowDialog.getLatestDialog().findViewById(R.id.bookmarkRecyclerView);
        // The new bookmark shows its time as minutes and seconds, 65 s giving 01:05, followed by
        // its name.
        assertEquals(List.of("01:05", "Intro"), ScreenText.texts(list));

        menuItem(list, 1);  // edit
        AlertDialog rename = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) ((android.view.ViewGroup) rename.findViewById(R.id.custom)).getChildAt(0)).setText("Opening");
        rename.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("Opening", db.getBookmarks(episode).get(0).getName());
        // The list redraws asynchronously, so the test waits for the new name to appear.
        waitFor(() -> ScreenText.texts(list).contains("Opening"));
        menuItem(list, 2);  // delete
        idle();
        // Deleting removes the bookmark from both the database and the list adapter.
        assertTrue(db.getBookmarks(episode).isEmpty());
        assertEquals(0, list.getAdapter().getItemCount());
    }

    @Test
    public void bookmarkFromTheBookmarkListStartsItsEpisodeAtItsTime() throws IOException {
        // BookmarkItemClickListener's intent: the episode with the bookmark's time in seconds.
        playDownloaded(playerIntent().putExtra("podcastgo.TIME_NUM_EXTRA", 30));
        // The extra is in seconds and the position in ms, so 30 s is at least 30,000 ms.
        assertTrue(position() >= 30_000);
    }

    @Test
    public void unreachableAudioUrlEndsInTheErrorPath() throws IOException {
        // Port 0 lets the system pick a free port, which is closed when the block ends, so the URL
        // points at a port nothing listens on.
        try (ServerSocket closed = new ServerSocket(0)) {
            episode.setAudioUrl("http://127.0.0.1:" + closed.getLocalPort() + "/episode.wav");
        }
        ActivityController<PlayerActivity> player = Robolectric.buildActivity(PlayerActivity.class, playerIntent()).setup();
        // The player retries every 3 s, 100 times, before it reports the error.
        for (int i = 0; i < 400 && !player.get().isFinishing(); i++)
            idle(1000);
        // Up to 400 s of looper time is allowed, more than the 300 s of retries.
        assertTrue(player.get().isFinishing());
        // On the error the service stops itself, the screen finishes and one toast is shown.
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertEquals(1, ShadowToast.shownToastCount());
    }

    @Test
    public void voiceSearchForAnEpisodeTitlePlaysThatEpisode() {
        // Stores the podcast locally so the search can find its episodes.
        AppHost.store("1500000001", true);
        Robolectric.buildActivity(PlayerActivity.class, new Intent(MediaStore.INTENT_ACTION_MEDIA_PLAY_FROM_SEARCH)
                .putExtra(SearchManager.QUERY, episode.getTitle())).setup();
        waitFor(() -> service.isPlaying());
        // Voice search is matched against the stored episode titles.
        assertEquals(episode.getTitle(), service.getCurrentEpisode().getTitle());
    }

    @Test
    public void voiceSearchForADownloadedEpisodePlaysItsFile() throws IOException {
        AppHost.store("1500000001", true);
        File file = markDownloaded();
        Robolectric.buildActivity(PlayerActivity.class, new Intent(MediaStore.INTENT_ACTION_MEDIA_PLAY_FROM_SEARCH)
                .putExtra(SearchManager.QUERY, episode.getTitle())).setup();
        waitFor(() -> service.isPlaying());
        // The player's media item must be the local file, not the server URL.
        assertEquals(file.getPath(), ((ExoMediaPlayer) service.getPlayer()).getExoPlayer().getCurrentMediaItem().localConfiguration.uri.getPath());
    }

    @Test
    public void nextEpisodeKeepsPlayingWhenThePlayerScreenResumes() throws Exception {
        // EpisodeListFragment's intent for the second row: the list at position 0 and the row's index.
        List<Episode> episodes = new EpisodeCollector().getEpisodesFromUrl(episode.getPodcast().getFeedUrl(), episode.getPodcast());
        ActivityController<PlayerActivity> player = Robolectric.buildActivity(PlayerActivity.class,
                new Intent(app, PlayerActivity.class).setAction("podcastgo.SECTION_CHOSEN_ACTION")
                        .putExtra("podcastgo.EPISODES_EXTRA", new EpisodePlaylist(episodes))
                        .putExtra("podcastgo.EPISODE_NUM_EXTRA", 1)).setup();
        waitFor(() -> service.isPlaying());
        app.startService(new Intent(app, URLPlayerService.class).setAction("podcastgo.NEXT_ACTION"));
        // NEXT moves from the list's second episode to its third.
        waitFor(() -> episodes.get(2).getTitle().equals(service.getCurrentEpisode().getTitle()));
        // Resuming the screen must not restart the episode from the launching intent.
        player.pause().resume();
        idle(1000);
        idle(1000);
        assertEquals(episodes.get(2).getTitle(), service.getCurrentEpisode().getTitle());
    }

    private Intent playerIntent() {
        // A one-episode playlist, started at its first episode.
        return new Intent(app, PlayerActivity.class).setAction("podcastgo.SECTION_CHOSEN_ACTION")
                .putExtra("podcastgo.EPISODES_EXTRA", new EpisodePlaylist(List.of(episode), CommonConstants.SELECTED_PLAYLIST, 0))
                .putExtra("podcastgo.EPISODE_NUM_EXTRA", 0);
    }

    /** Plays the episode as downloaded in the player's screen. */
    private PlayerActivity playDownloaded(Intent intent) throws IOException {
        // Must run before the activity is built, so the service finds the file and plays it
        // instead of streaming.
        markDownloaded();
        PlayerActivity player = Robolectric.buildActivity(PlayerActivity.class, intent).setup().get();
        waitFor(() -> service.isPlaying());
        return player;
    }

    /** Stores the episode as downloaded, a 90 s WAV file (8 kHz, 8 bit, mono). */
    private File markDownloaded() throws IOException {
        File file = new File(app.getFilesDir(), "episode.wav");
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(file))) {
            // The words form the WAV header. reverseBytes is needed because DataOutputStream
            // writes big-endian, while WAV header fields are little-endian.
            for (int word : new int[]{0x46464952, 36 + 720_000, 0x45564157, 0x20746d66, 16, 0x10001, 8000, 8000,
                    0x80001, 0x61746164, 720_000})
                out.writeInt(Integer.reverseBytes(word));
            // 720,000 zero bytes of audio at the stated 8 kHz, 8-bit mono are 720,000 / 8,000 = 90
            // s.
            out.write(new byte[720_000]);
        }
        episode.setFilePath(file);
        // Marks the episode as downloaded and stores its path, so the service plays the file
        // rather than the URL.
        episode.setDownloadState(2);
        db.setOrUpdateEpisodeData(episode, false);
        return file;
    }

    private long position() {
        // Position in ms from the service's current player.
        return service.getPlayer().getCurrentPosition();
    }

    private List<Episode> completed() {
        return db.getPlaylist(CommonConstants.COMPLETE_PLAYLIST).getEpisodes();
    }

    /** Picks an item of the first bookmark's "more" menu. */
    private void menuItem(RecyclerView list, int id) {
        // Opens the "more" menu of the list's first row; the row must already be laid out, or
        // findViewHolderForAdapterPosition returns null.
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.more).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        // Calls the listener directly with the item of the given id, since the popup is not shown.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(id));
    }

    private void idle() {
        idle(100);
    }

    /** Runs the main looper on, first handing URLPlayerService the intents the app sent it. */
    private void idle(long ms) {
        // Robolectric records startService calls instead of delivering them, so each recorded
        // intent is passed to the service by hand with startId 1.
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; )
            service.onStartCommand(started, 0, 1);
        // Advances the main looper's clock by ms and runs everything that falls due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        try {
            // A short real-time pause lets background threads, such as the local server's and the
            // player's loaders, make progress between looper runs.
            Thread.sleep(20);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    private void waitFor(BooleanSupplier done) {
        // Gives up after 300 rounds of 100 ms, 30 s of looper time, then asserts the condition
        // once more to fail with "timed out".
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++)
            idle();
        assertTrue("timed out", done.getAsBoolean());
    }
}
