package io.realm;

import sanity.itunespodcastcollector.podcast.data.Episode;

/**
 * Stand-in for the accessor interface Realm's annotation processor generates for
 * UserEpisodeData, which implements it.
 */
public interface sanity_itunespodcastcollector_podcast_data_UserEpisodeDataRealmProxyInterface {
    int realmGet$completePercentage();

    Episode realmGet$episode();

    String realmGet$id();

    long realmGet$progressUpdatedAt();

    int realmGet$time();

    void realmSet$completePercentage(int completePercentage);

    void realmSet$episode(Episode episode);

    void realmSet$id(String id);

    void realmSet$progressUpdatedAt(long progressUpdatedAt);

    void realmSet$time(int time);
}
