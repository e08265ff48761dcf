/*
 * Turns iTunes directory data and podcast RSS feeds into Podcast objects. The search and lookup
 * methods build a URL on ITUNES_URL, read the whole JSON reply through readUrl, and map each entry
 * in "results" through parsePodcast. Several of them keep only entries that have a feedUrl.
 * getPodcastWithEpisodes downloads and parses a feed, sending Basic auth when credentials are
 * stored for that URL, and reads the channel fields. It then searches iTunes by title to swap in
 * the matching directory entry, and can hand the parsed document to EpisodeCollector to fill a
 * caller's episode list.
 */
package sanity.itunespodcastcollector.podcast.collector;

import android.util.Base64;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.jsoup.helper.StringUtil;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import sanity.itunespodcastcollector.podcast.data.AuthData;
import sanity.itunespodcastcollector.podcast.data.EncryptedRealmDB;
import sanity.itunespodcastcollector.podcast.data.Episode;
import sanity.itunespodcastcollector.podcast.data.Podcast;

public class StandardPodcastCollector {

    // The iTunes base URL; the system property points it at another host (e.g. a local server).
    static final String ITUNES_URL = System.getProperty("itunes.base.url", "https://itunes.apple.com/");

    public interface OnColorsLoadedCallback {
        void onColorsLoaded(Podcast newWithColorsPodcast);
    }

    /**
     * Sets a process-wide system property, so it stays set after this object is gone and is
     * repeated by every new instance.
     */
    public StandardPodcastCollector() {
        System.setProperty("http.agent", "Chrome");
    }

    /**
     * Maps one iTunes result object. Numbers come back from json-simple as Long, hence the
     * trackCount cast. collectionId goes through String.valueOf, so 12345 becomes "12345" and a
     * missing key becomes the text "null". A missing genreIds or genres key makes the loop throw,
     * and nothing here catches it.
     */
    private Podcast parsePodcast(JSONObject podcast) {
        Podcast result = new Podcast();
        result.setArtistName((String) podcast.get("artistName"));
        result.setArtworkUrlSmall((String) podcast.get("artworkUrl60"));
        try {
            // The big artwork URL swaps the size suffix, e.g. ".../60x60bb.jpg" gives
            // ".../400x400bb.jpg". Without that suffix replace changes nothing, so big equals
            // small. Without artworkUrl60 the small URL is null and replace throws, so both URLs
            // fall back to artworkUrl600.
            result.setArtworkUrlBig(result.getArtworkUrlSmall().replace("60x60bb.jpg", "400x400bb.jpg"));
        } catch (Exception e) {
            result.setArtworkUrlSmall((String) podcast.get("artworkUrl600"));
            result.setArtworkUrlBig((String) podcast.get("artworkUrl600"));
        }
        result.setCollectionId(String.valueOf(podcast.get("collectionId")));
        result.setCollectionName((String) podcast.get("collectionName"));
        result.setFeedUrl((String) podcast.get("feedUrl"));
        result.setCollectionViewUrl((String) podcast.get("collectionViewUrl"));
        result.setTrackCount((Long) podcast.get("trackCount"));
        JSONArray array = (JSONArray) podcast.get("genreIds");
        String[] gen = new String[array.size()];
        for (int i = 0; i < array.size(); i++) {
            gen[i] = (String) array.get(i);
        }
        result.setGenreId(gen);
        array = (JSONArray) podcast.get("genres");
        gen = new String[array.size()];
        for (int i = 0; i < array.size(); i++) {
            gen[i] = (String) array.get(i);
        }
        result.setGenre(gen);

        return result;
    }

    /**
     * Reads the whole response with the default charset and drops the line terminators, so "a\nb"
     * comes back as "ab". That is harmless for JSON. If getInputStream throws, there is no reader
     * yet to close.
     */
    private static String readUrl(String urlString) throws IOException {
        URL url = new URL(urlString);
        URLConnection connection = url.openConnection();
        BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
        StringBuilder buffer = new StringBuilder();
        String line;
        try {
            while ((line = reader.readLine()) != null) {
                buffer.append(line);
            }
        } finally {
            reader.close();
        }
        return buffer.toString();
    }

    /**
     * Same feed parse with no episode list, so EpisodeCollector is never run.
     */
    public Podcast getPodcast(String feedUrl) throws IOException, SAXException, ParserConfigurationException {
        return getPodcastWithEpisodes(feedUrl, null);
    }

    /**
     * Returns null if the fetch or parse fails or the lookup has no results; otherwise it uses
     * only the first result. Fields the user owns (last episode id, subscription, both colors) are
     * copied from oldPodcast, so refreshed metadata keeps them.
     */
    public Podcast getPodcastByID(String itunesId, Podcast oldPodcast) {
        JSONParser parser = new JSONParser();
        String url = ITUNES_URL + "lookup?id=" + itunesId;
        Object object;
        try {
            object = parser.parse(readUrl(url));
        } catch (Throwable e) {
            e.printStackTrace();
            return null;
        }
        JSONObject jsonObject = (JSONObject) object;
        JSONArray results = (JSONArray) jsonObject.get("results");

        if (results == null || results.isEmpty()) {
            return null;
        }

        Podcast pod = parsePodcast((JSONObject) results.get(0));
        if (oldPodcast != null) {
            pod.setLastEpisodeId(oldPodcast.getLastEpisodeId());
            pod.setSubscribed(oldPodcast.isSubscribed());
            pod.setDominantColor(oldPodcast.getDominantColor());
            pod.setDominantColorDark(oldPodcast.getDominantColorDark());
        }
        return pod;
    }

    /**
     * Returns null when the document has no root, when there is no channel, or when the body
     * throws. A feed with no title element, for example, makes item(0) null, and the NPE lands in
     * the outer catch.
     */
    public Podcast getPodcastWithEpisodes(String feedUrl, List<Episode> episodesDestination) throws ParserConfigurationException, IOException, SAXException, NullPointerException {
        Podcast podcast = new Podcast();
        DocumentBuilderFactory dbf;
        DocumentBuilder loader;
        Document doc;
        final URL url;
        NodeList nodes;
        dbf = DocumentBuilderFactory.newInstance();
        // Feeds are untrusted: keep the parser from loading external entities where it supports that
        try {
            dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        } catch (ParserConfigurationException ignored) {
        }
        loader = dbf.newDocumentBuilder();
        url = new URL(feedUrl);
        URLConnection connection = url.openConnection();
        InputStream input = null;
        // Credentials are looked up by feedUrl exactly as passed. The header encodes "user:pass"
        // with NO_WRAP, so no newline ends up inside the header value.
        AuthData authData = EncryptedRealmDB.Companion.getAuthData(feedUrl);
        if (authData != null) {
            String user = authData.getUser();
            String pass = authData.getPass();
            String cred = user + ":" + pass;
            String basicAuth = "Basic " + Base64.encodeToString(cred.getBytes(), Base64.NO_WRAP);
            connection.setRequestProperty("Authorization", basicAuth);
        }
        try {
            input = connection.getInputStream();
            try {
                doc = loader.parse(input);
            } catch (MalformedURLException e) {
                feedUrl = "http://" + feedUrl;
                doc = loader.parse(input);
            }

            try {
                // getDocumentElement is null for a document with no root, which is what the NPE
                // branch catches.
                doc.getDocumentElement().normalize();
            } catch (NullPointerException n) {
                input.close();
                return null;
            }

            // Only the first channel is read.
            nodes = doc.getElementsByTagName("channel");
            if (nodes.getLength() == 0) {
                input.close();
                return null;
            }
            Element element = (Element) nodes.item(0);

            // getElementsByTagName searches every descendant in document order. So item(0) is the
            // first title anywhere under the channel, which may sit inside an image or item
            // element if that comes first.
            nodes = element.getElementsByTagName("title");
            podcast.setCollectionName(nodes.item(0).getTextContent());
            // Each optional field falls back when absent: item(0) is null, getTextContent throws
            // an NPE, and the default is stored.
            try {
                nodes = element.getElementsByTagName("description");
                podcast.setDescription(nodes.item(0).getTextContent());
            } catch (NullPointerException e) {
                podcast.setDescription("");
            }

            try {
                nodes = element.getElementsByTagName("language");
                podcast.setLanguage(nodes.item(0).getTextContent());
            } catch (NullPointerException e) {
                podcast.setLanguage("-");
            }
            try {
                // The factory is not namespace-aware by default, so this matches the literal name
                // "itunes:author". A feed that binds the same namespace to another prefix gets the
                // fallback.
                nodes = element.getElementsByTagName("itunes:author");
                podcast.setArtistName(nodes.item(0).getTextContent());
            } catch (NullPointerException e) {
                podcast.setArtistName("");
            }
            try {
                nodes = element.getElementsByTagName("itunes:image");
                // From here on, element points at the image element and no longer at the channel.
                element = (Element) nodes.item(0);
                podcast.setArtworkUrlBig(element.getAttribute("href").replace("http://","https://"));
            } catch (NullPointerException e) {
                podcast.setArtworkUrlBig("");
            }
            try {
                podcast.setArtworkUrlSmall(podcast.getArtworkUrlBig());
            } catch (NullPointerException e) {
                podcast.setArtworkUrlSmall("");
            }

            podcast.setFeedUrl(feedUrl);
            try {
                // On a match the whole object is replaced by the iTunes entry. parsePodcast sets
                // no description or language, so the feed's values are lost. The match needs an
                // exact string equality on feed URL. A failed search is printed and the feed-built
                // podcast is kept.
                List<Podcast> lst = getPodcasts(podcast.getCollectionName());
                for (Podcast p : lst) {
                    if (p.getFeedUrl().equals(podcast.getFeedUrl())) {
                        podcast = p;
                        break;
                    }
                }
            } catch (Throwable thr) {
                thr.printStackTrace();
            }
            if (podcast.getCollectionId() == null) {
                String tempId = feedUrl;
                tempId = tempId.replace("https://", "");
                tempId = tempId.replace("http://", "");
                tempId = tempId.replace("www.", "");
                podcast.setCollectionId(tempId);
            }

            // Episodes are appended to the caller's list, so anything already in it stays.
            if (episodesDestination != null) {
                EpisodeCollector eColl = new EpisodeCollector();
                List<Episode> lst = eColl.getEpisodesFromDoc(doc, podcast);
                episodesDestination.addAll(lst);
            }
            podcast.loadColors();
            input.close();
            return podcast;
        } catch (Exception exc) {
            exc.printStackTrace();
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (IOException ignored) {
                }
            }
        }
        return null;
    }

    /**
     * The term is URL-encoded with runs of whitespace as one "+", e.g. "daily news" gives
     * "daily+news". Unlike the other searches, this one keeps results that have no feedUrl.
     * Throws on any network, parse or shape failure.
     */
    public List<Podcast> getPodcasts(String term, String language) throws Throwable {
        // language goes unencoded into the country parameter.
        List<Podcast> arr = new ArrayList<>();
        term = URLEncoder.encode(term.replaceAll("\\s+", " "), "UTF-8");
        JSONParser parser = new JSONParser();
        String url = ITUNES_URL + "search?term=" + term + "&media=podcast&country=" + language;
        Object parsed = parser.parse(readUrl(url));
        JSONObject jsonObject = (JSONObject) parsed;
        JSONArray jsonArray = (JSONArray) jsonObject.get("results");
        Iterator i = jsonArray.iterator();
        while (i.hasNext()) {
            JSONObject slide = (JSONObject) i.next();
            Podcast p = parsePodcast(slide);
            arr.add(p);
        }
        return arr;
    }

    /**
     * genre and country go into the URL unencoded. "en" is sent as "us", and the limit is 200
     * results.
     */
    public List<Podcast> getPodcastsByCategory(String genre, String country) throws Throwable {
        List<Podcast> arr = new ArrayList<>();
        if (country.equals("en")) {
            country = "us";
        }

        JSONParser parser = new JSONParser();
        String url = ITUNES_URL + "search?term=podcast&genreId=" + genre + "&limit=200&country=" + country;
        Object parsed = parser.parse(readUrl(url));
        JSONObject jsonObject = (JSONObject) parsed;
        JSONArray jsonArray = (JSONArray) jsonObject.get("results");
        Iterator i = jsonArray.iterator();
        while (i.hasNext()) {
            JSONObject slide = (JSONObject) i.next();
            Podcast p = parsePodcast(slide);
            if (p.getFeedUrl() != null) {
                arr.add(p);
            }
        }
        return arr;
    }

    /**
     * Uses the fixed term "podcast", so the results are whatever iTunes returns for that word in
     * the given country.
     */
    public List<Podcast> getPodcastsByCountry(String country) throws Throwable {
        List<Podcast> arr = new ArrayList<>();
        if (country.equals("en")) {
            country = "us";
        }

        JSONParser parser = new JSONParser();
        String url = ITUNES_URL + "search?term=podcast&media=podcast&country=" + country;
        Object parsed = parser.parse(readUrl(url));
        JSONObject jsonObject = (JSONObject) parsed;
        JSONArray jsonArray = (JSONArray) jsonObject.get("results");
        Iterator i = jsonArray.iterator();
        while (i.hasNext()) {
            JSONObject slide = (JSONObject) i.next();
            Podcast p = parsePodcast(slide);
            if (p.getFeedUrl() != null) {
                arr.add(p);
            }
        }
        return arr;
    }

    /**
     * Sends one lookup with the numeric ids joined by commas, e.g. ["123","abc","456"] gives
     * "123,456". Ids failing jsoup's isNumeric are skipped. A fetch or parse failure returns an
     * empty list, not null.
     */
    public List<Podcast> getPodcastsByIds(List<String> ids) {
        List<Podcast> arr = new ArrayList<>();
        if (ids == null || ids.isEmpty()) {
            return arr;
        }

        JSONParser parser = new JSONParser();

        StringBuilder b = new StringBuilder();
        for (int j = 0; j < ids.size(); j++) {
            String id = ids.get(j);
            if (StringUtil.isNumeric(id)) {
                b.append(id);
                if (j < ids.size() - 1) {
                    b.append(",");
                }
            }
        }

        String url = ITUNES_URL + "lookup?id=" + b.toString();
        Object parsed;
        try {
            parsed = parser.parse(readUrl(url));
        } catch (Throwable e) {
            e.printStackTrace();
            return new ArrayList<>();
        }
        JSONObject jsonObject = (JSONObject) parsed;
        JSONArray jsonArray = (JSONArray) jsonObject.get("results");
        Iterator i = jsonArray.iterator();
        while (i.hasNext()) {
            JSONObject slide = (JSONObject) i.next();
            Podcast p = parsePodcast(slide);
            if (p.getFeedUrl() != null) {
                arr.add(p);
            }
        }
        return arr;
    }

    /**
     * Keys the map by collectionId. If two entries share an id, the later one wins.
     */
    public Map<String, Podcast> getPodcastsMapByIds(List<String> ids) {
        List<Podcast> podcasts = getPodcastsByIds(ids);
        if (podcasts == null) {
            return null;
        }
        Map<String, Podcast> map = new HashMap<>();
        for (Podcast p : podcasts) {
            map.put(p.getCollectionId(), p);
        }
        return map;
    }

    /**
     * Same as the country search but with no country parameter. getPodcastWithEpisodes uses it to
     * match a feed to its directory entry.
     */
    public List<Podcast> getPodcasts(String term) throws Throwable {
        List<Podcast> arr = new ArrayList<>();
        term = URLEncoder.encode(term.replaceAll("\\s+", " "), "UTF-8");
        JSONParser parser = new JSONParser();
        String url = ITUNES_URL + "search?term=" + term + "&media=podcast";
        Object parsed = parser.parse(readUrl(url));
        JSONObject jsonObject = (JSONObject) parsed;
        JSONArray jsonArray = (JSONArray) jsonObject.get("results");
        Iterator i = jsonArray.iterator();
        while (i.hasNext()) {
            JSONObject slide = (JSONObject) i.next();
            Podcast p = parsePodcast(slide);
            if (p.getFeedUrl() != null) {
                arr.add(p);
            }
        }
        return arr;
    }
}
