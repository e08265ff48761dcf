/*
 * Walks the path from the discover page's trending list to a podcast's page and checks subscribing
 * from there. A row click is caught as a started activity, which the test then builds itself. The
 * feed's four episode titles must appear on the page. One tap on the subscribe button stores the
 * podcast and its episodes and posts it to the server; a second tap removes it, which is checked
 * on a newly built subscriptions page. The tall screen lets every row of the lists be laid out,
 * since only laid-out rows are searched.
 */
package sanity.podcast.freak;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static sanity.podcast.freak.AppHost.idle;
import static sanity.podcast.freak.AppHost.waitFor;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;
import androidx.test.core.app.ApplicationProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

import java.util.List;

import localserver.LocalServer;
import sanity.itunespodcastcollector.podcast.data.Podcast;
import sanity.podcast.freak.activities.MenuActivity;
import sanity.podcast.freak.activities.PodcastDetailsActivity;
import sanity.podcast.freak.fragments.TabFragment;

/**
 * A podcast opened from the catalog (the discover page's trending list, from the local server): its page
 * lists the feed's episodes, and its subscribe button subscribes and unsubscribes it.
 */
@RunWith(AppTestRunner.class)
@Config(qualifiers = "w400dp-h2000dp")
public class PodcastDetailsTest {

    /**
     * The titles of the podcast's feed; their count is also the number of episodes expected in the
     * database after subscribing.
     */
    private static final List<String> FEED_TITLES = List.of("How Wi-Fi Finds Your Phone", "Why Batteries Age",
            "What a Compiler Does", "The First Byte");

    @Test
    public void catalogPodcastShowsFeedEpisodesAndSubscribes() throws Exception {
        Application app = ApplicationProvider.getApplicationContext();
        LocalServer server = AppHost.server();
        AppHost.playerService();
        UserDataManager db = UserDataManager.getInstance(app);

        // The discover page's trending tab lists the catalog; a click on a row opens the podcast's page.
        MenuActivity menu = start(new Intent(app, MenuActivity.class).setAction(MenuActivity.COLLECT_NEW_ACTION), MenuActivity.class);
        // Tab 1 of the discover page holds the trending list.
        RecyclerView chart = page(menu, 1).findViewById(R.id.search_results_list);
        waitFor(() -> ScreenText.texts(chart).contains("Byte Sized Tech"));
        while (shadowOf(app).getNextStartedActivity() != null) ;
        // Activities started while the menu set up are cleared first, so the intent awaited next
        // is the one from this click.
        rowWithText(chart, "Byte Sized Tech").performClick();
        Intent opened = waitForStartedActivity(app);
        assertEquals(PodcastDetailsActivity.class.getName(), opened.getComponent().getClassName());

        PodcastDetailsActivity details = start(opened, PodcastDetailsActivity.class);
        View episodes = details.findViewById(R.id.episodeFragment);
        waitFor(() -> ScreenText.texts(episodes).containsAll(FEED_TITLES));

        // Subscribing stores the podcast, posts it to the own server and stores its episodes.
        details.findViewById(R.id.sub).performClick();
        // After the first tap the podcast is the only subscribed one.
        Podcast podcast = db.getSubscribedPodcasts().get(0);
        assertEquals("Byte Sized Tech", podcast.getCollectionName());
        assertTrue(server.requests().contains("POST /webservice/json/addPodcast"));
        // The episodes are stored asynchronously, so the test waits until all four are in the
        // database.
        waitFor(() -> db.getPodcastEpisodesFromDB(podcast, true).size() == FEED_TITLES.size());
        assertTrue(subscriptionsPage(app).contains("Byte Sized Tech"));

        // A second tap unsubscribes it.
        details.findViewById(R.id.sub).performClick();
        // The second tap acts as an unsubscribe because the podcast is already subscribed.
        assertFalse(db.isPodcastSubscribed(podcast));
        assertFalse(subscriptionsPage(app).contains("Byte Sized Tech"));
    }

    /**
     * Builds a new menu screen each time, so the page reflects the database as it now is.
     */
    private static List<String> subscriptionsPage(Application app) {
        MenuActivity menu = start(new Intent(app, MenuActivity.class).setAction(MenuActivity.COLLECT_NEW_ACTION), MenuActivity.class);
        // Selecting the subscriptions item in the bottom navigation shows tab 2, which lists the
        // subscribed podcasts.
        menu.navigationView.setSelectedItemId(R.id.subCard);
        idle();
        return ScreenText.texts(page(menu, 2));
    }

    private static View page(MenuActivity menu, int index) {
        TabFragment tabs = (TabFragment) menu.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        // Switching to the tab makes the pager create the page's fragment, which requireView needs
        // once idle has run.
        tabs.viewPager.setCurrentItem(index);
        idle();
        return ((TabFragment.Adapter) tabs.viewPager.getAdapter()).getItem(index).requireView();
    }

    private static View rowWithText(RecyclerView list, String text) {
        // Searches only rows the RecyclerView has laid out; a row below the screen would be missed
        // and the test would fail.
        for (int i = 0; i < list.getChildCount(); i++)
            if (ScreenText.texts(list.getChildAt(i)).contains(text))
                return list.getChildAt(i);
        throw new AssertionError(text + " not in " + ScreenText.texts(list));
    }

    private static Intent waitForStartedActivity(Application app) {
        // Peeks first so the intent is removed only once it exists.
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        return shadowOf(app).getNextStartedActivity();
    }

    private static <T extends Activity> T start(Intent intent, Class<T> type) {
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        // Gives the new screen one round of looper time to load its content.
        idle();
        return activity;
    }
}
