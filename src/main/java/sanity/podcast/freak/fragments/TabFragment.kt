/*
 * Builds a tabbed pager whose pages are picked by the FragmentName values passed in at creation.
 * The newInstance overloads store the tab list, a category string and a start page in the
 * arguments Bundle. onCreateView reads them back, makes one child fragment per name through
 * createFragment, and gives the children and their titles to Adapter. The TabLayout follows the
 * pager through setupWithViewPager. FragmentName is Parcelable by its ordinal, so the tab list can
 * be stored in the Bundle as a parcelable array.
 */
package sanity.podcast.freak.fragments

import android.os.Bundle
import android.os.Parcel
import android.os.Parcelable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import sanity.podcast.freak.R
import sanity.podcast.freak.fragments.episode.DownloadedEpisodesListFragment
import sanity.podcast.freak.fragments.episode.DownloadingInProgressEpisodesListFragment
import sanity.podcast.freak.fragments.episode.NewSubscribedEpisodesListFragment
import sanity.podcast.freak.fragments.episode.PopularEpisodesListFragment
import sanity.podcast.freak.fragments.episode.RecentEpisodesListFragment
import sanity.podcast.freak.fragments.episode.UnfinishedEpisodesListFragment
import sanity.podcast.freak.fragments.podcast.PopularPodcastListFragment
import sanity.podcast.freak.fragments.podcast.SubPodcastListFragment
import sanity.podcast.freak.fragments.podcast.TrendingPodcastListFragment

class TabFragment : MyFragment() {

    /**
     * Assigned in onCreateView before populateAdapter reads it, so reading it before the view
     * exists throws.
     */
    lateinit var viewPager: ViewPager

    /**
     * Each enum constant has its own branch, so the result is never null here. Only the popular,
     * trending and recent lists receive the category; the other lists take no argument.
     */
    private fun createFragment(name: FragmentName, category: String): MyFragment? {
        return when (name) {
            FragmentName.NEW_SUBSCRIBED -> NewSubscribedEpisodesListFragment.newInstance()
            FragmentName.UNFINISHED -> UnfinishedEpisodesListFragment.newInstance()
            FragmentName.SUBS -> SubPodcastListFragment.newInstance()
            FragmentName.DOWNLOADED -> DownloadedEpisodesListFragment.newInstance()
            FragmentName.DOWNLOADING -> DownloadingInProgressEpisodesListFragment.newInstance()
            FragmentName.POPULAR -> PopularPodcastListFragment.newInstance(category)
            FragmentName.POPULAR_EPISODES -> PopularEpisodesListFragment.newInstance(category)
            FragmentName.TRENDING -> TrendingPodcastListFragment.newInstance(category)
            FragmentName.RECENT -> RecentEpisodesListFragment.newInstance(category)
        }
    }

    /**
     * Uses childFragmentManager so the pages are nested in this fragment. Tab order follows the
     * order of the array, and each title comes from that child's own getFragmentNameRes.
     */
    private fun populateAdapter(view: View, fragments: Array<FragmentName>, category: String) {
        val adapter = Adapter(childFragmentManager)

        for (fragmentName in fragments) {
            val fragment = createFragment(fragmentName, category)
            if (fragment != null) {
                adapter.addFragment(fragment, view.resources.getString(fragment.getFragmentNameRes()))
            }
        }
        // The adapter is attached only after every page is added, so the pager's first getCount
        // already sees the full list.
        viewPager.adapter = adapter
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_tab, container, false)

        viewPager = view.findViewById(R.id.viewpager)
        // Entries that are not FragmentName are dropped, and a missing argument gives an empty
        // array, which means no tabs.
        val fragments = arguments?.getParcelableArray("fragments")?.mapNotNull { it as? FragmentName }?.toTypedArray() ?: emptyArray()
        val category = arguments?.getString("category") ?: ""
        val startPage = arguments?.getInt("startPage") ?: 0
        val tabs = view.findViewById<TabLayout>(R.id.result_tabs)

        // Set up before the adapter exists; the TabLayout fills its tabs when populateAdapter
        // later assigns the adapter to the pager.
        tabs.setupWithViewPager(viewPager)

        populateAdapter(view, fragments, category)

        // Index 0 is the pager's default, so only another page needs selecting; for example,
        // startPage 2 opens the third tab.
        if (startPage != 0) {
            viewPager.currentItem = startPage
        }
        return view
    }

    /**
     * Title shown when this fragment is itself used as a page of another pager.
     */
    override fun getFragmentNameRes(): Int {
        return R.string.app_name
    }

    /**
     * Holds ready-made fragment instances in two parallel lists.
     * BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT lets only the visible page reach the resumed state.
     */
    class Adapter(manager: FragmentManager) : FragmentPagerAdapter(manager, FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
        private val fragments = ArrayList<Fragment>()
        private val titles = ArrayList<String>()

        /**
         * Adding to both lists together keeps them the same length, so getPageTitle(position)
         * matches getItem(position).
         */
        fun addFragment(fragment: Fragment, title: String) {
            fragments.add(fragment)
            titles.add(title)
        }

        override fun getCount(): Int {
            return fragments.size
        }

        override fun getItem(position: Int): Fragment {
            return fragments[position]
        }

        override fun getPageTitle(position: Int): CharSequence {
            return titles[position]
        }
    }

    /**
     * Parcelled as its ordinal and rebuilt by indexing values(), so reordering or inserting
     * constants changes what a stored ordinal maps to.
     */
    enum class FragmentName : Parcelable {
        NEW_SUBSCRIBED,
        UNFINISHED,
        SUBS,
        DOWNLOADED,
        DOWNLOADING,
        POPULAR,
        TRENDING,
        RECENT,
        POPULAR_EPISODES;

        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.writeInt(ordinal)
        }

        override fun describeContents(): Int {
            return 0
        }

        /**
         * Named CREATOR so that Android finds the static CREATOR field it needs to unparcel these
         * values.
         */
        companion object CREATOR : Parcelable.Creator<FragmentName> {
            override fun createFromParcel(parcel: Parcel): FragmentName {
                return values()[parcel.readInt()]
            }

            override fun newArray(size: Int): Array<FragmentName?> {
                return arrayOfNulls(size)
            }
        }

    }

    companion object {
        @JvmStatic
        fun newInstance(vararg fragments: FragmentName): TabFragment {
            // Every overload passes its defaults on to the last one; for example,
            // newInstance(SUBS) gives category "" and start page 0.
            return newInstance("", 0, *fragments)
        }

        @JvmStatic
        fun newInstance(startPage: Int = 0, vararg fragments: FragmentName): TabFragment {
            return newInstance("", startPage, *fragments)
        }

        @JvmStatic
        fun newInstance(category: String, vararg fragments: FragmentName): TabFragment {
            return newInstance(category, 0, *fragments)
        }

        @JvmStatic
        fun newInstance(category: String, startPage: Int = 0, vararg fragments: FragmentName): TabFragment {
            val frag = TabFragment()
            val bundle = Bundle()
            bundle.putParcelableArray("fragments", fragments)
            bundle.putString("category", category)
            bundle.putInt("startPage", startPage)
            frag.arguments = bundle

            return frag
        }
    }
}
