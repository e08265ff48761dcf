package sanity.podcast.freak.my.server;

import sanity.itunespodcastcollector.podcast.data.Episode;
import sanity.itunespodcastcollector.podcast.data.Podcast;

/**
 * One element of the search replies: the fields posted by addEpisode, joined with the fields
 * posted by addPodcast when the server knows that podcast (feed is then set).
 */
public class EpisodeResponse {

    private String episodeid;
    private String title;
    private String description;
    private String url;
    private String imageUrl;
    private String addeddate;
    private String duration;
    private String podcastId;
    private String language;
    private String podcastTitle;
    private String podcastAuthor;
    private String feed;
    private String coverUrl;
    private String tags;

    public String getPodcastId() {
        return podcastId;
    }

    public String getLanguage() {
        return language;
    }

    /**
     * The podcast as the server has it, or null when it has only the id, so it must be looked up.
     */
    public Podcast getCompletePodcast() {
        if (feed == null || feed.isEmpty()) {
            return null;
        }
        Podcast podcast = new Podcast();
        podcast.setCollectionId(podcastId);
        podcast.setCollectionName(podcastTitle);
        podcast.setArtistName(podcastAuthor);
        podcast.setFeedUrl(feed);
        podcast.setArtworkUrlBig(coverUrl);
        podcast.setArtworkUrlSmall(coverUrl);
        if (tags != null && !tags.isEmpty()) {
            podcast.setGenreId(tags.split(","));
        }
        podcast.setLanguage(language);
        return podcast;
    }

    /**
     * The episode without its podcast; the id is made when the podcast is set.
     */
    public Episode transformToEpisode() {
        Episode episode = new Episode();
        episode.setGuid(episodeid);
        episode.setTitle(title);
        episode.setSummary(description);
        episode.setAudioUrl(url);
        episode.setImageUrl(imageUrl);
        episode.setPubDate(addeddate);
        episode.setDuration(duration);
        return episode;
    }
}
