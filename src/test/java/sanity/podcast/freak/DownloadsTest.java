/*
 * Exercises episode downloads through the two managers the app picks between by the Remote Config
 * key download_manager_type: tests that call managerType("DownloadManagerFetch") go through Fetch,
 * the others expect requests at Robolectric's DownloadManager shadow. Each test starts from a
 * fresh database with a download provider package installed, seeds a subscribed podcast from the
 * local server via subscribedEpisodes, then reads the stored episode back through stored and
 * state. The tests read state 1 while a download is pending, 2 once the file is stored and 0 when
 * there is none. finish plays the system's part at the end of a DownloadManager download.
 */
package sanity.podcast.freak;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static sanity.podcast.freak.AppHost.idle;
import static sanity.podcast.freak.AppHost.waitFor;

import android.app.AlertDialog;
import android.app.Application;
import android.app.DownloadManager;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.test.core.app.ApplicationProvider;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import localserver.LocalServer;
import sanity.itunespodcastcollector.podcast.collector.EpisodeCollector;
import sanity.itunespodcastcollector.podcast.collector.StandardPodcastCollector;
import sanity.itunespodcastcollector.podcast.data.DownloadInfo;
import sanity.itunespodcastcollector.podcast.data.Episode;
import sanity.itunespodcastcollector.podcast.data.Podcast;
import sanity.podcast.freak.activities.MenuActivity;
import sanity.podcast.freak.fragments.TabFragment;
import sanity.podcast.freak.fragments.episode.DownloadedEpisodesListFragment;
import sanity.podcast.freak.fragments.episode.NewSubscribedEpisodesListFragment;
import sanity.podcast.freak.services.DownloadEpisodeService;
import sanity.podcast.freak.workers.VerifyDownloadStatesWorker;

/** Episode downloads through Fetch and through Android's DownloadManager, and their deletion. */
@RunWith(AppTestRunner.class)
public class DownloadsTest {
    /**
     * Application context used for every system service and for the UserDataManager singleton.
     */
    private final Application app = ApplicationProvider.getApplicationContext();
    private LocalServer server;

    @Before
    public void setUp() throws Exception {
        server = AppHost.server();
        AppHost.freshDatabase();
        // The device's download provider, whose enabled state the app checks before downloading.
        PackageInfo provider = new PackageInfo();
        provider.packageName = "com.android.providers.downloads";
        provider.applicationInfo = new ApplicationInfo();
        provider.applicationInfo.packageName = provider.packageName;
        shadowOf(app.getPackageManager()).installPackage(provider);
    }

    @After
    public void tearDown() {
        // Ends the UserDataManager instance the test obtained through getInstance.
        UserDataManager.getInstance(app).finishInstance();
    }

    @Test
    public void fetchDownloadFromListShowsUnderDownloadedAndDeleteRemovesIt() throws Exception {
        // Set before any download is started, so the service already sees Fetch as the chosen
        // manager.
        managerType("DownloadManagerFetch");
        Episode episode = subscribedEpisodes().get(0);
        AppHost.playerService();
        // Opened on its discover page, then the subscriptions page, as from the bottom navigation.
        Intent open = new Intent(app, MenuActivity.class).setAction(MenuActivity.COLLECT_NEW_ACTION);
        MenuActivity menu = Robolectric.buildActivity(MenuActivity.class, open).setup().get();
        menu.navigationView.setSelectedItemId(R.id.subCard);
        // Lets the bottom navigation's fragment change commit before the container is looked up.
        idle();
        TabFragment tabs = (TabFragment) menu.getSupportFragmentManager().findFragmentById(R.id.fragment_container);

        row(page(tabs, NewSubscribedEpisodesListFragment.class), episode.getTitle()).findViewById(R.id.download).performClick();
        // Fetch works on its own threads, so the test polls until the stored state becomes
        // downloaded.
        waitFor(() -> state(episode) == 2);
        File file = new File(stored(episode).getFilePath());
        assertEquals(12044, file.length());
        // The download info is gone once the download completes, so null shows nothing is still
        // pending.
        assertNull(UserDataManager.getInstance(app).getDownloadInfo(episode));

        // Moves the pager to the downloaded page; page() then waits until that fragment is
        // attached.
        tabs.viewPager.setCurrentItem(3);
        idle();
        DownloadedEpisodesListFragment downloaded = page(tabs, DownloadedEpisodesListFragment.class);
        // On an already downloaded row the same button asks to delete, confirmed through the
        // dialog's positive button.
        row(downloaded, episode.getTitle()).findViewById(R.id.download).performClick();
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(file.exists());
        assertEquals(0, state(episode));
        // The file and state change by the time idle returns, but the list refreshes later, so
        // only this check polls.
        waitFor(() -> !ScreenText.texts(downloaded.getView()).contains(episode.getTitle()));
    }

    @Test
    public void cancelledOrFailedFetchDownloadLeavesNoFile() throws Exception {
        managerType("DownloadManagerFetch");
        List<Episode> episodes = subscribedEpisodes();
        Episode episode = episodes.get(0);
        // Mobile data is not allowed (the default), so Fetch waits for Wi-Fi.
        DownloadEpisodeService.startActionDownloadEpisode(app, episode);
        idle();
        // Queued while waiting for Wi-Fi, the episode already counts as downloading and has a
        // download info.
        assertEquals(1, state(episode));
        assertNotNull(UserDataManager.getInstance(app).getDownloadInfo(episode));

        DownloadEpisodeService.startActionCancelDownloadEpisode(app, episode);
        // Wi-Fi comes up only after the cancel, so a queued download that was not removed would
        // start and leave the file checked below.
        wifi();
        Thread.sleep(3500); // Fetch looks for Wi-Fi every 3 s
        idle();
        assertFalse(new File(FileOperations.getEpisodeFilePath(app, episode, false)).exists());
        assertEquals(0, state(episode));
        assertNull(UserDataManager.getInstance(app).getDownloadInfo(episode));

        // The server has no such file: the download fails and the episode is not downloading.
        Episode missing = episodes.get(1);
        missing.setAudioUrl(server.baseUrl() + "media/missing.wav");
        // The third argument allows mobile data, so this download starts at once instead of
        // waiting for Wi-Fi.
        DownloadEpisodeService.startActionDownloadEpisode(app, missing, true);
        waitFor(() -> UserDataManager.getInstance(app).getDownloadInfo(missing) == null);
        assertEquals(0, state(missing));
        // The failure is reported in a toast naming the episode.
        assertTrue(ShadowToast.getTextOfLatestToast().contains(missing.getTitle()));
    }

    @Test
    public void downloadManagerRequestRulesAndCompletionBroadcast() throws Exception {
        List<Episode> episodes = subscribedEpisodes();
        Episode episode = episodes.get(0);
        ShadowDownloadManager shadow = shadowOf(app.getSystemService(DownloadManager.class));

        // Mobile data not allowed, or safe downloading on: Wi-Fi only; otherwise any network.
        DownloadEpisodeService.startActionDownloadEpisode(app, episode, false);
        DownloadEpisodeService.startActionDownloadEpisode(app, episodes.get(1), true);
        // Set between the second and third request, so only the third is limited to Wi-Fi despite
        // allowing mobile data.
        PreferenceDataManager.setSafeDownloading(app, true);
        DownloadEpisodeService.startActionDownloadEpisode(app, episodes.get(2), true);
        DownloadManager.Request request = request(shadow, episode);
        assertEquals(DownloadManager.Request.NETWORK_WIFI, shadowOf(request).getAllowedNetworkTypes());
        assertEquals(~0, shadowOf(request(shadow, episodes.get(1))).getAllowedNetworkTypes());
        assertEquals(DownloadManager.Request.NETWORK_WIFI, shadowOf(request(shadow, episodes.get(2))).getAllowedNetworkTypes());
        // Expected destination under the app's external files folder, in a folder named by the
        // collection id.
        File destination = new File(app.getExternalFilesDir(null), "1500000001/15000bst004.wav");
        assertEquals(Uri.fromFile(destination), shadowOf(request).getDestination());
        assertEquals(server.baseUrl() + "media/tone-a.wav", shadowOf(request).getUri().toString());
        assertEquals(episode.getTitle(), shadowOf(request).getTitle().toString());
        assertEquals(1, state(episode));

        // Clicking the system's download notification opens the app.
        long id = UserDataManager.getInstance(app).getDownloadInfo(episode).getDownloadReference();
        // A click on the system notification for this download id must start MenuActivity.
        app.sendBroadcast(new Intent(DownloadManager.ACTION_NOTIFICATION_CLICKED)
                .putExtra(DownloadManager.EXTRA_NOTIFICATION_CLICK_DOWNLOAD_IDS, new long[]{id}));
        idle();
        assertEquals(MenuActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        finish(shadow, episode, DownloadManager.STATUS_SUCCESSFUL);
        waitFor(() -> state(episode) == 2);
        // The stored path is the request's destination with "PG" put before its file name, in the
        // same folder.
        assertEquals(new File(destination.getParent(), "PG" + destination.getName()).getAbsolutePath(), stored(episode).getFilePath());
        assertTrue(new File(stored(episode).getFilePath()).exists());
        assertEquals(1, UserDataManager.getInstance(app).getDownloadedEpisodesData().size());
        assertNull(UserDataManager.getInstance(app).getDownloadInfo(episode));
        // Success also posts exactly one notification.
        waitFor(() -> shadowOf(app.getSystemService(android.app.NotificationManager.class)).size() == 1);
    }

    @Test
    public void failedDownloadManagerDownloadIsRetriedThenHandedToFetch() throws Exception {
        Episode episode = subscribedEpisodes().get(0);
        ShadowDownloadManager shadow = shadowOf(app.getSystemService(DownloadManager.class));
        // Wi-Fi is on so that Fetch, once it takes over, can download without mobile data being
        // allowed.
        wifi();
        DownloadEpisodeService.startActionDownloadEpisode(app, episode, false);
        long first = UserDataManager.getInstance(app).getDownloadInfo(episode).getDownloadReference();

        finish(shadow, episode, DownloadManager.STATUS_FAILED);
        waitFor(() -> {
            DownloadInfo retry = UserDataManager.getInstance(app).getDownloadInfo(episode);
            // A retry shows as a download info whose reference differs from the first request's.
            return retry != null && retry.getDownloadReference() != first;
        });
        assertEquals(2, UserDataManager.getInstance(app).getDownloadInfo(episode).getTries());
        // One original request plus one retry.
        assertEquals(2, shadow.getRequestCount());

        // The second failure hands the episode to Fetch, which downloads it.
        finish(shadow, episode, DownloadManager.STATUS_FAILED);
        waitFor(() -> state(episode) == 2);
        assertEquals(12044, new File(stored(episode).getFilePath()).length());
        // The count stays at 2: the second failure goes to Fetch without a third DownloadManager
        // request.
        assertEquals(2, shadow.getRequestCount());
    }

    @Test
    public void verifyDownloadStatesWorkerResetsEpisodesWhoseFileIsGone() throws Exception {
        List<Episode> episodes = subscribedEpisodes();
        UserDataManager db = UserDataManager.getInstance(app);
        File kept = new File(app.getExternalFilesDir(null), "kept.wav");
        // Only this file exists; gone.wav is never written, so the worker must find it missing.
        Files.write(kept.toPath(), new byte[200]);
        for (int i = 0; i < 2; i++) {
            episodes.get(i).setDownloadState(2);
            episodes.get(i).setFilePath(i == 0 ? kept : new File(app.getExternalFilesDir(null), "gone.wav"));
            db.setOrUpdateEpisodeData(episodes.get(i), false);
        }

        VerifyDownloadStatesWorker.Companion.scheduleWork(app);
        WorkManager work = WorkManager.getInstance(app);
        waitFor(() -> {
            try {
                // The checked exceptions of Future.get are rethrown as an AssertionError so the
                // lambda can use them.
                return work.getWorkInfosForUniqueWork("worker_verify_downloads").get().get(0).getState() == WorkInfo.State.SUCCEEDED;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        // The episode whose file exists stays downloaded while the other is reset to 0.
        assertEquals(2, state(episodes.get(0)));
        assertEquals(0, state(episodes.get(1)));
    }

    /** What the host's DownloadManager does when it ends a download: the file, the status, the broadcast. */
    private void finish(ShadowDownloadManager shadow, Episode episode, int status) throws Exception {
        // Uses the current download info, so after a retry it ends the newest request; there must
        // be a pending download or this throws.
        long id = UserDataManager.getInstance(app).getDownloadInfo(episode).getDownloadReference();
        DownloadManager.Request request = shadow.getRequest(id);
        // Only a success writes a file, so a failed download leaves nothing on disk.
        if (status == DownloadManager.STATUS_SUCCESSFUL) {
            File destination = new File(shadowOf(request).getDestination().getPath());
            destination.getParentFile().mkdirs();
            Files.write(destination.toPath(), new byte[4096]);
        }
        shadowOf(request).setStatus(status);
        // Addressed to the app's own package and carrying the download id, like the system's
        // completion broadcast.
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                .setPackage(app.getPackageName()).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
    }

    /** A podcast of the local server, subscribed with its feed's episodes, newest first. */
    private List<Episode> subscribedEpisodes() {
        UserDataManager db = UserDataManager.getInstance(app);
        Podcast podcast = new StandardPodcastCollector().getPodcastByID("1500000001", null);
        List<Episode> episodes = new EpisodeCollector().getEpisodesFromUrl(podcast.getFeedUrl(), podcast);
        // The podcast is stored as subscribed before its episodes are added.
        podcast.setSubscribed(true);
        db.addOrUpdatePodcast(podcast);
        episodes.forEach(e -> e.setNew(true));
        db.addNewSubscribedEpisodes(episodes);
        // Replaces each parsed episode with its stored copy, so later calls act on database
        // objects with their stored ids.
        episodes.replaceAll(e -> db.getEpisodeDataByID(e.getId()));
        return episodes;
    }

    private Episode stored(Episode episode) {
        // Read anew on every call, so it reflects changes made by services and workers.
        return UserDataManager.getInstance(app).getEpisodeDataByID(episode.getId());
    }

    private int state(Episode episode) {
        return stored(episode).getDownloadState();
    }

    /**
     * Looks up the request under the episode's current download reference; static because it takes
     * the application context itself.
     */
    private static DownloadManager.Request request(ShadowDownloadManager shadow, Episode episode) {
        UserDataManager db = UserDataManager.getInstance(ApplicationProvider.getApplicationContext());
        return shadow.getRequest(db.getDownloadInfo(episode).getDownloadReference());
    }

    /** Sets Remote Config's download_manager_type beside the app's other defaults. */
    private void managerType(String type) throws Exception {
        FirebaseRemoteConfig config = FirebaseRemoteConfig.getInstance();
        // Waits until the app's defaults are loaded, seen by a non-empty value for the key.
        waitFor(() -> !config.getString("download_manager_type").isEmpty());
        Map<String, Object> defaults = new HashMap<>();
        // Copies every current value as a string so the other keys keep their values once the new
        // defaults are set.
        config.getAll().forEach((key, value) -> defaults.put(key, value.asString()));
        defaults.put("download_manager_type", type);
        Task<Void> task = config.setDefaultsAsync(defaults);
        waitFor(task::isComplete);
        assertEquals(type, config.getString("download_manager_type"));
    }

    /**
     * Changes only the shadow's capabilities of the active network; unlike a real change, no
     * network callbacks are told.
     */
    private void wifi() {
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), capabilities);
    }

    @SuppressWarnings("unchecked")
    private static <T extends Fragment> T page(TabFragment tabs, Class<T> type) throws InterruptedException {
        // One-element array because the lambda can only assign through an effectively final
        // holder.
        Fragment[] page = new Fragment[1];
        waitFor(() -> (page[0] = tabs.getChildFragmentManager().getFragments().stream()
                .filter(type::isInstance).findFirst().orElse(null)) != null);
        // The cast holds because the filter kept only instances of type.
        return (T) page[0];
    }

    /** The list row showing the text. */
    private static View row(Fragment list, String text) throws InterruptedException {
        View[] row = new View[1];
        waitFor(() -> {
            RecyclerView recycler = list.getView().findViewById(R.id.search_results_list);
            // Only laid-out children are scanned, so the row must be on screen; if several match,
            // the last one wins.
            for (int i = 0; i < recycler.getChildCount(); i++)
                if (ScreenText.texts(recycler.getChildAt(i)).contains(text)) row[0] = recycler.getChildAt(i);
            return row[0] != null;
        });
        return row[0];
    }
}
