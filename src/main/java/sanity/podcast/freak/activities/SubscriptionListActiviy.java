/*
 * Shows the user's subscriptions as three swipeable tabs: new episodes, unfinished episodes and
 * subscribed podcasts. onCreate creates the three list fragments and adds them to the inherited
 * fragmentAdapter. It attaches that adapter to the pager, labels the tabs and sets the action bar
 * title. The order of the addFragment calls fixes the tab indexes, so index 0 is new episodes, 1
 * is unfinished and 2 is subscriptions.
 */
package sanity.podcast.freak.activities;

import android.os.Bundle;

import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import org.apache.commons.lang3.StringUtils;

import sanity.podcast.freak.R;
import sanity.podcast.freak.fragments.episode.NewSubscribedEpisodesListFragment;
import sanity.podcast.freak.fragments.episode.UnfinishedEpisodesListFragment;
import sanity.podcast.freak.fragments.podcast.SubPodcastListFragment;

public class SubscriptionListActiviy extends MyListActivity {

    private ViewPager pager;
    private TabLayout tabLayout;

    private NewSubscribedEpisodesListFragment newEpisodesFragment;
    private UnfinishedEpisodesListFragment unfinishedEpisodesFragment;
    private SubPodcastListFragment subscribedPodcastsFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        pager = findViewById(R.id.pager);
        newEpisodesFragment = NewSubscribedEpisodesListFragment.newInstance();
        unfinishedEpisodesFragment = UnfinishedEpisodesListFragment.newInstance();
        subscribedPodcastsFragment = SubPodcastListFragment.newInstance();

        // These additions must stay in this order, because setUpTabs labels the tabs by position.
        fragmentAdapter.addFragment(newEpisodesFragment);
        fragmentAdapter.addFragment(unfinishedEpisodesFragment);
        fragmentAdapter.addFragment(subscribedPodcastsFragment);

        pager.setAdapter(fragmentAdapter);
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // Until a page is selected, the pager keeps its default offscreen limit, so the
                // third page may not be built yet. After any selection, a limit of 3 keeps all
                // three pages alive.
                pager.setOffscreenPageLimit(3);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
        // This call must follow setAdapter, since the tab layout creates its tabs from the pager's
        // adapter.
        setUpTabs();
        getSupportActionBar().setTitle(StringUtils.capitalize(getResources().getString(R.string.my_podcasts)));

    }



    protected void setUpTabs() {
        tabLayout = findViewById(R.id.tabs);
        tabLayout.setupWithViewPager(pager);
        // getTabAt returns null for a missing index, so these calls rely on exactly the three
        // fragments added above.
        tabLayout.getTabAt(0).setText(R.string.new_string);
        tabLayout.getTabAt(1).setText(R.string.unfinished);
        tabLayout.getTabAt(2).setText(R.string.subs);
    }

}
