/*
 * Exposes episode lists and podcast suggestions as LiveData for a screen. The episode lists come
 * from the local user store through UserDataManager and are copied out of Realm. Podcast
 * suggestions fall back to the popular-podcast collector when stored data is too thin. Each lazy
 * LiveData is filled by its load method the first time it is read, and the same methods can be
 * called again to refresh it. Store access reopens UserDataManager if it was closed, network
 * fetches run on Dispatchers.IO, and onCleared finishes the shared Realm.
 */
package sanity.podcast.freak.viewmodels

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.socks.library.KLog
import java.io.IOException
import java.util.Collections
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import sanity.itunespodcastcollector.podcast.collector.PopularPodcastCollector
import sanity.itunespodcastcollector.podcast.data.Episode
import sanity.itunespodcastcollector.podcast.data.Podcast
import sanity.podcast.freak.CommonOperations
import sanity.podcast.freak.PreferenceDataManager
import sanity.podcast.freak.R
import sanity.podcast.freak.UserDataManager
import timber.log.Timber

class PodcastViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * This is a var because each loader replaces it with a fresh unique instance when the current
     * one reports isClosed.
     */
    var userDataManager: UserDataManager = UserDataManager.getUniqueInstance(application)
    /**
     * This is read once at construction. fetchPopularPodcasts reads the country again on every
     * call instead of using this field.
     */
    private val countryLanguage = PreferenceDataManager.getCountryLanguage(application)

    // Segmented live data, loaded on first access
    val subscribedEpisodes: MutableLiveData<List<Episode>> by lazy {
        // The loader runs synchronously inside the lazy initializer and assigns value. The first
        // access must therefore happen on the main thread.
        MutableLiveData<List<Episode>>().also { loadSubscribedEpisodes(it) }
    }
    val downloadedEpisodes: MutableLiveData<List<Episode>> by lazy {
        MutableLiveData<List<Episode>>().also { loadDownloadedEpisodes(it) }
    }
    val continueEpisodes: MutableLiveData<List<Episode>> by lazy {
        MutableLiveData<List<Episode>>().also { loadContinueEpisodes(it) }
    }
    val podcastsForYou: MutableLiveData<List<Podcast>> by lazy {
        MutableLiveData<List<Podcast>>().also { loadPodcastsForYou(it) }
    }
    // Popular episodes collected from the database
    val popularEpisodesFromDB: LiveData<List<Episode>> = PodcastRepository.getPopularEpisodesFromDB()

    // podcastsByTags is filled by fetchPodcastsByTags
    val podcastsByTags by lazy { MutableLiveData<LinkedHashMap<String, List<Podcast>>>() }

    /**
     * finishUniqueRealm runs first, so the isClosed check that follows can obtain a fresh instance
     * before the subscribed episodes are queried.
     */
    fun loadSubscribedEpisodes(liveData: MutableLiveData<List<Episode>> = subscribedEpisodes) {
        userDataManager.finishUniqueRealm()
        if (userDataManager.isClosed) userDataManager = UserDataManager.getUniqueInstance(getApplication())
        // copyFromRealm detaches the results, so the list stays usable after onCleared finishes
        // the Realm.
        liveData.value = userDataManager.copyFromRealm(userDataManager.getNewSubscribedEpisodes(MAX_EPISODE_NUMBER, true))
    }

    fun loadDownloadedEpisodes(liveData: MutableLiveData<List<Episode>> = downloadedEpisodes) {
        if (userDataManager.isClosed) userDataManager = UserDataManager.getUniqueInstance(getApplication())
        liveData.value = userDataManager.copyFromRealm(userDataManager.getDownloadedEpisodesData(MAX_EPISODE_NUMBER))
    }

    fun loadContinueEpisodes(liveData: MutableLiveData<List<Episode>> = continueEpisodes) {
        if (userDataManager.isClosed) userDataManager = UserDataManager.getUniqueInstance(getApplication())
        liveData.value = userDataManager.copyFromRealm(userDataManager.getUnfinishedEpisodesData(MAX_EPISODE_NUMBER))
    }

    fun removeFromContinue(episode: Episode) {
        if (userDataManager.isClosed) userDataManager = UserDataManager.getUniqueInstance(getApplication())
        userDataManager.removeUserEpisodeData(episode)
        // Referencing continueEpisodes here creates it if it was never read. In that case the list
        // is loaded once by the lazy initializer and again by this call.
        loadContinueEpisodes()
    }
    // Loads the popular episodes for the country and the last listened genre
    fun loadPopularEpisodesFromDB(limit: Int) {
        PodcastRepository.loadPopularEpisodesFromDB(countryLanguage, lastListenedGenreTag(), limit)
    }

    /**
     * genreId of the most-recently-listened podcast that still has unfinished episodes.
     *
     * Only ids present in [R.array.categories_id_array] are considered.
     */
    private fun lastListenedGenreTag(): String = try {
        if (userDataManager.isClosed) userDataManager = UserDataManager.getUniqueInstance(getApplication())
        val categoryIds = getApplication<Application>().resources
            .getStringArray(R.array.categories_id_array).toSet()
        // At most 20 unfinished episodes are scanned, in the order getUnfinishedEpisodesData
        // returns them. The first podcast with a known category decides the tag.
        val scanned = userDataManager.getUnfinishedEpisodesData(20)
        val hit = scanned
            .asSequence()
            .mapNotNull { it.podcast }
            .mapNotNull { podcast ->
                (podcast.genreIds?.split(",").orEmpty().map { it.trim() } + (podcast.genreId ?: ""))
                    .filter { it.isNotEmpty() }
                    .firstOrNull { it in categoryIds }
                    ?.let { podcast to it }
            }
            .firstOrNull()
        // When no scanned podcast has a known category, the tag is the empty string.
        hit?.second.orEmpty()
            .also { Timber.d("lastListenedGenreTag podcast=${hit?.first?.collectionName} -> tag=$it (scanned ${scanned.size})") }
    } catch (e: Exception) {
        // Any failure, including a failed reopen of the store, yields an empty tag instead of
        // propagating.
        Timber.w(e, "lastListenedGenreTag failed")
        ""
    }

    /**
     * Loads a few random popular podcasts for the given genre tag
     *
     * @return List of [Podcast]
     */
    private fun fetchPopularPodcasts(tag: String): List<Podcast> {
        return try {
            val popularPodcastCollector = PopularPodcastCollector()
            val country = PreferenceDataManager.getCountryLanguage(getApplication())
            CommonOperations.crashLog("country = $country")
            CommonOperations.crashLog("tag = $tag")
            // Up to 16 results are requested. Only the first 12 are used, and 4 of those are
            // returned at random.
            val podcasts = popularPodcastCollector.getPopularPodcast(country, tag, 16)

            // Shuffle podcasts and take randomly podcasts
            val podcastToLoad = podcasts.take(12)
            // take returns a new list, so the shuffle leaves podcasts untouched. If fewer than 4
            // podcasts come back, all of them are returned.
            Collections.shuffle(podcastToLoad)
            podcastToLoad.take(4).also { feed ->
                feed.forEach { podcast ->
                    podcast.loadColors()
                }
            }
        } catch (e: IOException) {
            // Only IOException and ClassCastException become an empty list. Other exceptions leave
            // this method.
            e.printStackTrace()
            arrayListOf()
        } catch (e: ClassCastException) {
            e.printStackTrace()
            arrayListOf()
        }
    }


    private fun logLocale() {
        CommonOperations.crashLog("Country = ${Locale.getDefault().displayCountry}, Language = ${Locale.getDefault().language}, Display Name = ${Locale.getDefault().displayName}")
    }
    // --- Tag-based Podcast Loading ---

    /**
     * Loads podcasts grouped by genre tag. When the stored podcasts are too few, popular podcasts
     * for two random tags are fetched in the background.
     * The result is set on the given LiveData, [podcastsByTags] by default.
     */
    fun fetchPodcastsByTags(liveData: MutableLiveData<LinkedHashMap<String, List<Podcast>>> = podcastsByTags) {
        // Fetch all podcasts once
        Timber.d("Loading tags!")
        if(userDataManager.isClosed) userDataManager = UserDataManager.getUniqueInstance(getApplication<Application>())
        // Podcasts without a genreId are dropped. The groups keep the order in which each genre
        // first appears in getAllPodcasts.
        val allRealmPodcasts = userDataManager.copyFromRealm(userDataManager.getAllPodcasts())
        val podcastsDatabase = allRealmPodcasts.filter {
            it.genreId != null
        }.groupBy { podcast ->
            podcast.genreId!!
        }.toMap(LinkedHashMap())

        viewModelScope.launch {
            val tags = getApplication<Application>().resources.getStringArray(R.array.categories_id_array)
            // The array is shuffled in place, so take(2) below picks two random category tags.
            tags.shuffle()
            // Only the first group (the genre of the first stored podcast) is checked. When it
            // holds at least 4 podcasts, nothing is fetched and the stored groups are published.
            if (podcastsDatabase.isNotEmpty() && podcastsDatabase[podcastsDatabase.keys.first()]!!.size >= 4) {
                liveData.value = LinkedHashMap(podcastsDatabase)
                return@launch
            }
            // Each of the two fetches runs concurrently on IO as a child of the outer coroutine.
            tags.take(2).forEach { tag: String ->
                launch(Dispatchers.IO) {
                    val fetchedPodcastsForTag = fetchPopularPodcasts(tag)
                    // Update LiveData on Dispatchers.Main
                    withContext(Dispatchers.Main) {
                        // The map is changed only on Main, so the two fetches never write to it at
                        // once. A fetched tag replaces any stored group under the same key, even
                        // with an empty list. Each publish hands observers a new LinkedHashMap
                        // copy.
                        podcastsDatabase[tag] = fetchedPodcastsForTag
                        liveData.value = LinkedHashMap(podcastsDatabase)
                    }
                }
            }
        }
    }


    private suspend fun savePodcast(podcast: Podcast) {
        // The store write is done on the main thread, even though callers run on IO.
        withContext(Dispatchers.Main) {
            if (userDataManager.realm?.isClosed == true) userDataManager = UserDataManager.getInstance(getApplication())
            userDataManager.addOrUpdatePodcast(podcast)

        }
    }

    /*
     * Loads podcasts to a live data
     */
    fun loadPodcastsForYou(liveData: MutableLiveData<List<Podcast>> = podcastsForYou) {
        if (userDataManager.isClosed) userDataManager = UserDataManager.getUniqueInstance(getApplication())
        // Stored podcasts are published at once. If any exist, no network fetch happens.
        liveData.value = userDataManager.copyFromRealm(userDataManager.getAllPodcasts())
        if (liveData.value.isNullOrEmpty().not()) return
        viewModelScope.launch(Dispatchers.IO) {
            val country = PreferenceDataManager.getCountry(getApplication())
            // The URL is built only for the log messages. The collector is called with the country
            // alone.
            val popularUrl = """https://itunes.apple.com/$country/rss/toppodcasts/limit=100/explicit=true/json"""
            CommonOperations.crashLog("Fetching podcasts from: $popularUrl")
            try {
                val collector = PopularPodcastCollector()
                val popularPodcasts = collector.getPopularPodcast(country)
                if (popularPodcasts.isEmpty()) {
                    logLocale()
                    // An empty result is logged as a NullPointerException carrying the URL.
                    // Processing continues, and an empty list is posted.
                    CommonOperations.crashLog(NullPointerException(popularUrl))
                }
                // The list is capped at the first 16 podcasts.
                val podcasts = if (popularPodcasts.size > 16) popularPodcasts.subList(0, 16)
                else popularPodcasts
                // For each podcast, colors are loaded and the podcast is saved in its own
                // coroutine, with all of them running in parallel.
                val colorsJobs = podcasts.map { podcast ->
                    async(Dispatchers.IO) {
                        podcast.loadColors()
                        savePodcast(podcast)
                    }
                }
                // Posting waits for every job, so observers get podcasts whose colors are loaded
                // and which are already saved.
                colorsJobs.awaitAll()
                liveData.postValue(podcasts)
            } catch (e: Exception) {
                logLocale()
                CommonOperations.crashLog(e)
                // Any failure in the fetch, color loading or saving posts an empty list.
                liveData.postValue(emptyList())
            }
        }
    }

    override fun onCleared() {
        KLog.d()
        // The shared Realm is finished when the ViewModel is destroyed. The lists were copied out
        // of Realm, so they stay valid afterwards.
        userDataManager.finishUniqueRealm()
        super.onCleared()
    }

    companion object {
        /**
         * This is the upper bound passed to each episode-list query: subscribed, downloaded and
         * unfinished.
         */
        const val MAX_EPISODE_NUMBER = 45
    }
}
