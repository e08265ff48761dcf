/*
 * Checks that two Firebase data messages, "update_db" and "update_votes_db", each lead to a post
 * to the local server once the device is charging on unmetered Wi-Fi. The test seeds the library
 * with a subscribed podcast whose feed includes an episode added only on the app side, plus one
 * started episode. It delivers both messages before either condition holds. It then raises
 * charging through battery broadcasts and Wi-Fi through shadowed connectivity, and waits for the
 * server to record both results.
 */
package sanity.podcast.freak;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.BatteryManager;

import androidx.test.core.app.ApplicationProvider;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.List;

import localserver.LocalServer;
import sanity.itunespodcastcollector.podcast.collector.EpisodeCollector;
import sanity.itunespodcastcollector.podcast.collector.StandardPodcastCollector;
import sanity.itunespodcastcollector.podcast.data.Episode;
import sanity.itunespodcastcollector.podcast.data.Podcast;
import sanity.itunespodcastcollector.podcast.data.UserEpisodeData;
import sanity.podcast.freak.services.MyFirebaseMessagingService;

/** Push messages from the app's Firebase project. */
@RunWith(AppTestRunner.class)
public class PushMessageTest {
    private final Application app = ApplicationProvider.getApplicationContext();

    @Test
    public void updateDbAndVotesMessagesBothRunWhenChargingOnWifi() throws Exception {
        LocalServer server = AppHost.server();
        // An episode that the server learns of only from the app.
        server.addFeedItem("1500000001", "bst-005", "Fresh Episode", null);
        UserDataManager db = UserDataManager.getInstance(app);
        Podcast podcast = new StandardPodcastCollector().getPodcastByID("1500000001", null);
        List<Episode> episodes = new EpisodeCollector().getEpisodesFromUrl(podcast.getFeedUrl(), podcast);
        // The podcast is stored as subscribed together with every episode of its feed, bst-005
        // included.
        podcast.setSubscribed(true);
        db.addOrUpdatePodcast(podcast);
        db.addNewSubscribedEpisodes(episodes);
        UserEpisodeData started = new UserEpisodeData();
        started.setEpisode(episodes.stream().filter(e -> "bst-003".equals(e.getGuid())).findFirst().get());
        // Gives bst-003 stored progress of 30,000, which makes it the only episode with user data.
        started.setTime(30_000);
        db.setUserEpisodeData(started);
        db.finishInstance();

        // Both messages come before the charger and the unmetered network that the works wait for.
        MyFirebaseMessagingService service = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
        // Each message carries only an "action" data entry naming the work to schedule.
        for (String action : new String[]{"update_db", "update_votes_db"})
            service.onMessageReceived(new RemoteMessage.Builder("sender@fcm.googleapis.com")
                    .addData("action", action).build());
        charging();
        wifi();

        // The votes work posts the started episode's vote, the all-episodes work the podcast's episodes.
        AppHost.waitFor(() -> server.votes("bst-003") == 1 && server.postedEpisode("bst-005") != null);
        // bst-004, which has no stored progress, gets no vote.
        assertEquals(0, server.votes("bst-004"));
    }

    private void charging() {
        // The sticky battery broadcast reports charging on AC power, so any later reader of the
        // battery state sees it as well.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING)
                .putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_AC));
        // ACTION_CHARGING notifies receivers that are already registered.
        app.sendBroadcast(new Intent(BatteryManager.ACTION_CHARGING));
    }

    private void wifi() {
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        // Sets the active network to a connected Wi-Fi network.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        // The capabilities include not-metered, the condition the works wait for.
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), capabilities);
        // Changing the shadow does not notify listeners, so each callback registered so far is
        // told of the new capabilities directly.
        for (ConnectivityManager.NetworkCallback callback : shadowOf(connectivity).getNetworkCallbacks())
            callback.onCapabilitiesChanged(connectivity.getActiveNetwork(), capabilities);
    }
}
