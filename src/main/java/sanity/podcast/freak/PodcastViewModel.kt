/*
 * Supplies the screens with lists of episodes and podcasts as LiveData. Each lazy property creates
 * its MutableLiveData and fills it once, on first read, through the matching load function. A load
 * function can be called again later, with no argument, to refresh that property. Local lists are
 * read through userDataManager, which is obtained again whenever it reports closed. Podcasts for
 * you and podcasts by tag fall back to network fetches on the IO dispatcher when nothing is
 * stored, and their results are handed back on the main thread. onCleared finishes the realm.
 */
package sanity.podcast.freak

import android.app.Application

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope

import com.socks.library.KLog

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.LinkedHashMap
import java.util.Locale

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import sanity.itunespodcastcollector.podcast.collector.PopularPodcastCollector
import sanity.itunespodcastcollector.podcast.data.Episode
import sanity.itunespodcastcollector.podcast.data.Podcast
import sanity.podcast.freak.CommonOperations.crashLog
import sanity.podcast.freak.my.server.RetrofitHandler

import timber.log.Timber

class PodcastViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * Replaced by the load functions and savePodcast whenever they find it closed, so callers must
     * not keep their own reference to it.
     */
    var userDataManager: UserDataManager = UserDataManager.getUniqueInstance(null)
    private val countryLanguage: String = PreferenceDataManager.getCountryLanguage(application)

    /**
     * The new LiveData is passed as an argument because the default argument would read
     * subscribedEpisodes and re-enter this lazy initializer.
     */
    val subscribedEpisodes: MutableLiveData<List<Episode>> by lazy {
        MutableLiveData<List<Episode>>().also {
            loadSubscribedEpisodes(it)
        }
    }

    fun loadSubscribedEpisodes(mutableLiveData: MutableLiveData<List<Episode>> = subscribedEpisodes) {
        // Only this loader finishes the unique realm before the isClosed check, so that check can
        // pick up a fresh instance.
        userDataManager.finishUniqueRealm()
        if (userDataManager.isClosed)
            userDataManager = UserDataManager.getUniqueInstance(null)
        // Assigning value directly requires the main thread.
        mutableLiveData.value = userDataManager.copyFromRealm(userDataManager.getNewSubscribedEpisodes(45, true))
    }

    val downloadedEpisodes: MutableLiveData<List<Episode>> by lazy {
        MutableLiveData<List<Episode>>().also {
            loadDownloadedEpisodes(it)
        }
    }

    fun loadDownloadedEpisodes(mutableLiveData: MutableLiveData<List<Episode>> = downloadedEpisodes) {
        if (userDataManager.isClosed)
            userDataManager = UserDataManager.getUniqueInstance(null)
        mutableLiveData.value = userDataManager.copyFromRealm(userDataManager.getDownloadedEpisodesData(45))
    }

    val continueEpisodes: MutableLiveData<List<Episode>> by lazy {
        MutableLiveData<List<Episode>>().also {
            loadContinueEpisodes(it)
        }
    }

    fun loadContinueEpisodes(mutableLiveData: MutableLiveData<List<Episode>> = continueEpisodes) {
        if (userDataManager.isClosed)
            userDataManager = UserDataManager.getUniqueInstance(null)
        mutableLiveData.value = userDataManager.copyFromRealm(userDataManager.getUnfinishedEpisodesData(45))
    }


    val podcastsForYou: MutableLiveData<List<Podcast>> by lazy {
        MutableLiveData<List<Podcast>>().also {
            loadPodcastsForYou(it)
        }
    }

    private fun logCountryInfo() {
        crashLog(
            "Country = " + Locale.getDefault().displayCountry + ", " +
                    "Language = " + Locale.getDefault().language + ", " +
                    "Display Name = " + Locale.getDefault().displayName
        )
    }

    fun loadPodcastsForYou(mutableLiveData: MutableLiveData<List<Podcast>> = podcastsForYou) {
        if (userDataManager.isClosed())
            userDataManager = UserDataManager.getUniqueInstance(null)
        mutableLiveData.value = userDataManager.copyFromRealm(userDataManager.allPodcasts)
        // When the database already holds podcasts, they are shown and nothing is fetched.
        if (!mutableLiveData.value.isNullOrEmpty()) {
            return
        }
        viewModelScope.launch(Dispatchers.IO) {
            val coutry = PreferenceDataManager.getCountry(getApplication())
            // The link is only logged. The collector builds its own request from the country.
            val link = "https://itunes.apple.com/$coutry/rss/toppodcasts/limit=100/explicit=true/json"
            crashLog("Fetching podcasts from: $link")
            try {
                var tempList: List<Podcast> = PopularPodcastCollector().getPopularPodcast(coutry)
                // An empty chart is logged as an exception carrying the link but is not treated as
                // a failure, so an empty list is still posted.
                if (tempList.isEmpty()) {
                    logCountryInfo()
                    crashLog(NullPointerException(link))
                }
                // For example, a 100-entry chart is cut to its first 16.
                if (tempList.size > 16)
                    tempList = tempList.subList(0, 16)
                // Colour loading and saving run concurrently for each podcast, and awaitAll holds
                // the post until every one has finished. Any exception caught below posts an empty
                // list instead.
                tempList.map {
                    async(Dispatchers.IO) {
                        it.loadColors()
                        savePodcast(it)
                    }
                }.awaitAll()
                mutableLiveData.postValue(tempList)
            } catch (e: Exception) {
                logCountryInfo()
                crashLog(e)
                mutableLiveData.postValue(emptyList())
            }
        }
    }

    /**
     * Realm writes are switched to the main thread. This path checks realm.isClosed and obtains
     * the instance through getInstance.
     */
    suspend fun savePodcast(podcast: Podcast) {
        withContext(Dispatchers.Main) {
            if (userDataManager.realm.isClosed)
                userDataManager = UserDataManager.getInstance(null)
            userDataManager.addOrUpdatePodcast(podcast)
        }
    }


    fun fetchPodcastsByTags(mutableLiveData: MutableLiveData<LinkedHashMap<String, List<Podcast>>> = podcastsByTags) {
        Timber.d("Loading tags!")
        if (userDataManager.isClosed) {
            userDataManager = UserDataManager.getUniqueInstance(null)
        }
        // Podcasts without a genreId are dropped. LinkedHashMap keeps the genres in the order they
        // were first seen.
        val podcastsByGenre: LinkedHashMap<String, List<Podcast>> =
            userDataManager.copyFromRealm(userDataManager.allPodcasts)
                .filter { it.genreId != null }
                .groupBy { it.genreId!! }
                .toMap(LinkedHashMap())

        // The podcastsByGenre map is built on the calling thread before launch; when stored genres
        // exist, they are posted and nothing is fetched.
        viewModelScope.launch {
            val categoryIds = getApplication<Application>().resources.getStringArray(R.array.categories_id_array)
            categoryIds.shuffle()
            // Without any stored genres, fall back to two random categories
            if (podcastsByGenre.isEmpty()) {
                // Each category is fetched on IO, but the shared map is changed only back on the
                // main thread. Every arrival posts a new copy, so observers first see one category
                // and then two, and never hold the map that is being changed.
                categoryIds.take(2).forEach { tag ->
                    launch(Dispatchers.IO) {
                        val podcastsFromTag = fetchCategoryPodcasts(tag)
                        withContext(Dispatchers.Main) {
                            podcastsByGenre[tag] = podcastsFromTag
                            mutableLiveData.value = LinkedHashMap(podcastsByGenre)
                        }
                    }
                }
            } else {
                mutableLiveData.value = LinkedHashMap(podcastsByGenre)
            }
        }
    }

    /**
     * Makes blocking network calls, so it is run only from the IO launches above. It uses the
     * country-and-language preference, not the country alone.
     */
    private fun fetchCategoryPodcasts(tag: String): List<Podcast> {
        val collector = PopularPodcastCollector()
        val country = PreferenceDataManager.getCountryLanguage(getApplication())
        crashLog("country = $country")
        crashLog("tag = $tag")
        // Up to 16 podcasts are requested, the first 12 kept, shuffled, then 4 taken, so each
        // category shows 4 random picks from its top 12.
        // A failed fetch or an unreadable chart gives the category no podcasts.
        val mergedList = try {
            collector.getPopularPodcast(country, tag, 16).take(12).toMutableList()
        } catch (e: Exception) {
            crashLog(e)
            mutableListOf()
        }
        mergedList.shuffle()
        // Colours are loaded only for the four podcasts returned.
        return mergedList.take(4).apply {
            forEach {
                it.loadColors()
            }
        }
    }

    /**
     * Nothing is loaded on first read. fetchPodcastsByTags must be called to fill it.
     */
    val podcastsByTags: MutableLiveData<LinkedHashMap<String, List<Podcast>>> by lazy {
        MutableLiveData<LinkedHashMap<String, List<Podcast>>>()
    }

    val popularEpisodesFromDB: MutableLiveData<List<Episode>> by lazy {
        MutableLiveData<List<Episode>>().also {
            loadPopularEpisodesFromDB(it)
        }
    }

    /**
     * A failure is only logged, and the LiveData keeps its previous value.
     */
    private fun logPopularEpisodesFailure(errorEpisodes: List<Episode>) {
        Timber.d("Popular episodes failed")
    }

    fun loadPopularEpisodesFromDB(mutableLiveData: MutableLiveData<List<Episode>> = popularEpisodesFromDB) {
        val newDate = Date()
        val c = Calendar.getInstance().apply { time = newDate }
        // Calendar.add rolls across month boundaries. Day 10 gives day 7, and day 2 gives a day
        // near the end of the previous month.
        c.add(Calendar.DATE, -3)
        val date = c.time
        // Locale.US keeps the digits and format fixed whatever the device locale is.
        val simpleDateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.US)
        val dateString = simpleDateFormat.format(date)
        Timber.d("dateString $dateString")
        RetrofitHandler(null).getMostVotedEpisodes(
            dateString,
            "",
            countryLanguage,
            4,
            { setLiveDataValue(mutableLiveData, it) },
            ::logPopularEpisodesFailure
        )
    }

    /**
     * Assigns value directly, so it relies on the success callback arriving on the main thread.
     */
    private fun setLiveDataValue(
        mutableLiveData: MutableLiveData<List<Episode>>,
        episodes: List<Episode>
    ) {
        mutableLiveData.value = episodes
    }

    override fun onCleared() {
        KLog.d()
        // The realm is finished before super.onCleared, while the manager is still in use by this
        // ViewModel only.
        userDataManager.finishUniqueRealm()
        super.onCleared()
    }
}
