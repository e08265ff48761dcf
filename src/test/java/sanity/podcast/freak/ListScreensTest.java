/*
 * Drives the main screen's tabs, the search screen and the playlist screen under Robolectric, over
 * data the tests store from the local server's feeds. setUp resets the database before opening
 * UserDataManager, starts the server and a player service, and tearDown destroys that service.
 * Each test stores episodes and sets their state through helpers that mirror the player and
 * downloader. It then starts an activity with start, which sets it up and drains the main looper,
 * and reads the visible texts through ScreenText. assertShowsOnly checks, title by title, that
 * exactly the expected episodes appear; other helpers drive a search, a drag gesture and the
 * list's rows.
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
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.PopupMenu;

import androidx.recyclerview.widget.RecyclerView;
import androidx.test.core.app.ApplicationProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPopupMenu;

import java.util.ArrayList;
import java.time.Duration;
import java.util.List;

import sanity.itunespodcastcollector.podcast.data.Episode;
import sanity.itunespodcastcollector.podcast.data.UserEpisodeData;
import sanity.podcast.freak.activities.MenuActivity;
import sanity.podcast.freak.activities.PlaylistActiviy;
import sanity.podcast.freak.activities.SearchActivity;
import sanity.podcast.freak.fragments.TabFragment;
import sanity.podcast.freak.fragments.episode.EpisodeListFragment;
import sanity.podcast.freak.services.player.URLPlayerService;

/**
 * The list screens over a database the test fills from the local server's feeds: the tabs of the
 * main screen, the search screen and the playlist screen.
 */
@RunWith(AppTestRunner.class)
@Config(qualifiers = "w400dp-h2000dp")
public class ListScreensTest {

    private Application app;
    private UserDataManager db;
    /**
     * Created per test and destroyed in tearDown.
     */
    private URLPlayerService player;

    @Before
    public void setUp() throws Exception {
        // Runs before getInstance below, so the instance opens on the reset database.
        AppHost.freshDatabase();
        app = ApplicationProvider.getApplicationContext();
        AppHost.server();
        player = AppHost.playerService();
        db = UserDataManager.getInstance(app);
    }

    @After
    public void tearDown() {
        player.onDestroy();  // its media session id is taken until released
    }

    @Test
    public void subscriptionTabsShowEachTheirOwnEntries() {
        // Four episodes, all marked new because the podcast is subscribed.
        List<Episode> sub = AppHost.store("1500000001", true);     // Byte Sized Tech, 4 new episodes
        List<Episode> other = AppHost.store("1500000002", false);  // Late Shift Laughs, not subscribed
        listen(sub.get(1), false);
        // sub[1] gets progress only, while sub[2] is also completed, which drops it from the
        // unfinished tab.
        listen(sub.get(2), true);
        setDownloadState(other.get(0), 2);
        // State 2 puts other[0] in the downloaded tab and state 1 puts other[1] in the downloading
        // tab, as the asserts below expect.
        setDownloadState(other.get(1), 1);

        MenuActivity menu = start(new Intent(app, MenuActivity.class).setAction(MenuActivity.COLLECT_NEW_ACTION), MenuActivity.class);
        // Switches the bottom navigation to the subscriptions card, whose fragment is found below.
        menu.navigationView.setSelectedItemId(R.id.subCard);
        idle();
        TabFragment tabs = (TabFragment) menu.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        List<List<String>> pages = new ArrayList<>();
        for (int i = 0; i < tabs.viewPager.getAdapter().getCount(); i++) {
            // Each page is selected and the looper drained so its fragment has a view before
            // requireView is called.
            tabs.viewPager.setCurrentItem(i);
            idle();
            pages.add(ScreenText.texts(((TabFragment.Adapter) tabs.viewPager.getAdapter()).getItem(i).requireView()));
        }
        // Titles from both podcasts, so each check also proves the other podcast's episodes are
        // absent.
        List<Episode> all = new ArrayList<>(sub);
        all.addAll(other);
        // The new tab shows all four subscribed episodes and none of the unsubscribed podcast's.
        assertShowsOnly(pages.get(0), all, sub);                          // new
        assertShowsOnly(pages.get(1), all, List.of(sub.get(1)));          // unfinished: started, not completed
        assertTrue(pages.get(2).contains("Byte Sized Tech"));             // subscriptions
        assertFalse(pages.get(2).contains("Late Shift Laughs"));
        assertShowsOnly(pages.get(3), all, List.of(other.get(0)));        // downloaded
        assertShowsOnly(pages.get(4), all, List.of(other.get(1)));        // downloading
    }

    @Test
    public void discoverTabsShowCatalogAndServerEpisodes() {
        // The country decides which catalog the trending tab searches.
        PreferenceDataManager.setCountry(app, "US");  // the settings' country
        MenuActivity menu = start(new Intent(app, MenuActivity.class).setAction(MenuActivity.COLLECT_NEW_ACTION), MenuActivity.class);
        TabFragment tabs = (TabFragment) menu.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        // page waits for a known title because each tab fills from the server after it is shown.
        List<String> trending = page(tabs, 1, "Byte Sized Tech");        // iTunes search of the country's catalog
        assertFalse(trending.contains("Morning Brief"));                 // a British podcast
        List<String> popular = page(tabs, 2, "How Wi-Fi Finds Your Phone");  // most voted of the last 30 days
        assertFalse(popular.contains("The First Byte"));                 // 45 days old
        List<String> recent = page(tabs, 3, "How Wi-Fi Finds Your Phone");   // newest in the user's language
        assertFalse(recent.contains("Auftakt"));                         // a German podcast's
        assertFalse(recent.contains("Byte Sized Tech"));                 // episodes only, no podcasts
    }

    /**
     * Selects a tab, drains the looper, waits until the expected title is visible, then returns
     * all texts of that page.
     */
    private static List<String> page(TabFragment tabs, int index, String awaited) {
        tabs.viewPager.setCurrentItem(index);
        idle();
        View page = ((TabFragment.Adapter) tabs.viewPager.getAdapter()).getItem(index).requireView();
        waitFor(() -> ScreenText.texts(page).contains(awaited));
        return ScreenText.texts(page);
    }

    @Test
    public void filterHeaderSortsAndNarrowsTheNewList() {
        List<Episode> sub = AppHost.store("1500000001", true);
        MenuActivity menu = start(new Intent(app, MenuActivity.class).setAction(MenuActivity.COLLECT_NEW_ACTION), MenuActivity.class);
        menu.navigationView.setSelectedItemId(R.id.subCard);
        idle();
        TabFragment tabs = (TabFragment) menu.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        // Waits for the new tab to show the subscribed episodes before the header is used.
        page(tabs, 0, "Why Batteries Age");
        View page = ((TabFragment.Adapter) tabs.viewPager.getAdapter()).getItem(0).requireView();
        // The header's sort menu orders A-Z, then typing in its filter box keeps the matching row.
        page.findViewById(R.id.filterMore).performClick();
        // The latest popup is the sort menu the click just opened.
        PopupMenu sortMenu = ShadowPopupMenu.getLatestPopupMenu();
        // Calls the menu's listener with the A-Z item, as a tap on that item would.
        shadowOf(sortMenu).getOnMenuItemClickListener().onMenuItemClick(sortMenu.getMenu().findItem(EpisodeListFragment.SORT_AZ_ID));
        idle();
        List<String> texts = ScreenText.texts(page);
        // In A-Z order "How Wi-Fi Finds Your Phone" comes before "The First Byte".
        assertTrue(texts.indexOf("How Wi-Fi Finds Your Phone") < texts.indexOf("The First Byte"));
        ((EditText) page.findViewById(R.id.filterEditText)).setText("batter");
        idle();
        // rows is used instead of all texts because filtered-out rows may still be animating away;
        // "batter" matches only "Why Batteries Age".
        assertShowsOnly(rows(page), sub, List.of(sub.get(1)));  // "Why Batteries Age"
        ((EditText) page.findViewById(R.id.filterEditText)).setText("");
        idle();
        // An empty filter brings back all four episodes.
        assertShowsOnly(ScreenText.texts(page), sub, sub);
    }

    @Test
    public void searchFindsPodcastAndServerEpisodeOrShowsNoResults() {
        SearchActivity search = start(new Intent(app, SearchActivity.class), SearchActivity.class);
        View screen = search.getWindow().getDecorView();
        // searchFor returns only after the progress bar is gone, so results are in.
        searchFor(search, "byte");
        List<String> texts = ScreenText.texts(screen);
        assertTrue(texts.toString(), texts.contains("Byte Sized Tech"));   // iTunes podcast
        assertTrue(texts.toString(), texts.contains("The First Byte"));    // episode of the own server
        // With results present, the no-results text is not shown.
        assertFalse(texts.contains(app.getString(R.string.no_results)));

        searchFor(search, "zzzqqq");
        // The no-results text is awaited because it may show only after the search completes.
        waitFor(() -> ScreenText.texts(screen).contains(app.getString(R.string.no_results)));
        assertFalse(ScreenText.texts(screen).contains("Byte Sized Tech"));
    }

    @Test
    public void playlistKeepsDraggedOrderAndLosesRemovedEpisode() {
        List<Episode> sub = AppHost.store("1500000001", true);
        // The first three episodes go into the playlist in order 0, 1, 2.
        for (Episode e : sub.subList(0, 3))
            db.addEpisodeToPlaylist(e, CommonConstants.MY_PLAYLIST);

        PlaylistActiviy playlist = start(new Intent(app, PlaylistActiviy.class), PlaylistActiviy.class);
        RecyclerView list = playlist.findViewById(R.id.search_results_list);
        // Long press on the first episode (row 1, under the filter header) and drag it below the second.
        drag(list, list.findViewHolderForAdapterPosition(1).itemView, list.findViewHolderForAdapterPosition(2).itemView);
        // After the drag the stored order is 1, 0, 2.
        assertEquals(List.of(sub.get(1), sub.get(0), sub.get(2)), playlistEpisodes());

        // The row's "more" menu removes the episode from the playlist.
        list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.more).performClick();
        // The latest popup is the row menu just opened; row 1 now holds sub[1].
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(EpisodeListFragment.MENU_DELETE_ID));
        idle();
        // Deleting sub[1] leaves 0, 2 in the database.
        assertEquals(List.of(sub.get(0), sub.get(2)), playlistEpisodes());

        playlist.finish();
        // A new activity reads the playlist again from the database, so the shown list reflects
        // the stored order.
        playlist = start(new Intent(app, PlaylistActiviy.class), PlaylistActiviy.class);
        assertShowsOnly(ScreenText.texts(playlist.findViewById(R.id.search_results_list)), sub, List.of(sub.get(0), sub.get(2)));
    }

    // ---- helpers ----

    /** As the player stores progress, and on completion marks the episode complete. */
    private void listen(Episode episode, boolean complete) {
        UserEpisodeData data = new UserEpisodeData();
        // Progress is stored against a detached copy of the stored episode.
        data.setEpisode(db.copyFromRealm(db.getEpisodeData(episode)));
        data.setTime(1000);
        db.setUserEpisodeData(data);
        // Completion adds the episode to the complete playlist and removes its progress, which
        // takes it out of the unfinished list.
        if (complete) {
            db.addEpisodeToPlaylist(episode, CommonConstants.COMPLETE_PLAYLIST);
            db.removeUserEpisodeData(episode);
        }
    }

    private void setDownloadState(Episode episode, int state) {
        episode.setDownloadState(state);
        // Storing the episode saves its new state so the download tabs see it.
        db.setOrUpdateEpisodeData(episode, false);
    }

    private List<Episode> playlistEpisodes() {
        // Detached copies, so the list can be compared after the activity changes the database.
        return db.copyFromRealm(db.getPlaylist(CommonConstants.MY_PLAYLIST).getEpisodes());
    }

    /** Texts of the list's rows, without those still animating out. */
    private static List<String> rows(View page) {
        RecyclerView list = page.findViewById(R.id.search_results_list);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++)
            if (list.getChildAdapterPosition(list.getChildAt(i)) != RecyclerView.NO_POSITION)
                texts.addAll(ScreenText.texts(list.getChildAt(i)));
        return texts;
    }

    private static void assertShowsOnly(List<String> texts, List<Episode> all, List<Episode> shown) {
        for (Episode e : all)
            assertEquals(e.getTitle() + " in " + texts, shown.contains(e), texts.contains(e.getTitle()));
    }

    private void searchFor(SearchActivity search, String term) {
        // The first child of the floating search view is taken to be its text box.
        EditText input = (EditText) ((android.view.ViewGroup) search.findViewById(R.id.floating_search_view)).getChildAt(0);
        input.setText(term);
        // The search action starts the query, as the keyboard's search key would.
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        View progress = search.findViewById(R.id.listFragment).findViewById(R.id.progress_bar);
        // Waits until the list's progress bar is gone, meaning the search has finished.
        waitFor(() -> progress.getVisibility() == View.GONE);
    }

    private static void drag(RecyclerView list, View from, View to) {
        long t = SystemClock.uptimeMillis();
        // Press and drag start at the center of the source row.
        float x = from.getX() + from.getWidth() / 2f, y = from.getY() + from.getHeight() / 2f;
        // Ends at 90% of the target row's height, so the dragged row passes the target's middle;
        // e.g. top 200, height 100 gives 290.
        float endY = to.getY() + to.getHeight() * 0.9f;
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // Holding for 1000 ms lets the long press that starts the drag fire before any move.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        for (int i = 1; i <= 10; i++) {
            // Ten moves, each a tenth of the way; from y 150 to 290 they step 14 px: 164, 178, …
            // 290.
            list.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x, y + (endY - y) * i / 10, 0));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, endY, 0));
        idle();
    }

    private static <T extends Activity> T start(Intent intent, Class<T> type) {
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        // Drains the main looper so the activity's posted work has run before the test looks at
        // it.
        idle();
        return activity;
    }
}
