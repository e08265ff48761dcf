/*
 * Drives the whole refresh path from a boot broadcast: the test subscribes one working podcast and
 * two whose feeds fail, adds two items to the working feed, then sends ACTION_BOOT_COMPLETED and
 * waits for the one-off update work to succeed. It then checks that only the two new episodes were
 * added, that one was posted to the server, that a single notification announces them, and that
 * firing its download action marks both as downloading. stored snapshots every stored episode so
 * before and after can be compared, online reports a validated connection to WorkManager, and
 * state reads the state of a unique work.
 */
package sanity.podcast.freak;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static sanity.podcast.freak.AppHost.idle;
import static sanity.podcast.freak.AppHost.waitFor;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;

import androidx.test.core.app.ApplicationProvider;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import localserver.LocalServer;
import sanity.itunespodcastcollector.podcast.collector.EpisodeCollector;
import sanity.itunespodcastcollector.podcast.collector.StandardPodcastCollector;
import sanity.itunespodcastcollector.podcast.data.Episode;
import sanity.itunespodcastcollector.podcast.data.Podcast;

/**
 * The feed refresh as the boot receiver schedules it (UpdateAllWorker through WorkManager): new
 * feed items are stored, posted to the own server and announced in a notification whose download
 * action starts their downloads; feeds that fail leave their stored episodes alone.
 */
@RunWith(AppTestRunner.class)
public class FeedRefreshTest {

    @Test
    public void bootScheduledRefreshStoresAndAnnouncesNewEpisodes() throws Exception {
        Application app = ApplicationProvider.getApplicationContext();
        LocalServer server = AppHost.server();
        UserDataManager db = UserDataManager.getInstance(app);
        // Granted so the refresh can post its notification.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        PreferenceDataManager.setCheckSubscribed(app, true);  // the settings' new-episode notification
        PackageInfo provider = new PackageInfo();  // the device's download provider
        provider.packageName = "com.android.providers.downloads";
        provider.applicationInfo = new ApplicationInfo();
        shadowOf(app.getPackageManager()).installPackage(provider);

        Podcast tech = new StandardPodcastCollector().getPodcastByID("1500000001", null);
        db.subscribePodcast(app, tech, false);
        // Subscribing loads the feed in the background; waits until all four items are stored.
        waitFor(() -> db.getPodcastEpisodesFromDB(tech, true).size() == 4);
        // Two subscriptions whose feeds fail (404, malformed XML), with episodes stored earlier.
        for (String id : List.of("1500000008", "1500000007")) {
            Podcast p = new StandardPodcastCollector().getPodcastByID(id, null);
            p.setSubscribed(true);
            db.addOrUpdatePodcast(p);
            // The failing subscriptions get another feed's items as their earlier episodes, so
            // something stored exists for the refresh to leave alone.
            List<Episode> earlier = new EpisodeCollector().getEpisodesFromUrl(server.baseUrl() + "feed/late-shift-laughs.xml", p);
            earlier.forEach(e -> e.setNew(true));
            db.addNewSubscribedEpisodes(earlier);
        }
        // Snapshot taken before the new items exist on the server.
        List<String> storedBefore = stored(db);

        server.addFeedItem("1500000001", "bst-005", "Fresh Episode One", null);
        server.addFeedItem("1500000001", "bst-006", "Fresh Episode Two", null);
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        WorkManager work = WorkManager.getInstance(app);
        // The one-off refresh waits for a network: the host reports its connection to WorkManager.
        waitFor(() -> online(app) && state(work, "worker_update_episodes") == WorkInfo.State.SUCCEEDED);
        assertEquals(WorkInfo.State.ENQUEUED, state(work, "worker_periodic_update"));
        assertEquals(WorkInfo.State.ENQUEUED, state(work, "worker_periodic_update_clear"));

        // The new items are stored as new episodes and posted to the own server; nothing else changed.
        List<Episode> fresh = db.copyFromRealm(db.getPodcastEpisodesFromDB(tech, true)).subList(0, 2);
        assertEquals(Set.of("Fresh Episode Two", "Fresh Episode One"), Set.of(fresh.get(0).getTitle(), fresh.get(1).getTitle()));
        // Four earlier items plus the two new ones.
        assertEquals(6, db.getPodcastEpisodesFromDB(tech, false).size());
        assertNotNull(server.postedEpisode("bst-005"));
        List<String> storedAfter = stored(db);
        storedAfter.removeIf(s -> s.contains("Fresh Episode"));
        // With the new entries removed, everything else, new flags included, matches the snapshot.
        assertEquals(storedBefore, storedAfter);

        // One notification for the podcast, with a plural title and a download action.
        Notification notification = null;
        for (Notification n : shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications())
            if (app.getResources().getQuantityString(R.plurals.notification_new_episodes_count, 2, 2)
                    .equals(n.extras.getString(Notification.EXTRA_TITLE)))
                notification = n;
        assertNotNull(notification);
        assertEquals(app.getResources().getQuantityString(R.plurals.notification_podcast_new_episodes, 2, "Byte Sized Tech", 2),
                notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(app.getString(R.string.download), notification.actions[0].title.toString());
        // Fires the download action's PendingIntent, as a tap would.
        notification.actions[0].actionIntent.send();
        idle();
        for (Episode e : fresh) {
            assertEquals(1, db.getEpisodeDataByID(e.getId()).getDownloadState());
            assertNotNull(db.getDownloadInfo(e));
        }
    }

    /** Every stored episode as "feed|id|title|new". */
    private static List<String> stored(UserDataManager db) {
        List<String> out = new ArrayList<>();
        for (Episode e : db.getAllEpisodes())
            out.add(e.getPodcast().getFeedUrl() + "|" + e.getId() + "|" + e.getTitle() + "|" + e.isNew());
        // Sorted so the comparison does not depend on database order.
        out.sort(null);
        return out;
    }

    private static boolean online(Application app) {
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), capabilities);
        for (ConnectivityManager.NetworkCallback callback : shadowOf(connectivity).getNetworkCallbacks())
            callback.onCapabilitiesChanged(connectivity.getActiveNetwork(), capabilities);
        // Always true; called only for its side effects.
        return true;
    }

    private static WorkInfo.State state(WorkManager work, String name) {
        try {
            List<WorkInfo> infos = work.getWorkInfosForUniqueWork(name).get();
            // null when no work is enqueued under that name.
            return infos.isEmpty() ? null : infos.get(0).getState();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
