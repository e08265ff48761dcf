package sanity.podcast.freak;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Looper;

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
    public void updateVotesMessageSendsVotesOfUnfinishedEpisodesToServer() throws Exception {
        LocalServer server = AppHost.server();
        UserDataManager db = UserDataManager.getInstance(app);
        Podcast podcast = new StandardPodcastCollector().getPodcastByID("1500000001", null);
        List<Episode> episodes = new EpisodeCollector().getEpisodesFromUrl(podcast.getFeedUrl(), podcast);
        podcast.setSubscribed(true);
        db.addOrUpdatePodcast(podcast);
        db.addNewSubscribedEpisodes(episodes);
        UserEpisodeData started = new UserEpisodeData();
        started.setEpisode(episodes.get(1));
        started.setTime(30_000);
        db.setUserEpisodeData(started);
        db.finishInstance();

        // The work waits for a charger and an unmetered network.
        charging();
        wifi();
        MyFirebaseMessagingService service = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
        service.onMessageReceived(new RemoteMessage.Builder("sender@fcm.googleapis.com")
                .addData("action", "update_votes_db").build());

        for (int i = 0; i < 300 && server.votes("bst-003") == 0; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(1, server.votes("bst-003"));
        assertEquals(0, server.votes("bst-004"));
    }

    private void charging() {
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING)
                .putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_AC));
        app.sendBroadcast(new Intent(BatteryManager.ACTION_CHARGING));
    }

    private void wifi() {
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), capabilities);
        for (ConnectivityManager.NetworkCallback callback : shadowOf(connectivity).getNetworkCallbacks())
            callback.onCapabilitiesChanged(connectivity.getActiveNetwork(), capabilities);
    }
}
