/*
 * Fetches an iTunes top-podcasts JSON feed for a storefront, optionally narrowed by genre and
 * limit, and turns each feed entry into a Podcast. Each getPopularPodcast overload builds a feed
 * URL from StandardPodcastCollector.ITUNES_URL, reads it through fetchUrlContent, parses the text
 * with json-simple and maps every object in feed.entry through parsePodcast. The language "en" is
 * mapped to the "us" storefront. The callback field is only stored and returned here; nothing in
 * this class invokes it.
 */
package sanity.itunespodcastcollector.podcast.collector;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

import sanity.itunespodcastcollector.podcast.data.Podcast;

public class PopularPodcastCollector {

    private OnInfoLoadedCallback onInfoLoadedCallback;

    /**
     * Reads each field from the entry's nested "label" or "attributes" objects. Image index 0
     * becomes the small artwork and index 2 the big one, so an entry with fewer than three images
     * throws here.
     */
    private Podcast parsePodcast(JSONObject entryObj) {
        Podcast ret = new Podcast();
        ret.setArtistName((String)((JSONObject)entryObj.get("im:artist")).get("label"));
        ret.setArtworkUrlSmall((String)((JSONObject)((JSONArray)entryObj.get("im:image")).get(0)).get("label"));
        ret.setArtworkUrlBig((String)((JSONObject)((JSONArray)entryObj.get("im:image")).get(2)).get("label"));
        // The summary is optional: any exception while reading it, such as a missing key giving a
        // NullPointerException, yields an empty description. The other fields have no such guard.
        try {
            ret.setDescription((String) ((JSONObject) entryObj.get("summary")).get("label"));
        } catch (Exception e){
            ret.setDescription("");
        }
        ret.setCollectionId((String)((JSONObject)((JSONObject)entryObj.get("id")).get("attributes")).get("im:id"));
        ret.setCollectionName((String)((JSONObject)entryObj.get("im:name")).get("label"));
        ret.setCollectionViewUrl((String)((JSONObject)((JSONObject)entryObj.get("link")).get("attributes")).get("href"));

        return ret;
    }

    /**
     * Returns the whole response body as one string, with the line breaks dropped because readLine
     * strips them and nothing re-adds them. Returns "" when both the requested feed and the
     * fallback feed fail to open.
     */
    private static String fetchUrlContent(String urlStr) throws IOException {
        URL url = new URL(urlStr);
        URLConnection conn = url.openConnection();

        BufferedReader reader;
        // If the requested URL fails to open, this switches to a fixed feed that ignores the
        // requested country, genre and limit. Callers may then get the general top 100 instead.
        // A missing non-US genre feed is instead reported to the caller, which retries in the US.
        try{
            reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
        } catch (Exception e){
            // For example, a genre feed under "fr/" that is not found is rethrown, but the same
            // failure under "us/" falls through to the general feed.
            if (e instanceof FileNotFoundException && urlStr.contains("/genre=")
                    && !urlStr.startsWith(StandardPodcastCollector.ITUNES_URL + "us/")) {
                throw (FileNotFoundException) e;
            }
            // fall back to the default (US) top podcasts feed
            try {
                URL urlEn = new URL(StandardPodcastCollector.ITUNES_URL + "rss/toppodcasts/limit=100/explicit=true/json");
                URLConnection connEn = urlEn.openConnection();
                reader = new BufferedReader(new InputStreamReader(connEn.getInputStream()));
            } catch (Exception e1) {
                FirebaseCrashlytics.getInstance().recordException(e1);
                // Parsing this empty text fails. The three-argument getPopularPodcast catches that
                // ParseException and returns an empty list, while the single-argument overload
                // lets it propagate.
                return "";
            }
        }

        String inputLine;
        StringBuilder sb = new StringBuilder();
        try {
            while ((inputLine = reader.readLine()) != null) {
                sb.append(inputLine);
            }
        } finally {
            // Closes the reader even when a read throws partway through.
            reader.close();
        }

        return sb.toString();
    }

    public OnInfoLoadedCallback getOnInfoLoadedCallback() {
        return onInfoLoadedCallback;
    }

    public List<Podcast> getPopularPodcast(String lang) throws Throwable {
        List<Podcast> ret = new ArrayList<>();
        // Only "en" is remapped here; unlike the genre overload, an empty lang is not turned into
        // "us".
        lang = lang.equals("en")? "us": lang;
        String resp = fetchUrlContent(StandardPodcastCollector.ITUNES_URL + lang +"/rss/toppodcasts/limit=100/explicit=true/json");
        String feedTag = "feed";
        String entryTag = "entry";
        JSONParser parser = new JSONParser();
        JSONObject obj = (JSONObject) parser.parse(resp);
        // A response without a "feed" object makes this line throw. A feed without "entry" gives
        // an empty list.
        JSONArray entries = (JSONArray) ((JSONObject) obj.get(feedTag)).get(entryTag);

        if(entries != null) {
            for (Object entry : entries) {
                JSONObject currentEntry = (JSONObject) entry;

                Podcast p = parsePodcast(currentEntry);

                ret.add(p);
            }
        }

        return ret;
    }

    public List<Podcast> getPopularPodcast(String lang, String genre) throws Throwable {
        // Uses a default limit of 100 entries.
        return getPopularPodcast(lang, genre, 100);
    }

    public List<Podcast> getPopularPodcast(String lang, String genre, int limit) throws Throwable {
        lang = (lang.equals("en") || lang.isEmpty()) ? "us": lang;
        List<Podcast> ret = new ArrayList<>();
        String feedTag = "feed";
        String entryTag = "entry";
        JSONParser parser = new JSONParser();
        Object parsed;
        try {
            parsed = parser.parse(fetchUrlContent(StandardPodcastCollector.ITUNES_URL + lang + "/rss/toppodcasts/genre=" + genre + "/limit=" + limit + "/explicit=true/json"));
        } catch (FileNotFoundException e) {
            parsed = parser.parse(fetchUrlContent(StandardPodcastCollector.ITUNES_URL + "us" + "/rss/toppodcasts/genre=" + genre + "/limit=" + limit + "/explicit=true/json"));
        } catch (ParseException e) {
            // Logs the originally requested URL, not the US retry URL.
            FirebaseCrashlytics.getInstance().log(StandardPodcastCollector.ITUNES_URL + lang + "/rss/toppodcasts/genre=" + genre + "/limit=" + limit + "/explicit=true/json");
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
            return new ArrayList<>();
        }

        JSONObject obj = (JSONObject) parsed;
        JSONArray entries = (JSONArray) ((JSONObject) obj.get(feedTag)).get(entryTag);

        if(entries != null) {
            for (Object entry : entries) {
                JSONObject currentEntry = (JSONObject) entry;

                Podcast p = parsePodcast(currentEntry);

                ret.add(p);
            }
        }

        return ret;
    }

    public void setOnInfoLoadedCallback(OnInfoLoadedCallback onInfoLoadedCallback) {
        this.onInfoLoadedCallback = onInfoLoadedCallback;
    }

    public interface OnInfoLoadedCallback {
        void onInfoLoaded(Podcast podcast);
    }
}
