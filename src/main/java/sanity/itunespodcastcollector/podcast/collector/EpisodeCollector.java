package sanity.itunespodcastcollector.podcast.collector;

import androidx.collection.ArraySet;

import com.socks.library.KLog;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.jsoup.Jsoup;
import org.jsoup.select.Elements;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import sanity.itunespodcastcollector.podcast.data.Episode;
import sanity.itunespodcastcollector.podcast.data.Podcast;

/**
 * Finds podcasts through a web search and turns their RSS feeds into Episode lists.
 * getEpisodesFromDoc parses a DOM document; getEpisodesFromUrl streams the feed with SAX.
 */
public class EpisodeCollector {

    /**
     * Called once per podcast with that podcast's filtered episodes, as each result is collected.
     */
    public interface OnEpisodesFoundListener {
        void onEpisodesFound(List<Episode> episodes);
    }

    /**
     * Formats raw XML duration into a human readable duration text
     *
     * @param duration the raw XML duration
     * @return human readable duration text
     */
    private static String formatDuration(String duration) {
        try {
            // For example, "3725" is 1 h 2 min 5 s and gives "01:02:05"; "125" gives "02:05".
            long d = Long.parseLong(duration);
            long seconds = d % 60;
            long minutes = (d / 60) % 60;
            long hours = d / 3600;
            if (hours == 0) {
                return String.format("%02d:%02d", minutes, seconds);
            } else {
                return String.format("%02d:%02d:%02d", hours, minutes, seconds);
            }
        } catch (NumberFormatException e) {
            // Non-numeric input is returned unchanged rather than rejected.
            return duration;
        }
    }

    // HELPER METHODS

    /**
     * Gets text inside an XML element
     *
     * @param ele          the XML element
     * @param tag          the tag
     * @param defaultValue the value to return if no element can be found
     * @return text inside the found XML element, else the default value
     */
    private String getChildText(Element ele, String tag, String defaultValue) {
        // Matches descendants at any depth, not only direct children. The first match in document
        // order wins.
        NodeList nl = ele.getElementsByTagName(tag);
        if (nl.getLength() > 0) {
            return nl.item(0).getTextContent();
        } else {
            return defaultValue;
        }
    }

    /**
     * Parses an episode
     *
     * @param node    the node
     * @param podcast the podcast
     * @return the episode
     */
    private Episode parseEpisode(Node node, Podcast podcast) {
        // A non-element node yields null, and getEpisodesFromDoc drops nulls.
        if (node == null || !(node instanceof Element)) return null;
        Element episodeEl = (Element) node;
        Episode newEpisode = new Episode();

        // get values for other tags
        String title = getChildText(episodeEl, "title", "");
        // A missing pubDate falls back to the time of parsing; a missing guid falls back to the
        // title.
        String pubDate = getChildText(episodeEl, "pubDate", new Date().toString());
        String guid = getChildText(episodeEl, "guid", title);
        // Summary preference is content:encoded, then itunes:summary, then description, then an
        // empty string.
        String summary = getChildText(episodeEl,
                "content:encoded", getChildText(episodeEl,
                        "itunes:summary", getChildText(episodeEl,
                                "description", "")));

        newEpisode.setTitle(title);
        newEpisode.setPubDate(pubDate);
        newEpisode.setGuid(guid);
        newEpisode.setSummary(summary);


        // handle deviations regarding the duration tag
        String duration = getChildText(episodeEl, "itunes:duration", null);
        // A null value or one that already contains a colon is stored as it is; plain seconds get
        // formatted.
        if (duration == null || duration.contains(":")) {
            newEpisode.setDuration(duration);
        } else {
            duration = formatDuration(duration);
            newEpisode.setDuration(duration);
        }


        // Only the first enclosure is used.
        Node enclosure = episodeEl.getElementsByTagName("enclosure").item(0);

        // check if enclosure can be found, if not, discard
        if (enclosure == null || !(enclosure instanceof Element)) return null;
        // A missing url attribute yields an empty string, not null.
        String url = ((Element) enclosure).getAttribute("url");
        newEpisode.setAudioUrl(url);
        Node episodeImage = episodeEl.getElementsByTagName("itunes:image").item(0);
        if (episodeImage instanceof Element) {
            newEpisode.setImageUrl(((Element) episodeImage).getAttribute("href"));
        } else {
            // Without an episode image, the podcast's large artwork is used instead.
            newEpisode.setImageUrl(podcast.getArtworkUrlBig());
        }

        return newEpisode;
    }

    /**
     * Gets episodes from podcast which match a given phrase
     *
     * @param podcast    the podcast to look for
     * @param filterTerm the term episodes must contain to be included
     * @return all matching episodes
     */
    private List filterEpisodesByTerm(Podcast podcast, String filterTerm) {
        // Fetches and parses the whole feed, then removes non-matching episodes from that list in
        // place.
        List<Episode> episodes = getEpisodesFromUrl(podcast.getFeedUrl(), podcast);
        filterTerm = filterTerm.toString().toLowerCase();

        Iterator<Episode> iter = episodes.iterator();
        while (iter.hasNext()) {
            Episode episode = iter.next();
            // The match ignores case, and an episode is kept if either its title or its summary
            // contains the term.
            if (!episode.getTitle().toLowerCase().contains(filterTerm)
                    && !episode.getSummary().toLowerCase().contains(filterTerm)) {
                iter.remove();
            }
        }

        return episodes;
    }

    /**
     * Extracts Podcast ID's from Google-search result strings
     *
     * @param searchUrls : The results you get from the Google search
     * @return the Podcast ID's
     */
    private List extractPodcastIds(List searchUrls) {
        // The set drops duplicate ids. The order of the result need not follow search order.
        Set<String> podcastIds = new ArraySet<>();

        for (String searchUrl : (List<String>) searchUrls) {
            try {
                // get rid of everything before the id
                String idPart = searchUrl.substring(searchUrl.indexOf("/id") + 3);
                // every id is followed by a ?
                String podcastId = idPart.substring(0, idPart.indexOf("?"));

                // For example, ".../name/id123456?mt=2" yields "123456". Non-numeric pieces are
                // dropped.
                if (isNumeric(podcastId)) {
                    podcastIds.add(podcastId);
                }
            } catch (StringIndexOutOfBoundsException e) {
                // A result with no '?' after the id is logged and skipped.
                KLog.w("StringIndexOutOfBoundsException for " + searchUrl);
            }
        }

        return new ArrayList<>(podcastIds);
    }

    /**
     * Gets all Podcast URLs for a given search term through Google
     *
     * @param term the search term
     * @return all podcast URLs returned from Google
     */
    private List searchPodcastUrls(String term) {
        return fetchSearchResults(term);

    }

    /**
     * Fetches all search results for a given search term using Google
     *
     * @param searchTerm the term you want search Google
     * @return the search results as a list of strings
     */
    private List fetchSearchResults(String searchTerm) {
        // The site: operator limits results to iTunes podcast pages.
        String searchUrl = "site:https://itunes.apple.com/*/podcast/ " + searchTerm;
        org.jsoup.nodes.Document doc = null;
        Elements results = null;
        List searchResults = new ArrayList();

        try {
            doc = Jsoup
                    // create search string
                    .connect("http://www.google.com/search?q=" + URLEncoder.encode(searchUrl, "UTF-8"))
                    .userAgent("Mozilla/5.0")
                    .get();

            // Result links are picked by page markup. If the markup differs, this matches nothing
            // and an empty list is returned.
            results = doc.select(".g>.r>a");
        } catch (IOException e) {
            e.printStackTrace();
        }

        if (results != null) {
            for (org.jsoup.nodes.Element result : results) {
                String linkHref = result.text();
                linkHref = result.absUrl("href");
                try {
                    // Keeps the text between the first '=' and the first '&' (or the end), URL-decoded. For
                    // example, "...?q=A%20B&sa=U" gives "A B".
                    linkHref = URLDecoder.decode(linkHref.substring(linkHref.indexOf('=') + 1, linkHref.indexOf('&') < 0 ? linkHref.length() : linkHref.indexOf('&')), "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                searchResults.add(linkHref);
            }
        }


        return searchResults;

    }

    /**
     * Finds podcasts for a given searchterm
     *
     * @param term the search term
     * @return the list of relevant podcasts
     */
    private List findPodcastsByTerm(String term) {
        // search for Podcast
        List searchResults;

        // Spaces become '+' here. URLEncoder later encodes each '+' as %2B.
        searchResults = searchPodcastUrls(term.replace(" ", "+"));
        if (searchResults == null) return null;

        // extract unique podcastIds from search list & create list of Podcast objects
        return new StandardPodcastCollector().getPodcastsByIds(extractPodcastIds(searchResults));
    }

    /**
     * Checks if a given string can presumably be parsed to a number
     *
     * @param string the string to check
     * @return true for yes, false otherwise
     */
    private boolean isNumeric(String string) {
        try {
            // Uses the int range, so digit strings above 2147483647 count as non-numeric, while a
            // leading sign is accepted.
            Integer.parseInt(string);
        } catch (NumberFormatException nfe) {
            return false;
        }
        return true;
    }

    /**
     * Switches off a parser feature, ignoring parsers that do not know it
     *
     * @param factory the parser factory
     * @param feature the feature to switch off
     */
    private static void disableFeature(SAXParserFactory factory, String feature) {
        try {
            factory.setFeature(feature, false);
        } catch (ParserConfigurationException | SAXException e) {
            // An unsupported feature only logs a warning; parsing goes on with that feature at its
            // default.
            KLog.w("Parser feature not supported: " + feature);
        }
    }

    // MAIN METHODS

    /**
     * Extracts episodes from XML document
     *
     * @param doc     the XML document
     * @param podcast the Podcast to link the episodes to
     * @return all episodes found in the document
     */
    public List<Episode> getEpisodesFromDoc(Document doc, Podcast podcast) {
        List<Episode> newEpisodes = new ArrayList<>();
        // The first language element anywhere in the document sets the podcast language.
        NodeList language = doc.getElementsByTagName("language");
        if (language.getLength() > 0) {
            podcast.setLanguage(language.item(0).getTextContent());
        }
        NodeList rssItems = doc.getElementsByTagName("item");

        // use concurrency for processing all episodes faster
        ExecutorService pool1 = Executors.newFixedThreadPool(
                Runtime.getRuntime().availableProcessors());
        // Futures are kept in item order, so the result keeps feed order even though parsing runs
        // in parallel.
        List<Future<Episode>> parsingTasks = new ArrayList<>();

        for (int i = 0; i < rssItems.getLength(); i++) {
            // A per-iteration local, because the lambda needs an effectively final value.
            Node itemNode = rssItems.item(i);

            // Prepare parsing task
            parsingTasks.add(pool1.submit(() -> parseEpisode(itemNode, podcast)));
        }

        // Wait for all parsing tasks to finish
        for (Future<Episode> episodeParsingTask : parsingTasks) {
            try {
                // This blocks until the item is parsed. Items discarded by parseEpisode come back
                // as null and are left out.
                Episode episode = episodeParsingTask.get();
                if (episode != null) {
                    // The podcast is linked on this thread after parsing, not in the worker.
                    episode.setPodcast(podcast);
                    newEpisodes.add(episode);
                }
            } catch (InterruptedException | ExecutionException e) {
                // A failed item is logged and skipped, and the remaining items are still
                // collected.
                e.printStackTrace();
            }
        }

        // Shutdown pool
        pool1.shutdown();
        return newEpisodes;
    }

    /**
     * Gets all episodes for a Podcast using a feed URL
     *
     * @param feedUrl this is where the podcast episodes will be fetched from
     * @param podcast the Podcast for which the episodes will be grabbed
     * @return a list of {@link Episode}s
     */
    public List<Episode> getEpisodesFromUrl(String feedUrl, Podcast podcast) {
        List<Episode> episodes = new LinkedList<>();

        // try-with-resources closes the stream even when parsing fails.
        try (InputStream is = new BufferedInputStream(new URL(feedUrl).openStream())) {
            SAXParserFactory factory = SAXParserFactory.newInstance();

            // Keep the feed from pulling in external entities
            disableFeature(factory, "http://xml.org/sax/features/external-general-entities");
            disableFeature(factory, "http://xml.org/sax/features/external-parameter-entities");

            // Create a new SAXParser
            SAXParser saxParser = factory.newSAXParser();

            // Create a new instance of our handler
            FeedSaxHandler saxHandler = new FeedSaxHandler(episodes, podcast);

            // Parse the XML file using the SAX parser
            saxParser.parse(is, saxHandler);

        } catch (ParserConfigurationException | SAXException | IOException e) {
            e.printStackTrace();
        }

        // After a failure, this returns the episodes parsed before it, possibly none.
        return episodes; // Return the populated list

    }


    /**
     * Gets all episodes matching a given phrase
     *
     * @param term     the term the episodes need to match
     * @param listener an additional feature only used for loading screen. Takes each received list of episodes
     * @return all episodes matching a given phrase
     */
    public List<Episode> getEpisodesWithTerm(String term, OnEpisodesFoundListener listener) {
        List allNewEpisodes =
                Collections.synchronizedList(new ArrayList<Episode>());
        EpisodeCollector episodeCollector = new EpisodeCollector();
        List foundPodcasts;
        foundPodcasts = episodeCollector.findPodcastsByTerm(term);
        // Returns an empty list, not null, when no podcasts are found.
        if (foundPodcasts == null) return allNewEpisodes;
        // create maximum of 5 threads for concurrency
        ExecutorService pool = Executors.newFixedThreadPool(5);
        List<Future<List>> futures = new ArrayList<>();
        for (Object podcastObj : foundPodcasts) {
            Podcast podcast = (Podcast) podcastObj;

            // Prepare the callable task for each podcast
            Callable<List> task = () -> {
                // Colors are loaded in the worker, alongside the feed fetch for that podcast.
                podcast.loadColors();
                return episodeCollector.filterEpisodesByTerm(podcast, term);
            };

            // Submit the task to the executor pool
            futures.add(pool.submit(task));
        }

        // Wait for each task to finish and collect the results
        for (Future<List> future : futures) {
            try {
                // Wait for the task to complete and get the result
                List<Episode> newEpisodes = future.get();

                // Add the list of episodes from this podcast to the overall list
                allNewEpisodes.addAll(newEpisodes);
                // Runs on the calling thread, once per podcast, in submission order. A podcast
                // whose task failed gets no call.
                if (listener != null) {
                    listener.onEpisodesFound(newEpisodes);
                }
            } catch (InterruptedException | ExecutionException e) {
                // A failed podcast is logged and skipped, and the other podcasts still count.
                e.printStackTrace();
            }
        }

        // Once all tasks are finished, shutdown the executor pool
        pool.shutdown();

        return allNewEpisodes;
    }

    /**
     * Streaming RSS handler that builds one Episode per item and adds it to the shared list when
     * the item closes. Tags outside an item are ignored. Unlike parseEpisode, it stores duration
     * raw and fills in no defaults.
     */
    private static class FeedSaxHandler extends DefaultHandler {

        private final List episodes;
        private final Podcast podcast;
        private StringBuilder textBuffer;
        private Episode currentEpisode;

        public FeedSaxHandler(List episodes, Podcast podcast) {
            this.episodes = episodes;
            this.podcast = podcast;
            textBuffer = new StringBuilder();
        }

        /**
         * Compares qName ignoring case. qName includes the prefix, so itunes:image must appear
         * with exactly that prefix.
         */
        @Override
        public void startElement(String uri, String localName, String qName, Attributes attributes) {
            // If we encounter a <item> tag, create a new Episode object
            if (qName.equalsIgnoreCase("item")) {
                currentEpisode = new Episode();
            } else if (qName.equalsIgnoreCase("enclosure") && currentEpisode != null) {
                // Attributes are read when the tag opens. A later enclosure in the same item
                // overwrites an earlier one.
                currentEpisode.setAudioUrl(attributes.getValue("url"));
            } else if (qName.equalsIgnoreCase("itunes:image") && currentEpisode != null) {
                currentEpisode.setImageUrl(attributes.getValue("href"));
            }
            // Reset the temporary buffer for collecting character data
            textBuffer.setLength(0);
        }

        @Override
        public void characters(char[] ch, int start, int length) {
            // Can be called several times for one element, so the chunks are joined until the
            // element ends.
            textBuffer.append(ch, start, length);
        }

        @Override
        public void endElement(String uri, String localName, String qName) {
            String text = null;
            text = textBuffer.toString().trim();

            if (currentEpisode != null) {
                // Lowercased so that "pubDate" matches the "pubdate" case.
                switch (qName.toLowerCase()) {
                    case "title":
                        currentEpisode.setTitle(text);
                        break;
                    case "guid":
                        currentEpisode.setGuid(text);
                        break;
                    case "itunes:duration":
                        currentEpisode.setDuration(text);
                        break;
                    case "pubdate":
                        currentEpisode.setPubDate(text);
                        break;
                    // Both tags write the summary, so whichever closes last wins.
                    case "description":
                    case "itunes:summary":
                        currentEpisode.setSummary(text);
                        break;
                    case "item":
                        // The podcast is linked and the episode published only when its item
                        // closes.
                        currentEpisode.setPodcast(podcast);
                        episodes.add(currentEpisode);
                        currentEpisode = null;
                        break;
                    default:
                        break;
                }
            }
        }

    }

}
