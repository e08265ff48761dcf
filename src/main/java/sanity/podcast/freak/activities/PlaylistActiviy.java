/*
 * Shows the user's playlist and subscriptions as two tabs of a pager, using the shared list
 * screen's layout, toolbar and menu. The fragments are added in a fixed order, playlist first, and
 * setUpTabs relies on that order when it labels tab 0 and tab 1.
 */
package sanity.podcast.freak.activities;

import android.os.Bundle;

import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import org.apache.commons.lang3.StringUtils;

import sanity.podcast.freak.R;
import sanity.podcast.freak.fragments.episode.PlaylistEpisodesListFragment;
import sanity.podcast.freak.fragments.podcast.SubPodcastListFragment;

public class PlaylistActiviy extends MyListActivity {

    private PlaylistEpisodesListFragment playlistFragment;
    private SubPodcastListFragment subscriptionsFragment;
    private TabLayout tabLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The pager comes from the layout that the base onCreate set, and the fragment adapter is
        // created there too, so super must run first.
        pager = (ViewPager) findViewById(R.id.pager);


        playlistFragment = PlaylistEpisodesListFragment.newInstance();
        subscriptionsFragment = SubPodcastListFragment.newInstance();

        fragmentAdapter.addFragment(playlistFragment);
        fragmentAdapter.addFragment(subscriptionsFragment);

        pager.setAdapter(fragmentAdapter);

        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float v, int i1) {

            }

            @Override
            public void onPageSelected(int position) {
                // The limit is raised only after the first page change; with two pages, a limit of
                // 3 keeps both in memory.
                pager.setOffscreenPageLimit(3);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        setUpTabs();

        getSupportActionBar().setTitle(StringUtils.capitalize(getResources().getString(R.string.my_playlist)));
    }



    protected void setUpTabs() {
        tabLayout = (TabLayout) findViewById(R.id.tabs);
        // setupWithViewPager builds one tab per adapter page, so it must follow setAdapter, or
        // getTabAt would find no tabs.
        tabLayout.setupWithViewPager(pager);
        tabLayout.getTabAt(0).setText(R.string.my_playlist);
        tabLayout.getTabAt(1).setText(R.string.subscriptions);
    }

}
