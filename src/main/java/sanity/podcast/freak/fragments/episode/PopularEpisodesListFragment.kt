/*
 * Loads popular episodes for a category by sending three requests that begin 1, 6 and 30 days
 * back, and merges the replies as they arrive. counter counts the requests still open:
 * loadEpisodes raises it once per request, and mergeFoundEpisodes lowers it once per reply or
 * error on the UI thread. Only when it reaches zero is the combined list sorted, swapped for
 * stored user data where that exists, and shown. If nothing came back and no request failed, one
 * more 30-day request in "en" is tried, once per fragment instance.
 */
package sanity.podcast.freak.fragments.episode

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.collection.ArrayMap
import sanity.itunespodcastcollector.podcast.data.Episode
import sanity.itunespodcastcollector.podcast.data.Podcast
import sanity.podcast.freak.PreferenceDataManager
import sanity.podcast.freak.R
import sanity.podcast.freak.UserDataManager
import sanity.podcast.freak.my.server.RetrofitHandler
import timber.log.Timber
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Calendar
import java.util.Date
import java.util.Locale

class PopularEpisodesListFragment : EpisodeListFragment() {

    /**
     * Read from the arguments; a null value is turned into "" before any request is sent.
     */
    private var categoryId: String? = null
    /**
     * Collects the results of every reply in one load; it is reset at the start of each load.
     */
    var foundEpisodes = ArrayList<Episode>()
    /**
     * Set when any reply fails, but checked only once every request is done.
     */
    private var connectionFailed = false
    /**
     * Never reset, so the English fallback runs at most once per fragment instance.
     */
    private var fallbackTried = false
    /**
     * Number of requests whose reply has not been merged yet. It must be 0 when a load starts.
     */
    var counter = 0

    /**
     * Returns a copy, so changes made by the caller do not alter the shown list.
     */
    override fun getDefaultEpisodeList(): MutableList<Episode> {
        return ArrayList(episodeList)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = super.onCreateView(inflater, container, savedInstanceState)

        categoryId = requireArguments().getString("categoryId")

        recyclerView.addItemDecoration(headersDecoration)
        decorated = true
        // Sort 1 is applied through sort(currentSortId, false) after the replies are merged.
        currentSortId = 1

        return view
    }

    override fun onResume() {
        super.onResume()

        setHeader(false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val language = activity?.applicationContext?.let { PreferenceDataManager.getCountryLanguage(it) } ?: Locale.getDefault().language
        // Skipped when episodeList already holds items, so recreating the view does not fetch
        // again.
        if (episodeList.isEmpty()) {
            loadEpisodes(language)
        }
    }

    private fun loadEpisodes(language: String) {
        foundEpisodes = ArrayList()
        connectionFailed = false
        progressBar.visibility = View.VISIBLE
        if (categoryId == null) {
            categoryId = ""
        }
        Timber.d(categoryId)
        Timber.d(language)

        // The counter goes up once for each of the three requests; the list is shown only when all
        // three have been merged.
        val handler = RetrofitHandler(activity)
        requestEpisodes(language, handler, -1)
        counter++
        requestEpisodes(language, handler, -6)
        counter++
        requestEpisodes(language, handler, -30)
        counter++
    }

    // Asks for the most voted episodes starting dayOffset days back from today
    private fun requestEpisodes(language: String, handler: RetrofitHandler, dayOffset: Int) {
        val today = Date()
        val d = Calendar.getInstance()
        d.time = today
        d.add(Calendar.DATE, dayOffset)

        // Locale.US keeps the date digits in ASCII whatever the device locale is.
        val dateString = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(d.time)
        Timber.d("dateString $dateString")

        // The fourth argument is -dayOffset + 2, which is 3, 8 and 32 for offsets -1, -6 and -30.
        handler.getMostVotedEpisodes(dateString, categoryId, language, -dayOffset + 2, { episodes -> onEpisodesReceived(episodes) }, { onEpisodesError() })
    }

    private fun onEpisodesError() {
        activity?.runOnUiThread {
            // The fragment may have been detached by the time the posted block runs. In that case
            // nothing is merged and counter stays above zero.
            if (activity == null) return@runOnUiThread

            connectionFailed = true
            // A failure is merged as an empty reply, so the counter still goes down and the other
            // replies can finish the load.
            mergeFoundEpisodes(arrayListOf())
        }
    }

    private fun onEpisodesReceived(episodes: List<Episode>) {
        activity?.runOnUiThread {
            if (activity == null) return@runOnUiThread

            mergeFoundEpisodes(ArrayList(episodes))
        }

    }

    private fun mergeFoundEpisodes(episodes: ArrayList<Episode>) {
        // Drops episodes that an earlier reply already returned, using the equality defined by
        // Episode.
        episodes.removeAll(foundEpisodes)

        // Maps feedUrl to the first Podcast already found, so new episodes of the same feed share
        // that one Podcast object. Podcasts that only appear in this batch are not shared with
        // each other.
        val map = ArrayMap<String, Podcast>()
        for (e in foundEpisodes) {
            e.podcast?.let {
                if (!map.containsKey(it.feedUrl)) {
                    map[it.feedUrl] = it
                }
            }
        }
        for (e in episodes) {
            e.podcast?.let {
                val podcast = map[it.feedUrl]
                if (podcast != null) {
                    e.podcast = podcast
                }
            }
        }
        foundEpisodes.addAll(episodes)
        counter--

        if (counter == 0) {
            if (foundEpisodes.isEmpty()) {
                if (connectionFailed) {
                    showConnectionError()
                } else if (!fallbackTried) {
                    fallbackTried = true
                    // Raised before the request is sent, so its reply brings counter back to zero
                    // and ends the load.
                    counter++
                    requestEpisodes("en", RetrofitHandler(activity), -30)
                } else {
                    progressBar.visibility = View.GONE
                    handleEmptyState()
                }
            } else {
                val d = Calendar.getInstance()
                // Orders the episodes by their date type relative to now before the chosen sort is
                // applied.
                foundEpisodes.sortWith(compareBy { it.getDateType(d) })
                progressBar.visibility = View.GONE

                val realm = UserDataManager.getUniqueInstance(activity)

                for (e in foundEpisodes) {
                    var episode = e
                    realm.getEpisodeData(e)?.let {
                        // The detached copy stays usable after finishUniqueRealm closes the
                        // instance below.
                        val copy = realm.copyFromRealm(it)
                        if (copy != null) {
                            episode = copy
                        }
                    }
                    episodeList.add(episode)
                }
                sort(currentSortId, false)
                notifyDataSetChanged()
                realm.finishUniqueRealm()
                handleEmptyState()
            }
        }
    }

    /**
     * Episodes are not removed from this list when the base class reports a removal.
     */
    override fun onEpisodeRemovedFromList(episode: Episode) {}

    override fun updateEpisodeList() {
        // Replaces each item in place with its stored user data where that exists, keeping the
        // positions the same.
        for (i in 0 until episodeList.size) {
            val episode = episodeList[i]
            userDataManager.getEpisodeData(episode)?.let {
                episodeList[i] = it
            }
        }
        notifyDataSetChanged()
    }

    override fun getFragmentNameRes(): Int {
        return R.string.popular
    }

    companion object {
        @JvmStatic
        fun newInstance(categoryId: String?): PopularEpisodesListFragment {
            val episodesListFragment = PopularEpisodesListFragment()
            val args = Bundle()
            args.putString("categoryId", categoryId)
            episodesListFragment.arguments = args

            return episodesListFragment
        }
    }


}
