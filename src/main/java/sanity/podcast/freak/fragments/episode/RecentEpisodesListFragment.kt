/*
 * Shows recent episodes for an optional category, fetched from the server (up to 55 results) in
 * the user's country language, with a retry in English when nothing comes back. onCreateView reads
 * the category argument and sets up the header decoration and sort id. onActivityCreated starts a
 * load only while the list is empty. The network callback moves to the UI thread, replaces each
 * episode with its stored user-data copy where one exists, and appends it. updateEpisodeList later
 * refreshes the entries in place from the same stored data.
 */
package sanity.podcast.freak.fragments.episode

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.compose.runtime.internal.StabilityInferred
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import sanity.itunespodcastcollector.podcast.data.Episode
import sanity.podcast.freak.PreferenceDataManager
import sanity.podcast.freak.R
import sanity.podcast.freak.UserDataManager
import sanity.podcast.freak.my.server.RetrofitHandler
import timber.log.Timber

@StabilityInferred(parameters = 0)
class RecentEpisodesListFragment : EpisodeListFragment() {
    override fun getFragmentNameRes(): Int {
        return R.string.recent
    }

    override fun onEpisodeRemovedFromList(episode: Episode) {}
    private var categoryId: String? = null
    private var remoteConfig: FirebaseRemoteConfig? = null
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val rootView = super.onCreateView(inflater, container, savedInstanceState)
        // The argument may be missing, so categoryId can be null here; loadEpisodes replaces null
        // with an empty string before the value is passed on with !!.
        categoryId = arguments?.getString("categoryId")
        recyclerView.addItemDecoration(headersDecoration)
        decorated = true
        currentSortId = 1
        remoteConfig = FirebaseRemoteConfig.getInstance()
        return rootView
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        val context = requireActivity()
        val language = PreferenceDataManager.getCountryLanguage(context)
        // Loading only into an empty list keeps a recreated activity from fetching and appending
        // the same episodes a second time.
        if (episodeList.isEmpty()) {
            loadEpisodes(language)
        }
    }

    private fun loadEpisodes(language: String?) {
        progressBar.visibility = View.VISIBLE
        // This makes the categoryId!! below unable to throw.
        if (categoryId == null) {
            categoryId = ""
        }
        Timber.d(categoryId)
        Timber.d(language)
        val retrofitHandler = RetrofitHandler(requireActivity())
        retrofitHandler.searchDetailedEpisodes(
            "",
            categoryId!!,
            language,
            55,
            null,
            {
                postSearchResults(
                    this,
                    language,
                    it
                )
            }, null)
    }

    /**
     * Each entry that has stored user data is swapped for that data in place, so the list's size
     * and order stay the same. Entries without stored data are left unchanged.
     */
    override fun updateEpisodeList() {
        var i = 0
        val count = episodeList.size
        while (i < count) {
            val ed = userDataManager.getEpisodeData(episodeList[i])
            if (ed != null) {
                episodeList[i] = ed
            }
            i++
        }
        notifyDataSetChanged()
    }

    /**
     * Returns a copy, so callers that sort or filter it leave episodeList untouched.
     */
    override fun getDefaultEpisodeList(): List<Episode> {
        return ArrayList(episodeList)
    }

    companion object {
        fun newInstance(categoryId: String): RecentEpisodesListFragment {
            val args = Bundle()
            val fragment =
                RecentEpisodesListFragment()
            args.putString("categoryId", categoryId)
            fragment.arguments = args
            return fragment
        }

        private fun postSearchResults(
            fragment: RecentEpisodesListFragment, language: String?,
            episodes: List<Episode>
        ) {
            val activity = fragment.activity
            activity?.runOnUiThread { addSearchResults(fragment, episodes, language) }
        }

        private fun addSearchResults(
            fragment: RecentEpisodesListFragment, episodes: List<Episode>,
            language: String?
        ) {
            // Results that arrive after the fragment has detached are dropped.
            if (fragment.activity == null) {
                return
            }
            // Nothing found for the user's language: retry with English
            if (episodes.isEmpty() && language != "en") {
                fragment.loadEpisodes("en")
                return
            }
            fragment.progressBar.visibility = View.GONE
            if (fragment.activity != null) {
                val udManager =
                    UserDataManager.getUniqueInstance(fragment.requireActivity())
                for (episode in episodes) {
                    var e: Episode? = episode
                    val ed = udManager.getEpisodeData(e!!)
                    if (ed != null) {
                        // Stored data is copied out of Realm before finishUniqueRealm is called
                        // below, and that copy takes the place of the server's episode.
                        e = udManager.copyFromRealm(ed)
                    }
                    fragment.episodeList.add(e)
                    fragment.notifyDataSetChanged()
                }
                udManager.finishUniqueRealm()
            }
        }
    }
}
