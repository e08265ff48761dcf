/*
 * Builds the main screen: a bottom navigation bar whose listener swaps the page in
 * fragment_container, options that start the search, playlist and settings screens, and an
 * interstitial handler for users without premium. On a fresh start it picks the first page from
 * the intent's action, checks purchases and shows either the changelog or the rate dialog. After
 * recreation it only reconnects the restored home page to the interstitial callback.
 */
package sanity.podcast.freak.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.alrirel.premium.PremiumHelper;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import ad.handling.AdMobHandler;
import ad.handling.AdUtils;
import sanity.podcast.freak.ChangelogDialogMaker;
import sanity.podcast.freak.CommonConstants;
import sanity.podcast.freak.CommonOperations;
import sanity.podcast.freak.PreferenceDataManager;
import sanity.podcast.freak.R;
import sanity.podcast.freak.RateDialog;
import sanity.podcast.freak.databinding.MenuActivityBinding;
import sanity.podcast.freak.fragments.MenuListFragment;
import sanity.podcast.freak.fragments.TabFragment;
import sanity.podcast.freak.fragments.TabFragment.FragmentName;

/**
 * Main screen: the toolbar, the bottom navigation between the Compose home and the tab pages,
 * and the mini player. The action COLLECT_NEW_ACTION opens the discover page.
 */
public class MenuActivity extends MyActivity {

    public static final String COLLECT_NEW_ACTION = CommonConstants.COLLECT_NEW_ACTION;
    // Ad unit of the interstitial shown from the home page; free users only.
    private static final String INTERSTITIAL_ID = "ca-app-pub-0000000000000000/0000000000";

    /**
     * Tab the next page opens on; reset to 0 once that page is shown.
     */
    public int startPage = 0;
    public BottomNavigationView navigationView;
    /**
     * Created only on a fresh start or when the promo opens; otherwise null, which onDestroy and
     * openPremiumFromPromo check.
     */
    private PremiumHelper premiumHelper;
    /**
     * Null when the premium flag was set at creation, which turns showInterstitial into a no-op.
     */
    private AdMobHandler adHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MenuActivityBinding binding = MenuActivityBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());
        setSupportActionBar((Toolbar) binding.toolbar.getRoot());

        if (!PreferenceDataManager.isPremium(this))
            adHandler = new AdMobHandler(this, INTERSTITIAL_ID);

        navigationView = binding.navigation;
        navigationView.setOnItemSelectedListener(item -> {
            showPage(item.getItemId());
            return true;
        });
        if (savedInstanceState == null) {
            // Selecting the item runs the listener above, which builds the first page. On
            // recreation this is skipped, because the fragment manager restores the page itself.
            navigationView.setSelectedItemId(COLLECT_NEW_ACTION.equals(getIntent().getAction())
                    ? R.id.discoverCard : R.id.homeCard);
            // The store's purchases set or clear the premium flag; the screen is recreated on a change.
            premiumHelper = new PremiumHelper(this, null);
            premiumHelper.checkPremium(true);
            if (ChangelogDialogMaker.isFirstRun(this))
                ChangelogDialogMaker.show(this);
            else
                RateDialog.showAfterCount(this, 5);
        } else {
            Fragment current = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
            // The restored home page is a new instance, so its interstitial callback is set again.
            if (current instanceof MenuListFragment)
                ((MenuListFragment) current).setShowInterstitialCallback(this::showInterstitial);
        }
    }

    private void showPage(int itemId) {
        Fragment fragment;
        if (itemId == R.id.subCard) {
            fragment = TabFragment.newInstance(startPage, FragmentName.NEW_SUBSCRIBED,
                    FragmentName.UNFINISHED, FragmentName.SUBS, FragmentName.DOWNLOADED,
                    FragmentName.DOWNLOADING);
        } else if (itemId == R.id.discoverCard) {
            fragment = TabFragment.newInstance(startPage, FragmentName.POPULAR,
                    FragmentName.TRENDING, FragmentName.POPULAR_EPISODES, FragmentName.RECENT);
        } else {
            MenuListFragment home = MenuListFragment.newInstance();
            home.setShowInterstitialCallback(this::showInterstitial);
            fragment = home;
        }
        // Reset after use, so a page opened later from the bar starts on its first tab unless
        // startPage is set again before selecting it.
        startPage = 0;
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragment_container, fragment)
                .commit();
    }

    private void showInterstitial() {
        // Shows an ad only when a handler exists and AdUtils allows it for the value 12.
        if (adHandler != null && AdUtils.shouldShowInterstitialAds(this, 12))
            adHandler.showInterstitial(true);
    }

    /**
     * Opens the remove-ads dialog from the home page's premium promo.
     */
    public void openPremiumFromPromo() {
        // Made here when the screen was recreated, since onCreate sets the field only on a fresh
        // start.
        if (premiumHelper == null)
            premiumHelper = new PremiumHelper(this, null);
        premiumHelper.show();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_search)
            CommonOperations.startActivity(this, new Intent(this, SearchActivity.class));
        else if (id == R.id.action_playlist)
            CommonOperations.startActivity(this, new Intent(this, PlaylistActiviy.class));
        else if (id == R.id.action_settings)
            CommonOperations.startActivity(this, new Intent(this, PrefsActivity.class));
        else
            return super.onOptionsItemSelected(item);
        // Each of the three handled items returns true here; any other id goes to the superclass.
        return true;
    }

    @Override
    protected void onDestroy() {
        // Releases the purchase connection before the activity is torn down.
        if (premiumHelper != null)
            premiumHelper.stopConnection();
        super.onDestroy();
    }
}
