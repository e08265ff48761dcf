/*
 * Keeps one shared, observable list of popular episodes and loads it at most once: the load is
 * skipped while a request is running or after a list has been published. Without a tag, a single
 * request is made and its cleaned result is published. With a tag, the category request runs
 * first, and the general request is only made from inside its callback. The general results then
 * lose any episode already taken from the category, and the two lists are merged. Both paths end
 * in publishEpisodes, which stores the list and clears the loading flag.
 */
package sanity.podcast.freak.viewmodels

import androidx.lifecycle.MutableLiveData
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import sanity.itunespodcastcollector.podcast.data.Episode
import sanity.podcast.freak.my.server.RetrofitHandler
import timber.log.Timber

object PodcastRepository {

    private val popularEpisodes = MutableLiveData<List<Episode>>()
    private var isLoading = false

    fun getPopularEpisodesFromDB(): MutableLiveData<List<Episode>> = popularEpisodes

    /**
     * Identity used for de-duplication: a non-blank guid, else a non-blank audioUrl, else null.
     */
    private fun episodeKey(episode: Episode): String? {
        val guid = episode.guid?.takeIf { it.isNotBlank() }
        if (guid != null) return guid
        val audioUrl = episode.audioUrl?.takeIf { it.isNotBlank() }
        if (audioUrl != null) return audioUrl
        return null
    }

    /**
     * Sorts newest first by orGeneratePublishedDate, breaking ties by longer duration, and drops
     * episodes without a podcast. If sorting throws, the list is only filtered and keeps its
     * incoming order.
     */
    private fun sortAndClean(episodes: List<Episode>): List<Episode> {
        return try {
            episodes
                .sortedWith(compareByDescending<Episode> { it.orGeneratePublishedDate }.thenByDescending { it.duration })
                .filter { it.podcast != null }
        } catch (e: Exception) {
            e.printStackTrace()
            episodes.filter { it.podcast != null }
        }
    }

    /**
     * Alternates items by index and appends the leftover tail of the longer list, so [a,b,c] and
     * [x] give a,x,b,c.
     */
    private fun interleave(category: List<Episode>, general: List<Episode>): List<Episode> {
        val result = ArrayList<Episode>(category.size + general.size)
        val maxSize = maxOf(category.size, general.size)
        for (i in 0 until maxSize) {
            category.getOrNull(i)?.let { result.add(it) }
            general.getOrNull(i)?.let { result.add(it) }
        }
        return result
    }

    /**
     * For category c1..c4 and general g1..g3 the result is c1,c2,g1,g2, then
     * interleave([c3,c4],[g3]), giving c3,g3,c4.
     */
    internal fun mergeWithCategory(category: List<Episode>, general: List<Episode>): List<Episode> {
        // 2 from category and 2 from general at top, then interleave the rest
        val topCategory = category.take(2)
        val result = ArrayList<Episode>(4)
        result.addAll(topCategory)
        result.addAll(general.take(2))
        return result + interleave(category.drop(2), general.drop(2))
    }

    internal fun publishEpisodes(episodes: List<Episode>) {
        // Uses LiveData.setValue, so this must run on the main thread.
        popularEpisodes.value = episodes
        isLoading = false
    }

    private fun getYesterdayDate(): String {
        val calendar = Calendar.getInstance()
        calendar.time = Date()
        calendar.add(Calendar.DATE, -1)
        return SimpleDateFormat("yyyy-MM-dd", Locale.US).format(calendar.time)
    }

    // On failure the attempt is logged and an empty list is delivered instead
    private inline fun fetch(
        handler: RetrofitHandler,
        toDate: String,
        tag: String,
        language: String,
        limit: Int,
        crossinline onResult: (List<Episode>) -> Unit
    ) {
        handler.getMostVotedEpisodes(toDate, tag, language, limit,
            object : RetrofitHandler.OnSearchingFinishedListener {
                override fun onSearchingFinished(result: List<Episode>?) {
                    onResult(result!!)
                }
            },
            object : RetrofitHandler.OnSearchingFinishedListener {
                override fun onSearchingFinished(result: List<Episode>?) {
                    Timber.d("Popular episodes failed (tag=$tag)")
                    onResult(emptyList())
                }
            }
        )
    }

    fun loadPopularEpisodesFromDB(language: String, tag: String, limit: Int) {
        // After the first publish the value is non-null, so every later call returns here.
        if (isLoading || popularEpisodes.value != null) return
        Timber.d("getPopularEpisodesFromDB tag=$tag")
        val toDate = getYesterdayDate()
        val handler = RetrofitHandler(null)
        isLoading = true

        if (tag.isEmpty()) {
            fetch(handler, toDate, "", language, limit) { result ->
                publishEpisodes(sortAndClean(result))
            }
            return
        }

        // Rounds up, so limit 5 gives 3 category slots and limit 4 gives 2.
        val categoryTarget = (limit + 1) / 2

        // Four extra are requested because sortAndClean may drop some before the take.
        fetch(handler, toDate, tag, language, categoryTarget + 4) { categoryResult ->
            val cleanCategory = sortAndClean(categoryResult).take(categoryTarget)

            fetch(handler, toDate, "", language, limit) { generalResult ->
                val seenKeys = cleanCategory.mapNotNull { episodeKey(it) }.toMutableSet()
                val cleanGeneral = sortAndClean(generalResult)
                    .filter { episodeKey(it)?.let { key -> seenKeys.add(key) } != false }
                    .take(limit - cleanCategory.size)
                Timber.d("popular: category=${cleanCategory.size} general=${cleanGeneral.size}")
                publishEpisodes(mergeWithCategory(cleanCategory, cleanGeneral))
            }
        }
    }
}
