/*
 * Shows the menu as Compose content inside a view-binding layout and reloads the shared
 * activity-scoped PodcastViewModel's lists on every resume. onViewCreated creates the placeholder
 * emptyView, sets the Compose content, then gets the view model. onResume calls refreshData, which
 * does nothing until the fragment is added.
 */
package sanity.podcast.freak.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.ViewModelProvider
import sanity.podcast.freak.R
import sanity.podcast.freak.databinding.FragmentMenuListBinding
import sanity.podcast.freak.viewmodels.PodcastViewModel

class MenuListFragment : MyFragment() {

    internal lateinit var binding: FragmentMenuListBinding
    internal lateinit var viewModel: PodcastViewModel

    internal lateinit var emptyView: View

    /**
     * This stays a no-op until setShowInterstitialCallback replaces it.
     */
    private var interstitialCallback: HomeFragment.ShowInterstitialCallback = HomeFragment.ShowInterstitialCallback { }

    private fun setupComposeView() {
        binding.composeView.apply {
            setContent {
                MenuScreen(viewModel)
                // This runs inside the composable, so each composition hides nestedScrollView and
                // the Compose view is the only visible list.
                binding.nestedScrollView.visibility = View.GONE
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        this.binding = FragmentMenuListBinding.inflate(layoutInflater)
        return binding.root
    }

    override fun onResume() {
        super.onResume()
        refreshData()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // This blank placeholder is what ShowCheckInternetConnectionViewCallback removes from
        // binding.parent when a network returns.
        emptyView = View(context)

        setupComposeView()

        // viewModel is assigned only when an activity is attached, but refreshData and the
        // connectivity callback read this lateinit field regardless.
        if (activity != null) {
            viewModel = ViewModelProvider(
                requireActivity(),
                ViewModelProvider.AndroidViewModelFactory(requireActivity().application)
            ).get(PodcastViewModel::class.java)
        }
    }

    fun refreshData() {
        if (!isAdded) {
            return
        }
        viewModel.loadContinueEpisodes()
        // A null list gives null != 0, which is true, so podcasts-for-you reload unless the
        // current list is known to be empty.
        if (viewModel.podcastsForYou.value?.size != 0) {
            viewModel.loadPodcastsForYou()
        }
        viewModel.loadDownloadedEpisodes()
        viewModel.loadSubscribedEpisodes()
    }

    companion object {

        /**
         * Use this factory method to create a new instance of
         * this fragment.
         *
         * @return A new instance of fragment MenuListFragment.
         */
        @JvmStatic
        fun newInstance(): MenuListFragment {
            val fragment = MenuListFragment()
            return fragment
        }
    }

    fun setShowInterstitialCallback(showInterstitialCallback: HomeFragment.ShowInterstitialCallback) {
        this.interstitialCallback = showInterstitialCallback
    }

    override fun getFragmentNameRes(): Int {
        return R.string.app_name
    }

}
