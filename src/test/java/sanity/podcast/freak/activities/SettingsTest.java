/*
 * Tests the settings screen, PrefsActivity, with a fresh database, the local feed server and a
 * player service per test. setUp clears FileProvider's process-wide root cache and moves external
 * storage to the parent of Downloads, so exports get content URIs under this test's folders. The
 * helpers open the screen and idle it, find its PrefsFragment, subscribe to feeds and join the
 * threads that load them, click export rows to get the shared URI, and answer import rows'
 * document pickers with a file URI. The database import test turns System.exit into an exception
 * through a temporary SecurityManager and restores the old one afterwards.
 */
package sanity.podcast.freak.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static sanity.podcast.freak.AppHost.waitFor;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.test.core.app.ApplicationProvider;

import com.ftinc.scoop.Scoop;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.security.Permission;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import sanity.itunespodcastcollector.podcast.collector.StandardPodcastCollector;
import localserver.LocalServer;
import sanity.itunespodcastcollector.podcast.data.Episode;
import sanity.itunespodcastcollector.podcast.data.Podcast;
import sanity.itunespodcastcollector.podcast.data.UserEpisodeData;
import sanity.podcast.freak.AppHost;
import sanity.podcast.freak.AppTestRunner;
import sanity.podcast.freak.MainApp;
import sanity.podcast.freak.PreferenceDataManager;
import sanity.podcast.freak.R;
import sanity.podcast.freak.UserDataManager;
import sanity.podcast.freak.services.player.URLPlayerService;

/**
 * The settings screen: preferences reach PreferenceDataManager, OPML and database backups go out
 * through the FileProvider and come back in, delete-all reloads the episodes, the theme chooser,
 * and the about rows.
 */
@RunWith(AppTestRunner.class)
public class SettingsTest {
    /**
     * Application context for preferences, the database and the started-activity queue.
     */
    private final Application app = ApplicationProvider.getApplicationContext();
    private LocalServer server;
    /**
     * The server's base URL, prefixed to the feed names passed to subscribe.
     */
    private String base;
    /**
     * Set to null by the database restore test once it has destroyed the service itself, so
     * tearDown skips it.
     */
    private URLPlayerService player;

    @Before
    public void setUp() throws Exception {
        // The database is emptied before the FileProvider and storage changes and before any
        // screen opens.
        AppHost.freshDatabase();
        // FileProvider keeps its roots per authority for the process: those of an earlier test's
        // storage dirs.
        java.lang.reflect.Field roots = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
        // The cache field is private and static, so it is made accessible and read with a null
        // receiver.
        roots.setAccessible(true);
        ((java.util.Map<?, ?>) roots.get(null)).clear();
        // As on a device, the public Download folder lies in the external storage root (which
        // Robolectric puts elsewhere), where the FileProvider's external-path looks for it.
        ShadowEnvironment.setExternalStorageDirectory(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getParentFile().toPath());
        // Feed requests made by the tests go to this server; deleteAll later counts its logged
        // requests.
        server = AppHost.server();
        base = server.baseUrl();
        player = AppHost.playerService();
    }

    @After
    public void tearDown() {
        // Releases its media session, whose id must be unique in the process.
        if (player != null)
            player.onDestroy();
    }

    @Test
    public void changedPreferenceIsWhatPreferenceDataManagerReads() {
        // Opened and idled first, so the fragment has attached its preferences.
        PrefsActivity.PrefsFragment prefs = fragment(open());
        // The language list is filled 50 ms after the view is attached; probing the locales leaves
        // the screen's strings English.
        androidx.preference.ListPreference languages = prefs.findPreference("prefLanguage");
        // Polls until the language list is filled after its delay.
        waitFor(() -> languages.getEntryValues() != null);
        // Only English is offered, since probing the locales left just "en".
        assertEquals(List.of("en"), List.of(languages.getEntryValues()));
        // The probe must not switch the fragment's resources to another language.
        assertEquals("Cancel", prefs.getString(android.R.string.cancel));
        // One click flips the stored value, which PreferenceDataManager must then read as true.
        prefs.findPreference("prefAllowMobile").performClick();
        assertTrue(PreferenceDataManager.isAllowMobileDataUpdates(app));
        ((androidx.preference.ListPreference) prefs.findPreference("prefPlayerLayout")).setValue("classic");
        assertEquals("classic", PreferenceDataManager.getPlayerLayout(app));
    }

    @Test
    public void opmlExportImportedIntoEmptyLibrarySubscribesBoth() throws Exception {
        subscribe("byte-sized-tech.xml", "morning-brief.xml");
        ActivityController<PrefsActivity> controller = open();
        PrefsActivity.PrefsFragment prefs = fragment(controller);
        // The export's URI is mapped back to the file in Downloads, which the import below reads.
        Uri exported = export(prefs, "prefExportOPML");

        UserDataManager data = UserDataManager.getInstance(app);
        // Every subscription is removed, so the import starts from an empty library.
        for (Podcast podcast : data.getSubscribedPodcasts())
            data.unsubscribePodcast(podcast);
        assertEquals(0, data.getSubscribedPodcasts().size());

        // The import loads the feeds off the main thread, so waitFor polls until both
        // subscriptions are back.
        pick(controller.get(), prefs, "prefImportOPML", exported);
        waitFor(() -> data.getSubscribedPodcasts().size() == 2);
        // Sorted because the import gives no order guarantee the test relies on.
        assertEquals(List.of("Byte Sized Tech", "Morning Brief"), data.getSubscribedPodcasts().stream()
                .map(Podcast::getCollectionName).sorted().collect(Collectors.toList()));
    }

    @Test
    public void databaseExportThenImportBringsLibraryBack() throws Exception {
        subscribe("byte-sized-tech.xml");
        ActivityController<PrefsActivity> controller = open();
        PrefsActivity.PrefsFragment prefs = fragment(controller);
        // The backup holds the library with the one subscription, taken before it is removed
        // below.
        Uri backup = export(prefs, "prefExportDB");
        UserDataManager data = UserDataManager.getInstance(app);
        // The library is changed after the backup, so only the restore can bring the podcast back.
        data.unsubscribePodcast(data.getSubscribedPodcasts().get(0));

        // The restore restarts the app through its launcher and ends the process.
        SecurityManager host = System.getSecurityManager();
        // Every permission check is allowed, but checkExit throws with the status, so the
        // restore's System.exit ends pick instead of the JVM.
        System.setSecurityManager(new SecurityManager() {
            @Override public void checkPermission(Permission perm) { }
            @Override public void checkExit(int status) { throw new SecurityException("exit " + status); }
        });
        try {
            pick(controller.get(), prefs, "prefImportDB", backup);
            // Reached only if pick returns without exiting, which fails the test.
            throw new AssertionError("no restart after the restore");
        } catch (SecurityException exit) {
            // The restore exits with status 0.
            assertEquals("exit 0", exit.getMessage());
        } finally {
            // The previous manager is put back in every case, so the replacement never outlives
            // this test.
            System.setSecurityManager(host);
        }
        // Before exiting, the restore started the launcher's SplashActivity.
        assertEquals(SplashActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // The process ends with its screens and player service; the new one opens the restored file.
        controller.pause().stop().destroy();
        player.onDestroy();
        // The service is already destroyed here, so tearDown must not destroy it again.
        player = null;
        AppHost.freshDatabase();
        // The unsubscribed podcast is back as the first subscription, which only the restored file
        // can provide.
        assertEquals("Byte Sized Tech", UserDataManager.getInstance(app).getSubscribedPodcasts().get(0).getCollectionName());
    }

    @Test
    public void deleteAllEmptiesEpisodesAndReloadFillsThemAgain() throws Exception {
        subscribe("byte-sized-tech.xml");
        UserDataManager data = UserDataManager.getInstance(app);
        // The episodes are copied out of Realm so their ids and count remain after delete-all
        // removes the stored rows.
        List<Episode> episodes = data.copyFromRealm(data.getAllEpisodes());
        UserEpisodeData progress = new UserEpisodeData();
        progress.setEpisode(episodes.get(0));
        // Progress of 120 on the first episode, which the reload must not bring back.
        progress.setTime(120);
        data.setUserEpisodeData(progress);
        // The request count before delete-all, so only requests made afterwards are searched for
        // the feed reload.
        int requests = server.requests().size();

        PrefsActivity.PrefsFragment prefs = fragment(open());
        prefs.findPreference("prefDeleteAllEpisodes").performClick();
        AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // Delete-all only runs after its confirm dialog's positive button is pressed.
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The feed is read again and the same episodes come back, without what the user did with them.
        waitFor(() -> data.getAllEpisodes().size() == episodes.size()
                && server.requests().stream().skip(requests).anyMatch(r -> r.startsWith("GET /feed/byte-sized-tech.xml")));
        // The reloaded episode has no stored progress, so its time reads 0.
        assertEquals(0, data.getUserEpisodeDataTime(episodes.get(0)));
        // Deleting episodes keeps the subscription itself.
        assertEquals(1, data.getSubscribedPodcasts().size());
    }

    @Test
    public void themePickedInChooserIsAppliedAfterRecreate() {
        ActivityController<PrefsActivity> controller = open();
        fragment(controller).findPreference("prefTheme").performClick();
        // The theme row starts the chooser, which is built from that intent.
        Intent chooserIntent = shadowOf(app).getNextStartedActivity();
        ScoopMySettingsActivity chooser = Robolectric.buildActivity(ScoopMySettingsActivity.class, chooserIntent).setup().get();
        RecyclerView flavors = chooser.findViewById(R.id.recycler);
        flavors.measure(0, 0);
        // Measured and laid out by hand so view holders exist for the click.
        flavors.layout(0, 0, 1000, 2000);
        // Position 2 is the violet flavor, as the assertions below check; picking it closes the
        // chooser.
        flavors.findViewHolderForAdapterPosition(2).itemView.performClick();
        assertTrue(chooser.isFinishing());

        // Pausing and resuming lets the screen see the new theme; it finishes and starts itself
        // again.
        controller.pause().resume();
        assertTrue(controller.get().isFinishing());
        // The new instance is built from the intent the old one started, so its theme can be
        // checked.
        PrefsActivity again = Robolectric.buildActivity(PrefsActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        assertEquals(MainApp.VIOLET_THEME, Scoop.getInstance().getCurrentFlavor().getName());
        // The recreated screen resolves the same colorPrimary as a context themed with the violet
        // style.
        assertEquals(colorPrimary(new ContextThemeWrapper(app, R.style.Theme_TLP_Violet)), colorPrimary(again));
    }

    @Test
    public void aboutRowsOpenLicencePagesAndHidePrivacyOutsideEea() {
        PrefsActivity.PrefsFragment prefs = fragment(open());
        // The privacy row is removed outside the EEA, so the lookup finds nothing.
        assertNull(prefs.findPreference("prefprivacyPolicy"));
        prefs.findPreference("prefLicences").performClick();
        LicencesActivity licences = Robolectric.buildActivity(LicencesActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        ListView list = licences.findViewById(R.id.licencesListView);
        // Entry 18 of the licence list is Rome, the row clicked below.
        assertEquals("Rome", list.getAdapter().getItem(18));
        // The row's click opens that library's page as a view intent, whose data string is checked
        // next.
        list.performItemClick(null, 18, list.getAdapter().getItemId(18));
        assertEquals("https://github.com/rometools/rome", shadowOf(app).getNextStartedActivity().getDataString());
    }

    private ActivityController<PrefsActivity> open() {
        // setup runs create, start, resume and the first layout; idle then runs the work they
        // posted.
        ActivityController<PrefsActivity> controller = Robolectric.buildActivity(PrefsActivity.class).setup();
        idle();
        return controller;
    }

    private static PrefsActivity.PrefsFragment fragment(ActivityController<PrefsActivity> controller) {
        // The fragment is hosted directly in the content frame, so it is found by
        // android.R.id.content.
        return (PrefsActivity.PrefsFragment) controller.get().getSupportFragmentManager().findFragmentById(android.R.id.content);
    }

    /** Subscribes to the feeds and waits for the threads that load their episodes. */
    private void subscribe(String... feeds) throws Exception {
        // Threads alive before subscribing; only those started afterwards are joined.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        for (String feed : feeds)
            UserDataManager.getInstance(app).subscribePodcast(app, new StandardPodcastCollector().getPodcast(base + "feed/" + feed), false);
        // New threads named Thread-N, the default for unnamed threads, are the loaders; each is
        // joined for up to 30 s.
        for (Thread thread : Thread.getAllStackTraces().keySet())
            if (!before.contains(thread) && thread.getName().matches("Thread-\\d+"))
                thread.join(30_000);
    }

    /** Clicks an export row: the file in Downloads is shared through the app's FileProvider. */
    private Uri export(PrefsActivity.PrefsFragment prefs, String key) {
        prefs.findPreference(key).performClick();
        // The export row starts a send intent whose stream is the exported file's content URI.
        Intent share = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        Uri uri = share.getParcelableExtra(Intent.EXTRA_STREAM);
        // The URI must use the app's FileProvider authority and its downloads root, ending in the
        // file name.
        assertEquals("content://sanity.podcast.freak.files/downloads/" + uri.getLastPathSegment(), uri.toString());
        // What the document picker gives back for that file in Downloads.
        return Uri.fromFile(new java.io.File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), uri.getLastPathSegment()));
    }

    /** Clicks an import row and answers its document picker with uri. */
    private static void pick(Activity activity, PrefsActivity.PrefsFragment prefs, String key, Uri uri) {
        prefs.findPreference(key).performClick();
        // The import row must start a document picker for a result, which is answered instead of
        // shown.
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.getAction());
        // The result carries the given URI as data, as a picked document would.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(uri));
        // Runs the import work the result posted to the main looper.
        idle();
    }

    private static void idle() {
        // Runs every main-looper task due now without advancing the clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static int colorPrimary(android.content.Context context) {
        TypedValue value = new TypedValue();
        // resolveRefs true follows references, so data holds the final color value.
        context.getTheme().resolveAttribute(R.attr.colorPrimary, value, true);
        return value.data;
    }
}
