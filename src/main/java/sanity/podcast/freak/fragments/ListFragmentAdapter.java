/*
 * Supplies pager pages from a list filled through addFragment: the page count is the list size,
 * and page n is the n-th fragment added. Adding a fragment does not notify the pager by itself.
 */
package sanity.podcast.freak.fragments;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.ArrayList;
import java.util.List;

public class ListFragmentAdapter extends FragmentPagerAdapter {
    List fragments = new ArrayList();

    public ListFragmentAdapter(FragmentManager fm) {
        super(fm);

    }

    public void addFragment(Fragment fragment) {
        fragments.add(fragment);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }

    @Override
    public Fragment getItem(int position) {
        return ((Fragment)fragments.get(position));
    }
}
