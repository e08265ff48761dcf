/*
 * Tests the remove-ads dialog and what premium changes, under Robolectric with no store answering
 * Billing. Each test gets a fresh database, the local server and a player service. tearDown
 * destroys the service and clears the app's premium flag, since the preference store persists
 * across tests in the JVM. The first test drives the dialog, then calls the activity's private
 * PremiumHelper directly with an OK result holding a pending purchase and a cancelled result. The
 * others compare a free user's ad handler and banner with a premium user's gold theme and empty ad
 * slot, read through adHandler and playerAdContainer.
 */
package sanity.podcast.freak.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.RecyclerView;
import androidx.test.core.app.ApplicationProvider;

import com.alrirel.premium.PremiumHelper;
import com.alrirel.premium.PremiumPreferenceDataManager;
import com.alrirel.premium.PriceView;
import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.ftinc.scoop.Scoop;
import com.google.android.gms.ads.AdView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import sanity.itunespodcastcollector.podcast.collector.StandardPodcastCollector;
import sanity.itunespodcastcollector.podcast.data.Episode;
import sanity.podcast.freak.AppHost;
import sanity.podcast.freak.AppTestRunner;
import sanity.podcast.freak.MainApp;
import sanity.podcast.freak.PreferenceDataManager;
import sanity.podcast.freak.R;
import sanity.podcast.freak.ScreenText;
import sanity.podcast.freak.services.player.URLPlayerService;

/**
 * The remove-ads dialog with no store behind Billing, and what premium changes: the gold theme
 * and no ad requests.
 */
@RunWith(AppTestRunner.class)
public class PremiumAndAdsTest {
    /**
     * Application context, used for the shadow's started-activity queue and the premium flags.
     */
    private final Application app = ApplicationProvider.getApplicationContext();
    /**
     * Held so tearDown can destroy the service after each test.
     */
    private URLPlayerService player;

    @Before
    public void setUp() throws Exception {
        AppHost.freshDatabase();
        // The server is started before the player service; playerAdContainer calls it again for
        // the base URL of its feed.
        AppHost.server();
        player = AppHost.playerService();
    }

    @After
    public void tearDown() {
        player.onDestroy();
        // The DataStore outlives the test's app in this JVM.
        PreferenceDataManager.setPremium(app, false);
    }

    @Test
    public void promoOpensDialogWithThreePlansAndUncompletedPurchaseLeavesUserFree() throws Exception {
        MenuActivity menu = Robolectric.buildActivity(MenuActivity.class).setup().get();
        // Opens the dialog the way the promo does, then idles 100 ms so the posted show runs
        // before the dialog is looked up.
        menu.openPremiumFromPromo();
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        List<String> texts = ScreenText.texts(dialog.getWindow().getDecorView());
        // The text list is the failure message, so a failing run shows every text the dialog
        // holds.
        assertTrue(texts.toString(), texts.containsAll(List.of("1 month", "12 months", "Lifetime")));

        // No store answers the product query: the plans keep their placeholders and a tap starts
        // no purchase.
        for (int id : new int[]{R.id.price1, R.id.price2, R.id.price3}) {
            PriceView price = dialog.findViewById(id);
            // An ACTION_UP at (1, 1) with a downTime of 0 acts as a tap on each plan; with no
            // product details loaded, none may start a purchase.
            price.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 1, 1, 0));
        }
        idle();
        assertTrue(dialog.isShowing());
        // A null next activity means no purchase flow or other screen was started by the taps.
        assertNull(shadowOf(app).getNextStartedActivity());

        // A purchase the store leaves pending, then one the user cancels.
        java.lang.reflect.Field field = MenuActivity.class.getDeclaredField("premiumHelper");
        field.setAccessible(true);
        // premiumHelper is private, so it is read by reflection to call its Billing callbacks
        // directly.
        PremiumHelper helper = (PremiumHelper) field.get(menu);
        // A purchase built from raw JSON with an empty signature, wrapped in a mutable list for
        // the callback.
        List<Purchase> pending = new ArrayList<>(List.of(new Purchase("{\"productId\":\"remove_ads_lifetime\","
                + "\"purchaseState\":4,\"purchaseToken\":\"token\",\"acknowledged\":false}", "")));
        helper.onPurchasesUpdated(BillingResult.newBuilder().setResponseCode(BillingResponseCode.OK).build(), pending);
        // A cancelled result comes with a null purchase list, which the helper has to accept.
        helper.onPurchasesUpdated(BillingResult.newBuilder().setResponseCode(BillingResponseCode.USER_CANCELED).build(), null);
        // Asks the helper to check premium again after both results, before the flags are read.
        helper.checkPremium(true);
        idle();
        assertFalse(PremiumPreferenceDataManager.isPremium(app));
        // Both flags are checked: the premium library's own store and the copy the app reads.
        assertFalse(PreferenceDataManager.isPremium(app));
        assertFalse(menu.isFinishing());
    }

    @Test
    public void freeUserGetsInterstitialAndPlayerBannerRequests() throws Exception {
        MenuActivity menu = Robolectric.buildActivity(MenuActivity.class).setup().get();
        // A free user's menu has an ad handler, which a premium user's does not.
        assertNotNull(adHandler(menu));
        FrameLayout banner = playerAdContainer(menu);
        // The player's ad container holds an AdView as its first child for a free user.
        assertTrue(banner.getChildAt(0) instanceof AdView);
    }

    @Test
    public void premiumUserGetsGoldThemeAndNoAdRequest() throws Exception {
        // What a completed purchase records; the app reads it at its next start.
        PremiumPreferenceDataManager.setPremium(app, true);
        // The app's onCreate runs again so the flag set in the premium library is read at start,
        // as the next assertion shows.
        app.onCreate();
        assertTrue(PreferenceDataManager.isPremium(app));
        // The chooser is opened directly with its intent instead of through the settings screen.
        Intent chooserIntent = ScoopMySettingsActivity.createIntent(app, "theme");
        ScoopMySettingsActivity chooser = Robolectric.buildActivity(ScoopMySettingsActivity.class, chooserIntent).setup().get();
        RecyclerView flavors = chooser.findViewById(R.id.recycler);
        flavors.measure(0, 0);
        // With no window, the RecyclerView must be measured and laid out by hand, here 1000 by
        // 2000, or no view holder exists for the clicks below.
        flavors.layout(0, 0, 1000, 2000);
        // A premium user gets four flavors; the one at position 3 is the gold theme, as the next
        // assertion checks.
        assertEquals(4, flavors.getAdapter().getItemCount());
        flavors.findViewHolderForAdapterPosition(3).itemView.performClick();
        assertEquals(MainApp.PREMIUM_GOLD_THEME, Scoop.getInstance().getCurrentFlavor().getName());

        MenuActivity menu = Robolectric.buildActivity(MenuActivity.class).setup().get();
        // Compares resolved colorPrimary values, since the menu's theme is otherwise hidden: the
        // menu must match a context themed with the gold style.
        assertEquals(colorPrimary(new ContextThemeWrapper(app, R.style.Theme_TLP_Gold)), colorPrimary(menu));
        assertNull(adHandler(menu));
        // No banner child at all, not just a hidden one.
        assertEquals(0, playerAdContainer(menu).getChildCount());
    }

    /**
     * Reads MenuActivity's private ad handler; null means no interstitial requests are prepared.
     */
    private static Object adHandler(MenuActivity menu) throws ReflectiveOperationException {
        java.lang.reflect.Field field = MenuActivity.class.getDeclaredField("adHandler");
        field.setAccessible(true);
        return field.get(menu);
    }

    /** Opens the player from the menu on the episodes of a feed and returns its ad slot. */
    private FrameLayout playerAdContainer(MenuActivity menu) throws Exception {
        List<Episode> episodes = new ArrayList<>();
        // Episodes come from the local server's feed, so the player has real items to open.
        new StandardPodcastCollector().getPodcastWithEpisodes(AppHost.server().baseUrl() + "feed/byte-sized-tech.xml", episodes);
        PlayerActivity.launch(menu, episodes, false);
        Intent intent = shadowOf(app).getNextStartedActivity();
        // launch may start other screens before the player, so intents are skipped until the
        // PlayerActivity one comes up.
        while (!intent.getComponent().getClassName().equals(PlayerActivity.class.getName()))
            intent = shadowOf(app).getNextStartedActivity();
        PlayerActivity activity = Robolectric.buildActivity(PlayerActivity.class, intent).setup().get();
        // Idles 100 ms so the player's posted work, including its ad slot, runs before the
        // container is returned.
        idle();
        return activity.findViewById(R.id.playerAdContainer);
    }

    private static void idle() {
        // Advances the main looper's clock by 100 ms and runs every task due within it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    private static int colorPrimary(android.content.Context context) {
        TypedValue value = new TypedValue();
        // resolveRefs true follows references, so data holds the final color value to compare.
        context.getTheme().resolveAttribute(R.attr.colorPrimary, value, true);
        return value.data;
    }
}
