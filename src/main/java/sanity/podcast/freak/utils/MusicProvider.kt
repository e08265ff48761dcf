/*
 * Builds the browse tree of folders and episodes that a Media3 client walks, and rebuilds a play
 * queue when one of those episodes is picked. getChildren maps a media id to its children: the
 * root folders, the subscribed podcasts, or one episode list read through UserDataManager, capped
 * at MAX_MEDIA_LIST and turned into playable items by toMediaItems. Episode ids are formed as
 * parent id, separator, episode id, and getPlaylist splits them apart to find the source list and
 * the selected episode again. Each reader opens a UserDataManager instance, takes what it needs,
 * and finishes that instance before returning.
 */
package sanity.podcast.freak.utils

import android.content.ContentResolver
import android.content.Context
import android.net.Uri
import android.os.Bundle
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import com.socks.library.KLog
import java.util.Calendar
import org.apache.commons.lang3.StringUtils
import sanity.itunespodcastcollector.podcast.data.Episode
import sanity.itunespodcastcollector.podcast.data.EpisodePlaylist
import sanity.itunespodcastcollector.podcast.data.Podcast
import sanity.podcast.freak.CommonConstants
import sanity.podcast.freak.R
import sanity.podcast.freak.UserDataManager

class MusicProvider {
    /**
     * Volatile so that isInitialized, which may be read from another thread, sees the latest write
     * to this state.
     */
    @Volatile
    private var mCurrentState = State.NON_INITIALIZED

    /**
     * fillEpisodeBundle writes literal keys with the same text as these fields, so changing a
     * value here does not change the keys it writes.
     */
    var EXTRA_PLAY_COMPLETION_STATE: String = "android.media.extra.PLAYBACK_STATUS"
    var EXTRA_IS_DOWNLOADED: String = "android.media.extra.DOWNLOAD_STATUS"
    var EXTRA_IS_EXPLICIT: String = "android.media.IS_EXPLICIT"

    @Suppress("SpellCheckingInspection")
    var EXTRA_METADATA_ENABLED_VALUE: Long = 1

    /**
     * These match the 0, 1 and 2 that fillEpisodeBundle computes and stores as the playback
     * status.
     */
    var STATUS_NOT_PLAYED: Int = 0
    var STATUS_PARTIALLY_PLAYED: Int = 1
    var STATUS_FULLY_PLAYED: Int = 2


    private var calendar: Calendar? = null

    interface Callback {
        fun onMusicCatalogReady(success: Boolean)
    }

    enum class State {
        NON_INITIALIZED, INITIALIZING, INITIALIZED
    }

    fun retrieveMediaAsync(callback: Callback?) {
        /* empty */
    }

    val isInitialized: Boolean
        get() = mCurrentState == State.INITIALIZED

    /**
     * Fills an episode's extras with its play state, its completion fraction and its download
     * state. Being in the completed playlist outranks any saved position, so a finished episode
     * with a leftover position still reports 2. The fraction divides the position by durationTime,
     * so both must be in the same unit.
     */
    private fun fillEpisodeBundle(bundle: Bundle, episode: Episode, trackPosition: Int, isPlaylistCompleted: Boolean) {
        val trackDuration = episode.durationTime
        // 0 = not played, 1 = partially played, 2 = fully played
        val playCompletionState = when {
            isPlaylistCompleted -> 2
            trackPosition > 0 -> 1
            else -> 0
        }

        bundle.putInt("android.media.extra.PLAYBACK_STATUS", playCompletionState)
        if ((playCompletionState == 1) && (trackDuration > 0)) {
            // Example: position 1800 and duration 3600 give 0.5; a position past the duration is
            // clamped to 1.0. A zero or negative duration skips this, which avoids dividing by
            // zero.
            val completionPercentage = (trackPosition / trackDuration.toDouble()).coerceIn(0.0, 1.0)
            bundle.putDouble("androidx.media.MediaItem.Extras.COMPLETION_PERCENTAGE", completionPercentage)
        }
        // Episodes that are not downloaded get no download key at all, not a zero value.
        if (episode.downloadState == Episode.DOWNLOAD_STATE_DOWNLOADED) {
            bundle.putLong("android.media.extra.DOWNLOAD_STATUS", 2L)
        }
    }

    /**
     * Null gives an empty list. A list of 250 gives its first 100 as a subList view that is backed
     * by the input list, and a list of 100 or fewer is returned as it is.
     */
    private fun limitList(inputList: List<Episode>?): List<Episode> {
        if (inputList == null) return emptyList()
        return if (inputList.size > MAX_MEDIA_LIST) inputList.subList(0, MAX_MEDIA_LIST) else inputList
    }

    /**
     * Returns the five top-level folders in a fixed order: new, downloaded, continue, my playlist,
     * podcasts. Each id must match a branch in getChildren, or opening that folder yields nothing;
     * MEDIA_ID_RECENT is not among them.
     */
    private fun createRootItems(context: Context): MutableList<MediaItem> {
        val mediaItems = mutableListOf<MediaItem>()

        // new items
        val newArtworkUri = getResourceUri(context, R.drawable.media_new)
        val newItem = MediaItem.Builder()
            .setMediaId(MEDIA_ID_NEW)
            .setMediaMetadata(
                MediaMetadata.Builder()
                    .setTitle(StringUtils.capitalize(context.resources.getString(R.string.new_string)))
                    .setArtworkUri(newArtworkUri)
                    .setIsPlayable(false)
                    .setIsBrowsable(true)
                    .setMediaType(MediaMetadata.MEDIA_TYPE_FOLDER_PODCASTS)
                    .build()
            ).build()
        mediaItems.add(newItem)

        // downloaded item
        val downloadedArtworkUri = getResourceUri(context, R.drawable.media_downloaded)
        val downloadedItem = MediaItem.Builder()
            .setMediaId(MEDIA_ID_DOWNLOADED)
            .setMediaMetadata(
                MediaMetadata.Builder()
                    .setTitle(StringUtils.capitalize(context.resources.getString(R.string.downloaded)))
                    .setArtworkUri(downloadedArtworkUri)
                    .setIsPlayable(false)
                    .setIsBrowsable(true)
                    .setMediaType(MediaMetadata.MEDIA_TYPE_FOLDER_PODCASTS)
                    .build()
            ).build()
        mediaItems.add(downloadedItem)

        // Not fully completed
        val continueArtworkUri = getResourceUri(context, R.drawable.media_continue)
        val continueItem = MediaItem.Builder()
            .setMediaId(MEDIA_ID_CONTINUE)
            .setMediaMetadata(
                MediaMetadata.Builder()
                    .setTitle(StringUtils.capitalize(context.resources.getString(R.string.contin)))
                    .setArtworkUri(continueArtworkUri)
                    .setIsPlayable(false)
                    .setIsBrowsable(true)
                    .setMediaType(MediaMetadata.MEDIA_TYPE_FOLDER_PODCASTS)
                    .build()
            ).build()
        mediaItems.add(continueItem)

        // my playlist
        val playlistArtworkUri = getResourceUri(context, R.drawable.media_my)
        val playlistItem = MediaItem.Builder()
            .setMediaId(MEDIA_ID_MY_PLAYLIST)
            .setMediaMetadata(
                MediaMetadata.Builder()
                    .setTitle(StringUtils.capitalize(context.resources.getString(R.string.my_playlist)))
                    .setArtworkUri(playlistArtworkUri)
                    .setIsPlayable(false)
                    .setIsBrowsable(true)
                    .setMediaType(MediaMetadata.MEDIA_TYPE_FOLDER_PODCASTS)
                    .build()
            ).build()
        mediaItems.add(playlistItem)

        // podcast subscriptions
        val subscribedArtworkUri = getResourceUri(context, R.drawable.media_podcast)
        val subscribedMenuItem = MediaItem.Builder()
            .setMediaId(MEDIA_ID_SUBS)
            .setMediaMetadata(
                MediaMetadata.Builder()
                    .setTitle(StringUtils.capitalize(context.resources.getString(R.string.podcasts)))
                    .setArtworkUri(subscribedArtworkUri)
                    .setIsPlayable(false)
                    .setIsBrowsable(true)
                    .setMediaType(MediaMetadata.MEDIA_TYPE_FOLDER_PODCASTS)
                    .build()
            ).build()
        mediaItems.add(subscribedMenuItem)

        return mediaItems
    }

    private fun createSubscribedPodcastItems(context: Context): MutableList<MediaItem> {
        val mediaItems = mutableListOf<MediaItem>()
        val subscribedPodcasts = UserDataManager.getInstance(context).subscribedPodcasts
        // Caps the subscriptions at MAX_MEDIA_LIST before the instance is finished. Five
        // subscriptions stay five, and 150 become the first 100.
        val podcasts = subscribedPodcasts.subList(0, minOf(subscribedPodcasts.size, MAX_MEDIA_LIST))
        UserDataManager.getInstance(context).finishInstance()

        for (podcast in podcasts) {
            val podcastArtworkUri = getPodcastArtworkUri(podcast, context)

            val bundle = Bundle()
            bundle.putString(EXTRA_PARENT_MEDIA_ID, MEDIA_ID_SUBS)

            // create item
            val menuItem = MediaItem.Builder()
                .setMediaId(MEDIA_ID_SUBS + podcast.collectionId)
                .setMediaMetadata(
                    MediaMetadata.Builder()
                        .setTitle(podcast.collectionName)
                        .setSubtitle(podcast.artistName)
                        .setArtworkUri(podcastArtworkUri)
                        .setIsPlayable(false)
                        .setIsBrowsable(true)
                        .setMediaType(MediaMetadata.MEDIA_TYPE_FOLDER_PODCASTS)
                        .setExtras(bundle)
                        .build()
                ).build()
            mediaItems.add(menuItem)
        }
        return mediaItems
    }

    @Suppress("SameParameterValue")
    private fun toMediaItems(parentMediaId: String, episodes: List<Episode>, context: Context): MutableList<MediaItem> {
        val mediaItems = mutableListOf<MediaItem>()
        val userDataManager = UserDataManager.getUniqueInstance(context)
        val completedEpisodeIds = getCompletedEpisodeIds(userDataManager)

        for (episode in episodes) {
            val bundle = Bundle()
            bundle.putString(EXTRA_PARENT_MEDIA_ID, parentMediaId)
            // The position passed here is the saved episode time, so any positive time marks the
            // episode as partly played unless it is in the completed set.
            fillEpisodeBundle(bundle, episode, userDataManager.getUserEpisodeDataTime(episode), episode.id in completedEpisodeIds)

            val episodePodcast = episode.podcast
            // Falls back to the placeholder drawable for artwork and to an empty subtitle when the
            // episode has no podcast.
            val episodeArtworkUri =
                if (episodePodcast != null) getPodcastArtworkUri(episodePodcast, context) else getResourceUri(context, R.drawable.placeholder)
            val subtitle = if (episodePodcast != null) episodePodcast.collectionName else ""

            val menuItem = MediaItem.Builder()
                .setMediaId(parentMediaId + MEDIA_ID_PODCAST_GROUP_ORDER_SEPARATOR + episode.id) // create item
                .setUri(Uri.parse(episode.audioUrl))
                .setMediaMetadata(
                    MediaMetadata.Builder()
                        .setTitle(episode.title)
                        .setSubtitle(subtitle)
                        .setArtworkUri(episodeArtworkUri)
                        .setIsPlayable(true)
                        .setIsBrowsable(false)
                        .setMediaType(MediaMetadata.MEDIA_TYPE_PODCAST_EPISODE)
                        .setExtras(bundle)
                        .build()
                ).build()
            mediaItems.add(menuItem)
        }

        userDataManager.finishUniqueRealm()
        return mediaItems
    }

    /**
     * The list is capped and passed through copyFromRealm while the instance is still open, and
     * only then finished. toMediaItems receives that result and opens its own unique instance.
     */
    private fun getPodcastEpisodes(mediaId: String, context: Context, podcastCollectionId: String): MutableList<MediaItem> {
        val userDataManager = UserDataManager.getInstance(context)
        val podcastEpisodes = userDataManager.copyFromRealm(limitList(userDataManager.getAllEpisodesForPodcast(podcastCollectionId)))
        userDataManager.finishInstance()
        return toMediaItems(mediaId, podcastEpisodes, context)
    }

    /**
     * Same read, copy, finish and convert sequence as getPodcastEpisodes, applied to the
     * unfinished episodes.
     */
    private fun getUnfinishedEpisodes(context: Context, mediaId: String): MutableList<MediaItem> {
        val userDataManager = UserDataManager.getInstance(context)
        val unfinishedEpisodes = userDataManager.copyFromRealm(limitList(userDataManager.unfinishedEpisodesData))
        userDataManager.finishInstance()
        return toMediaItems(mediaId, unfinishedEpisodes, context)
    }

    /**
     * Same sequence, applied to the downloaded episodes.
     */
    private fun getDownloadedEpisodes(context: Context, mediaId: String): MutableList<MediaItem> {
        val userDataManager = UserDataManager.getInstance(context)
        val downloadedEpisodes = userDataManager.copyFromRealm(limitList(userDataManager.downloadedEpisodesData))
        userDataManager.finishInstance()
        return toMediaItems(mediaId, downloadedEpisodes, context)
    }

    /**
     * Same sequence, applied to the episodes of the user playlist named by
     * CommonConstants.MY_PLAYLIST.
     */
    private fun getPlaylistEpisodes(context: Context, mediaId: String): MutableList<MediaItem> {
        val userDataManager = UserDataManager.getInstance(context)
        val playlistEpisodes = userDataManager.copyFromRealm(limitList(userDataManager.getPlaylist(CommonConstants.MY_PLAYLIST).episodes))
        userDataManager.finishInstance()
        return toMediaItems(mediaId, playlistEpisodes, context)
    }

    /**
     * Pairs getUniqueInstance with finishUniqueRealm, whereas the readers above pair getInstance
     * with finishInstance. Each opening call is closed by its own matching call.
     */
    private fun getNewEpisodes(context: Context, mediaId: String): MutableList<MediaItem> {
        val userDataManager = UserDataManager.getUniqueInstance(context)
        val newEpisodes = userDataManager.newSubscribedEpisodes
        val epiList = userDataManager.copyFromRealm(limitList(newEpisodes))
        userDataManager.finishUniqueRealm()
        return toMediaItems(mediaId, epiList, context)
    }

    /**
     * Reads the same unfinished episode data as getUnfinishedEpisodes, so the recent and continue
     * ids show the same list.
     */
    private fun getRecentEpisodes(context: Context, mediaId: String): MutableList<MediaItem> {
        val episodes = UserDataManager.getInstance(context).copyFromRealm(limitList(UserDataManager.getInstance(context).unfinishedEpisodesData))
        UserDataManager.getInstance(context).finishInstance()
        return toMediaItems(mediaId, episodes, context)
    }

    /**
     * Episodes that fail isValid are dropped before their ids are read. Any exception is logged
     * and gives an empty set, so every episode is then treated as not completed instead of the
     * listing failing.
     */
    private fun getCompletedEpisodeIds(userDataManager: UserDataManager): Set<String> {
        return try {
            val completePlaylist = userDataManager.getPlaylist(CommonConstants.COMPLETE_PLAYLIST)
            val validEpisodes = completePlaylist.episodes.filter { it.isValid }
            return validEpisodes.map { it.id }.toHashSet()
        } catch (e: Exception) {
            KLog.e(e)
            emptySet()
        }
    }

    private fun getResourceUri(context: Context, resourceId: Int): Uri = Uri.parse(
        "${ContentResolver.SCHEME_ANDROID_RESOURCE}://${context.resources.getResourcePackageName(resourceId)}" +
                "/${context.resources.getResourceTypeName(resourceId)}" +
                "/${context.resources.getResourceEntryName(resourceId)}"
    )

    /**
     * Prefers the small artwork URL, then the big one, and uses the bundled placeholder drawable
     * when both are null.
     */
    private fun getPodcastArtworkUri(podcast: Podcast, context: Context): Uri {
        val strUri = podcast.artworkUrlSmall ?: podcast.artworkUrlBig
        return if (strUri != null) Uri.parse(strUri) else getResourceUri(context, R.drawable.placeholder)
    }

    /**
     * Any id not listed below, and not containing MEDIA_ID_SUBS, returns an empty list.
     */
    fun getChildren(mediaId: String, context: Context): List<MediaItem> {
        KLog.e(mediaId)
        val mediaItems: MutableList<MediaItem> = mutableListOf()
        when (mediaId) {
            MEDIA_ID_RECENT -> mediaItems.addAll(getRecentEpisodes(context, mediaId))
            MEDIA_ID_ROOT -> mediaItems.addAll(createRootItems(context))
            MEDIA_ID_NEW -> {
                calendar = Calendar.getInstance()
                mediaItems.addAll(getNewEpisodes(context, mediaId))
            }
            MEDIA_ID_DOWNLOADED -> mediaItems.addAll(getDownloadedEpisodes(context, mediaId))
            MEDIA_ID_CONTINUE -> mediaItems.addAll(getUnfinishedEpisodes(context, mediaId))
            MEDIA_ID_MY_PLAYLIST -> mediaItems.addAll(getPlaylistEpisodes(context, mediaId))
            MEDIA_ID_SUBS -> mediaItems.addAll(createSubscribedPodcastItems(context))
        }
        // A single podcast id such as "__MEDIA_ID_SUBS__123" matches none of the when branches;
        // this check loads that podcast's episodes, using the id with the prefix removed as the
        // collection id.
        if (mediaId.contains(MEDIA_ID_SUBS)) {
            mediaItems.addAll(getPodcastEpisodes(mediaId, context, mediaId.removePrefix(MEDIA_ID_SUBS)))
        }

        return mediaItems
    }

    /**
     * Rebuilds the queue for a selected item from the same sources that getChildren lists. It
     * returns at most MAX_MEDIA_LIST episodes, with the position set to the selected episode
     * inside that window.
     */
    fun getPlaylist(mediaItem: MediaItem, context: Context): EpisodePlaylist {
        val userDataManager = UserDataManager.getUniqueInstance(context)
        // Part 0 is the section id and part 1 the episode id. A folder id without the separator
        // gives a null episode id, and the queue then starts at index 0.
        val sectionName = mediaItem.mediaId.split(MEDIA_ID_PODCAST_GROUP_ORDER_SEPARATOR)
        val mediaSubSectionId = sectionName[0]

        val episodeId = sectionName.getOrNull(1)

        val episodes: List<Episode> = when {
            mediaSubSectionId == MEDIA_ID_NEW -> userDataManager.newSubscribedEpisodes
            mediaSubSectionId == MEDIA_ID_DOWNLOADED -> userDataManager.downloadedEpisodesData
            mediaSubSectionId == MEDIA_ID_CONTINUE -> userDataManager.unfinishedEpisodesData
            mediaSubSectionId == MEDIA_ID_RECENT -> userDataManager.unfinishedEpisodesData
            mediaSubSectionId == MEDIA_ID_MY_PLAYLIST -> userDataManager.getPlaylist(CommonConstants.MY_PLAYLIST).episodes
            mediaSubSectionId.startsWith(MEDIA_ID_SUBS) -> {
                val podcastCollectionId = mediaSubSectionId.removePrefix(MEDIA_ID_SUBS)
                if (podcastCollectionId.isNotEmpty()) {
                    userDataManager.getAllEpisodesForPodcast(podcastCollectionId)
                } else emptyList()
            }
            else -> emptyList()
        } ?: emptyList()

        // An episode id that is missing from the list falls back to index 0, the same as having no
        // episode id.
        val index = (if (episodeId != null) episodes.indexOfFirst { it.id == episodeId } else -1).takeIf { it >= 0 } ?: 0
        // keep up to MAX_MEDIA_LIST episodes, starting a few before the selected one
        val newIndex = (index - 10).coerceAtMost(episodes.size - MAX_MEDIA_LIST).coerceAtLeast(0)
        val subList = episodes.subList(newIndex, (newIndex + MAX_MEDIA_LIST).coerceAtMost(episodes.size))

        // The window is copied while the unique instance is still open; finishUniqueRealm runs
        // only after the positions are computed.
        val copiedList = userDataManager.copyFromRealm(subList)
        val episodePlaylist = EpisodePlaylist(copiedList)
        episodePlaylist.name = "Android Auto"
        var episodeIndex = 0
        if (episodeId != null) {
            // The position is looked up again in the copied window, because the window's start
            // shifts indexes. An id that is not found gives 0.
            episodeIndex = copiedList.indexOfFirst { it.id == episodeId }.takeIf { it >= 0 } ?: 0
        }
        episodePlaylist.position = episodeIndex

        userDataManager.finishUniqueRealm()

        return episodePlaylist
    }

    companion object {
        //label to know the roots:
        const val MEDIA_ID_ROOT = "__ROOT__"
        const val MEDIA_ID_RECENT = "__RECENT__"
        const val MEDIA_ID_NEW = "__MEDIA_ID_NEW__"
        const val MEDIA_ID_DOWNLOADED = "__MEDIA_ID_DOWNLOADED__"
        const val MEDIA_ID_CONTINUE = "__MEDIA_ID_CONTINUE__"
        const val MEDIA_ID_MY_PLAYLIST = "__MEDIA_ID_MY_PLAYLIST__"
        const val MEDIA_ID_SUBS = "__MEDIA_ID_SUBS__"

        /**
         * Extras key under which each built item stores its parent folder's media id.
         */
        private const val EXTRA_PARENT_MEDIA_ID = "EXTRA"

        /**
         * Joins the parent id and the episode id. It must not occur in any section id, because
         * getPlaylist splits on it and takes only the first part as the section.
         */
        private const val MEDIA_ID_PODCAST_GROUP_ORDER_SEPARATOR = "|PGO|"

        /**
         * One cap shared by limitList, the subscription list and the queue window in getPlaylist.
         */
        private const val MAX_MEDIA_LIST = 100

        const val CONTENT_STYLE_SUPPORTED = "android.media.browse.CONTENT_STYLE_SUPPORTED"
        const val CONTENT_STYLE_BROWSABLE_HINT = "android.media.browse.CONTENT_STYLE_BROWSABLE_HINT"
        const val CONTENT_STYLE_PLAYABLE_HINT = "android.media.browse.CONTENT_STYLE_PLAYABLE_HINT"
        const val CONTENT_STYLE_GROUP_TITLE_HINT = "android.media.browse.CONTENT_STYLE_GROUP_TITLE_HINT"

        const val CONTENT_STYLE_LIST_ITEM_HINT_VALUE = 1
        const val CONTENT_STYLE_GRID_ITEM_HINT_VALUE = 2
    }
}
