/*
 * Refreshes stored podcast metadata from the collector on a background thread and returns to the
 * caller at once. Local podcasts with numeric collection ids are looked up in one batch. Each
 * fetched result is copied onto the first local podcast with the same id and saved through
 * UserDataManager, and that instance is finished after the last fetched result.
 */
package sanity.podcast.freak.services;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import sanity.itunespodcastcollector.podcast.MyUtils;
import sanity.itunespodcastcollector.podcast.collector.StandardPodcastCollector;
import sanity.itunespodcastcollector.podcast.data.Podcast;
import sanity.podcast.freak.UserDataManager;

public class UpdatePodcastsService {
    public static void updateItunesPodcasts(final Context c, final List<Podcast> podcasts)
    {
        MyUtils.appendLog("updateItunesPodcasts()");
        // The caller's podcast objects are changed in place on this thread, so the caller sees new
        // field values without any callback.
        new Thread(()->{
            // Only all-digit ids are sent: for ids "123", "abc" and null, just "123" is requested.
            List<String> ids = new ArrayList<>();
            for (Podcast p : podcasts)
            if(p.getCollectionId()!=null && p.getCollectionId().matches("\\d+"))
                ids.add(p.getCollectionId());

            List<Podcast> newPodcasts = new StandardPodcastCollector().getPodcastsByIds(ids);

            for(Podcast np: newPodcasts)
                for(Podcast p: podcasts)
                {
                    if(p.getCollectionId() != null && p.getCollectionId().equals(np.getCollectionId()))
                    {
                        p.setArtistName(np.getArtistName());
                        p.setCollectionName(np.getCollectionName());
                        p.setCollectionViewUrl(np.getCollectionViewUrl());
                        p.setFeedUrl(np.getFeedUrl());
                        // A missing or empty fetched description keeps the stored one.
                        if(np.getDescription()!=null && !np.getDescription().isEmpty())
                            p.setDescription(np.getDescription());
                        p.setGenre(np.getGenre());
                        p.setGenreId(np.getGenreId());
                        p.setGenreIds(np.getGenreIds());
                        if(!p.isCoverSetByUser()) {
                            // Colors are recomputed only when the large artwork URL differs, so
                            // loadColors runs only for new artwork.
                            if (!p.getArtworkUrlBig().equals(np.getArtworkUrlBig())) {
                                np.loadColors();
                                p.setDominantColor(np.getDominantColor());
                                p.setDominantColorDark(np.getDominantColorDark());
                            }
                            p.setArtworkUrlBig(np.getArtworkUrlBig());
                            p.setArtworkUrlSmall(np.getArtworkUrlSmall());
                        }
                        UserDataManager.getInstance(c).updatePodcast(c, p);
                        break;
                    }
                }
            UserDataManager.getInstance(c).finishInstance();
        }).start();
    }
}
