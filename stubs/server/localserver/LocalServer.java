/*
 * Local stand-in for the outside servers the app talks to, so nothing has to leave this machine:
 *  - Apple's iTunes Search API (lookup, search) and the iTunes top-podcast charts (itunes.apple.com),
 *    as read by StandardPodcastCollector and PopularPodcastCollector;
 *  - podcast RSS feeds with their artwork, episode images and audio (StandardPodcastCollector,
 *    PodcastDetails, EpisodeCollector), one feed behind HTTP Basic auth;
 *  - the app's own episode server of my/server/RetrofitHandler (addPodcast, addEpisode, vote, edit,
 *    delete, stations/search by date or by votes);
 *  - the home cross-promo XML of com.alrirel.premium.addialog.HomePromoLoader.
 * Every answer is computed from the data folder (stubs/server/data: catalog.tsv, feeds/, art/, media/,
 * promo/) and from what was sent; the own server keeps what is posted in memory.
 *
 * Start from the project root:  java stubs/server/localserver/LocalServer.java [port]
 * (plain JDK 17, no libraries; port 0 or none = a free port; prints its base URL and the -D settings).
 * In tests: LocalServer s = LocalServer.start(0); s.setSystemProperties(); ... s.stop();
 * or LocalServer.shared(), one server per class loader that stays up (the app reads some of the
 * properties into static finals once). The data folder is ./stubs/server/data or -Dlocalserver.data=DIR.
 */
package localserver;

import java.io.*;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.*;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.*;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Runs a small HTTP/1.1 server on the loopback address, with a background accept thread that
 * starts one daemon thread per connection and answers one request on it. handle parses the request
 * line, headers, query and form body into a Req. route then runs while holding this server's lock
 * and picks the answer by path: iTunes-style lookup, search and chart JSON, RSS feeds, art and
 * media files, the promo XML, or the own-server calls under webservice/json/. The constructor
 * loads catalog.tsv sorted by rank before opening the socket. reset rebuilds the in-memory podcast
 * and episode maps from the parsed feeds. Items from addFeedItem are spliced into the feed text,
 * so lookup, search and the served feeds include them until the next reset, but they are not added
 * to the episode map.
 */
public class LocalServer {

    public static final String ITUNES_PROPERTY = "itunes.base.url";
    public static final String SERVER_PROPERTY = "podcast.server.url";
    public static final String PROMO_PROPERTY = "promo.xml.url";
    public static final String PROMO_PATH = "homeadsystem/dialog/dialog.xml";

    // catalog.tsv columns
    private static final int ID = 0, RANK = 1, NAME = 2, ARTIST = 3, GENRE_IDS = 4, GENRES = 5, COUNTRY = 6,
            FEED = 7, ART = 8, AUTH = 9, SUMMARY = 10;
    private static final String[] PODCAST_FIELDS = {"podcastId", "podcastTitle", "podcastAuthor", "feed", "coverUrl", "tags", "language"};
    private static final String[] EPISODE_FIELDS = {"episodeid", "title", "description", "url", "imageUrl", "addeddate", "duration", "podcastId"};
    private static final DateTimeFormatter RFC822 = DateTimeFormatter.ofPattern("EEE, dd MMM yyyy HH:mm:ss Z", Locale.ENGLISH);
    private static final Pattern PLACEHOLDER = Pattern.compile("\\{base\\}|\\{date:(\\d+)\\}");
    private static final Pattern CHART = Pattern.compile("(?:([^/]+)/)?rss/toppodcasts/((?:[a-z]+=[^/]*/)*)json");
    private static LocalServer shared;

    private final ServerSocket socket;
    private final File data;
    private final String base;
    private final ZonedDateTime started = ZonedDateTime.now(ZoneId.systemDefault()).truncatedTo(ChronoUnit.HOURS);
    private final Map<String, String[]> catalog = new LinkedHashMap<>(); // by collectionId, in rank order
    private final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    // own-server state and feed items added by tests
    private final Map<String, Map<String, String>> podcasts = new LinkedHashMap<>();
    private final Map<String, Map<String, String>> episodes = new LinkedHashMap<>();
    private final Map<String, Set<String>> votes = new HashMap<>();
    private final Map<String, List<String>> addedItems = new HashMap<>();

    private LocalServer(int port) throws IOException {
        data = new File(System.getProperty("localserver.data", "stubs/server/data")).getAbsoluteFile();
        if (!new File(data, "catalog.tsv").isFile()) {
            throw new IOException("data folder not found: " + data + " (start from the project root or set -Dlocalserver.data)");
        }
        List<String[]> rows = new ArrayList<>();
        for (String line : Files.readAllLines(new File(data, "catalog.tsv").toPath(), StandardCharsets.UTF_8)) {
            if (!line.isBlank() && !line.startsWith("#")) {
                rows.add(line.split("\t"));
            }
        }
        rows.sort(Comparator.comparingInt(p -> Integer.parseInt(p[RANK])));
        rows.forEach(p -> catalog.put(p[ID], p));
        socket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        base = "http://127.0.0.1:" + socket.getLocalPort() + "/";
        reset();
        Thread acceptor = new Thread(this::acceptLoop, "LocalServer-" + socket.getLocalPort());
        acceptor.setDaemon(true);
        acceptor.start();
    }

    // ---- public API (tests and main) ----

    public static LocalServer start(int port) throws IOException {
        return new LocalServer(port);
    }

    /** One server for this class loader, started on a free port with the properties set; never stopped. */
    public static synchronized LocalServer shared() throws IOException {
        if (shared == null) {
            shared = start(0);
            shared.setSystemProperties();
        }
        return shared;
    }

    public static void main(String[] args) throws Exception {
        LocalServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println(server.baseUrl());
        System.out.println("-D" + ITUNES_PROPERTY + "=" + server.baseUrl() + " -D" + SERVER_PROPERTY + "=" + server.baseUrl()
                + " -D" + PROMO_PROPERTY + "=" + server.baseUrl() + PROMO_PATH);
        Thread.currentThread().join();
    }

    public String baseUrl() {
        return base;
    }

    public void stop() throws IOException {
        socket.close();
    }

    /** Points the app's three outside base URLs at this server. */
    public void setSystemProperties() {
        System.setProperty(ITUNES_PROPERTY, base);
        System.setProperty(SERVER_PROPERTY, base);
        System.setProperty(PROMO_PROPERTY, base + PROMO_PATH);
    }

    /** Back to the start state: the own server knows the catalog podcasts and their feed items, no votes. */
    public synchronized void reset() {
        for (Map<?, ?> m : List.of(podcasts, episodes, votes, addedItems)) {
            m.clear();
        }
        requests.clear();
        for (String[] p : catalog.values()) {
            Document doc = parse(feedXml(p));
            if (doc == null) {
                continue;
            }
            String language = text(doc.getDocumentElement(), "language");
            podcasts.put(p[ID], map(PODCAST_FIELDS, p[ID], p[NAME], p[ARTIST], feedUrl(p), artUrl(p, 600), p[GENRE_IDS], language));
            NodeList items = doc.getElementsByTagName("item");
            for (int i = 0; i < items.getLength(); i++) {
                Element item = (Element) items.item(i);
                String guid = text(item, "guid");
                episodes.put(guid, map(EPISODE_FIELDS, guid, text(item, "title"), text(item, "description"),
                        attr(item, "enclosure", "url"), attr(item, "itunes:image", "href"),
                        day(text(item, "pubDate")), text(item, "itunes:duration"), p[ID]));
            }
        }
    }

    /** Votes counted for an episode (one per user hash). */
    public synchronized int votes(String episodeId) {
        return votes.getOrDefault(episodeId, Set.of()).size();
    }

    /** The stored fields of an episode (seeded or posted), or null. */
    public synchronized Map<String, String> postedEpisode(String episodeId) {
        return copy(episodes.get(episodeId));
    }

    /** The stored fields of a podcast (seeded or posted), or null. */
    public synchronized Map<String, String> postedPodcast(String podcastId) {
        return copy(podcasts.get(podcastId));
    }

    /** The podcast's feed gains a newest item (pubDate in RFC 822, null = now), e.g. for refresh tests. */
    public synchronized void addFeedItem(String collectionId, String guid, String title, String pubDate) {
        String[] p = catalog.get(collectionId);
        if (p == null) {
            throw new IllegalArgumentException("not in the catalog: " + collectionId);
        }
        String date = pubDate != null ? pubDate : RFC822.format(ZonedDateTime.now(ZoneId.systemDefault()));
        addedItems.computeIfAbsent(collectionId, k -> new ArrayList<>()).add(0, "<item>\n<title>" + esc(title)
                + "</title>\n<guid isPermaLink=\"false\">" + esc(guid) + "</guid>\n<pubDate>" + esc(date)
                + "</pubDate>\n<description>" + esc(title) + "</description>\n<itunes:duration>2</itunes:duration>\n"
                + "<enclosure url=\"{base}media/tone-a.wav?item=" + esc(guid) + "\" type=\"audio/wav\" length=\"12044\"/>\n"
                + "<itunes:image href=\"{base}art/" + p[ART] + "/600x600bb.jpg\"/>\n</item>");
    }

    /** "METHOD /path?query" of every request so far, oldest first. */
    public List<String> requests() {
        return new ArrayList<>(requests);
    }

    // ---- routing ----

    private synchronized Resp route(Req r) throws IOException {
        String path = r.path.substring(1);
        if (path.contains("..")) {
            return text(404, "not found");
        }
        if (path.startsWith("webservice/json/")) {
            return ownServer(r, path.substring("webservice/json/".length()));
        }
        if (!r.method.equals("GET") && !r.method.equals("HEAD")) {
            return text(405, "method not allowed");
        }
        Matcher chart = CHART.matcher(path);
        if (path.equals("lookup")) {
            List<Object> results = new ArrayList<>();
            for (String id : r.param("id").split(",")) {
                String[] p = catalog.get(id.trim());
                if (p != null) {
                    results.add(result(p));
                }
            }
            return json(200, obj("resultCount", results.size(), "results", results));
        } else if (path.equals("search")) {
            return search(r);
        } else if (chart.matches()) {
            return chart(chart.group(1) == null ? "us" : chart.group(1).toLowerCase(Locale.ROOT), chart.group(2));
        } else if (path.startsWith("feed/")) {
            return feed(r, path.substring(5));
        } else if (path.startsWith("art/") && path.indexOf('/', 4) > 0) {
            return file(r, new File(data, "art/" + path.substring(4, path.indexOf('/', 4)) + ".jpg"));
        } else if (path.startsWith("media/")) {
            return file(r, new File(data, path));
        } else if (path.equals(PROMO_PATH)) {
            return new Resp(200, "text/xml; charset=utf-8", fill(read(new File(data, "promo/dialog.xml"))).getBytes(StandardCharsets.UTF_8));
        }
        return text(404, "not found");
    }

    // ---- iTunes ----

    /** search?term=..&media=podcast[&country=..][&genreId=..][&limit=..]: every word of the term must occur. */
    private Resp search(Req r) {
        String[] words = r.param("term").toLowerCase(Locale.ROOT).trim().split("\\s+");
        String media = r.param("media"), country = r.param("country"), genre = r.param("genreId");
        int limit = Math.min(200, r.param("limit").isEmpty() ? 50 : Integer.parseInt(r.param("limit")));
        List<Object> results = new ArrayList<>();
        for (String[] p : catalog.values()) {
            String text = (p[NAME] + " " + p[ARTIST] + " " + p[GENRES] + " podcast").toLowerCase(Locale.ROOT);
            boolean match = !words[0].isEmpty() && (media.isEmpty() || media.equals("podcast") || media.equals("all"))
                    && (country.isEmpty() || country.equalsIgnoreCase(p[COUNTRY]))
                    && (genre.isEmpty() || Arrays.asList(p[GENRE_IDS].split(",")).contains(genre));
            for (String w : words) {
                match &= text.contains(w);
            }
            if (match && results.size() < limit) {
                results.add(result(p));
            }
        }
        return json(200, obj("resultCount", results.size(), "results", results));
    }

    private Map<String, Object> result(String[] p) {
        Document doc = parse(feedXml(p));
        NodeList items = doc == null ? null : doc.getElementsByTagName("item");
        ZonedDateTime released = null;
        for (int i = 0; items != null && i < items.getLength(); i++) {
            ZonedDateTime d = date(text((Element) items.item(i), "pubDate"));
            released = released == null || d != null && d.isAfter(released) ? d : released;
        }
        List<String> genreIds = new ArrayList<>(Arrays.asList(p[GENRE_IDS].split(",")));
        List<String> genres = new ArrayList<>(Arrays.asList(p[GENRES].split(",")));
        genreIds.add("26");
        genres.add("Podcasts");
        return obj("wrapperType", "track", "kind", "podcast", "collectionId", Long.parseLong(p[ID]),
                "trackId", Long.parseLong(p[ID]), "artistName", p[ARTIST], "collectionName", p[NAME], "trackName", p[NAME],
                "collectionViewUrl", viewUrl(p), "feedUrl", feedUrl(p), "trackViewUrl", viewUrl(p),
                "artworkUrl30", artUrl(p, 30), "artworkUrl60", artUrl(p, 60), "artworkUrl100", artUrl(p, 100),
                "artworkUrl600", artUrl(p, 600), "releaseDate", released == null ? null : released.toInstant().toString(), "trackCount", items == null ? 0 : items.getLength(),
                "country", new Locale("", p[COUNTRY]).getISO3Country(), "primaryGenreName", genres.get(0),
                "genreIds", genreIds, "genres", genres);
    }

    /** <country>/rss/toppodcasts/[genre=<g>/]limit=<n>/explicit=true/json, by the catalog's rank. */
    private Resp chart(String country, String options) {
        if (!country.matches("[a-z]{2}")) {
            return text(404, "unknown store: " + country);
        }
        Map<String, String> opts = new HashMap<>();
        for (String o : options.split("/")) {
            if (o.contains("=")) {
                opts.put(o.substring(0, o.indexOf('=')), o.substring(o.indexOf('=') + 1));
            }
        }
        int limit = Math.min(200, Integer.parseInt(opts.getOrDefault("limit", "10")));
        String genre = opts.get("genre");
        List<Object> entries = new ArrayList<>();
        for (String[] p : catalog.values()) {
            List<String> ids = Arrays.asList(p[GENRE_IDS].split(","));
            if (p[COUNTRY].equals(country) && (genre == null || genre.isEmpty() || ids.contains(genre)) && entries.size() < limit) {
                String[] genres = p[GENRES].split(",");
                entries.add(obj("im:name", label(p[NAME]),
                        "im:image", List.of(obj("label", artUrl(p, 55), "attributes", obj("height", "55")),
                                obj("label", artUrl(p, 60), "attributes", obj("height", "60")),
                                obj("label", artUrl(p, 170), "attributes", obj("height", "170"))),
                        "summary", label(p[SUMMARY]), "title", label(p[NAME] + " - " + p[ARTIST]),
                        "link", obj("attributes", obj("rel", "alternate", "type", "text/html", "href", viewUrl(p))),
                        "id", obj("label", viewUrl(p), "attributes", obj("im:id", p[ID])),
                        "im:artist", label(p[ARTIST]),
                        "category", obj("attributes", obj("im:id", ids.get(0), "term", genres[0], "label", genres[0]))));
            }
        }
        Map<String, Object> feed = obj("title", label("iTunes Store: Top Podcasts"), "id", label(base + country + "/rss/toppodcasts/" + options + "json"));
        if (!entries.isEmpty()) {
            feed.put("entry", entries);
        }
        return json(200, obj("feed", feed));
    }

    // ---- feeds and files ----

    private Resp feed(Req r, String name) throws IOException {
        String[] p = catalog.values().stream().filter(row -> row[FEED].equals(name)).findFirst().orElse(null);
        if (p != null && !p[AUTH].equals("-")) {
            String auth = r.headers.getOrDefault("authorization", "").trim();
            String given = auth.startsWith("Basic ") ? new String(Base64.getMimeDecoder().decode(auth.substring(6)), StandardCharsets.UTF_8) : null;
            if (!p[AUTH].equals(given)) {
                Resp denied = text(401, "unauthorized");
                denied.headers.put("WWW-Authenticate", "Basic realm=\"" + p[NAME] + "\"");
                return denied;
            }
        }
        String xml = p != null ? feedXml(p) : new File(data, "feeds/" + name).isFile() ? fill(read(new File(data, "feeds/" + name))) : null;
        return xml == null ? text(404, "not found") : new Resp(200, "application/rss+xml; charset=utf-8", xml.getBytes(StandardCharsets.UTF_8));
    }

    /** The feed as served (placeholders filled, added items first), or null when its file is missing. */
    private String feedXml(String[] p) {
        File f = new File(data, "feeds/" + p[FEED]);
        if (!f.isFile()) {
            return null;
        }
        String xml = read(f);
        List<String> added = addedItems.get(p[ID]);
        if (added != null) {
            int at = xml.contains("<item>") ? xml.indexOf("<item>") : xml.indexOf("</channel>");
            xml = xml.substring(0, at) + String.join("\n", added) + "\n" + xml.substring(at);
        }
        return fill(xml);
    }

    /** A static file; a single "Range: bytes=a-b" is answered with 206. */
    private Resp file(Req r, File f) throws IOException {
        if (!f.isFile()) {
            return text(404, "not found");
        }
        String name = f.getName();
        String type = name.endsWith(".jpg") ? "image/jpeg" : name.endsWith(".wav") ? "audio/wav" : "application/octet-stream";
        byte[] bytes = Files.readAllBytes(f.toPath());
        Matcher range = Pattern.compile("bytes=(\\d+)-(\\d*)").matcher(r.headers.getOrDefault("range", ""));
        int from = range.matches() ? Integer.parseInt(range.group(1)) : 0;
        int to = range.matches() && !range.group(2).isEmpty() ? Math.min(bytes.length - 1, Integer.parseInt(range.group(2))) : bytes.length - 1;
        Resp resp = new Resp(range.matches() ? from > to ? 416 : 206 : 200, type, Arrays.copyOfRange(bytes, Math.min(from, to + 1), to + 1));
        if (range.matches()) {
            resp.headers.put("Content-Range", from > to ? "bytes */" + bytes.length : "bytes " + from + "-" + to + "/" + bytes.length);
        }
        resp.headers.put("Accept-Ranges", "bytes");
        return resp;
    }

    // ---- own server (RetrofitHandler.PodcastService; every call is a form POST with "hash") ----

    private Resp ownServer(Req r, String op) {
        if (!r.method.equals("POST")) {
            return text(405, "method not allowed");
        }
        if (r.param("hash").isEmpty()) {
            return json(403, obj("ok", "false", "message", "missing hash"));
        }
        if (op.equals("addPodcast") || op.equals("addEpisode")) {
            boolean podcast = op.equals("addPodcast");
            String key = r.param(podcast ? "podcastId" : "episodeid");
            if (key.isEmpty()) {
                return json(200, obj("ok", "false", "message", "missing " + (podcast ? "podcastId" : "episodeid")));
            }
            Map<String, Map<String, String>> store = podcast ? podcasts : episodes;
            boolean known = store.containsKey(key);
            merge(store.computeIfAbsent(key, k -> new LinkedHashMap<>()), r, podcast ? PODCAST_FIELDS : EPISODE_FIELDS);
            return json(200, obj("ok", "true", "message", (podcast ? "podcast " : "episode ") + (known ? "updated" : "added")));
        } else if (op.equals("vote")) {
            if (!episodes.containsKey(r.param("id"))) {
                return json(200, obj("ok", "false", "message", "could not find episode"));
            }
            boolean counted = votes.computeIfAbsent(r.param("id"), k -> new HashSet<>()).add(r.param("userHash"));
            return json(200, obj("ok", "true", "message", counted ? "voted" : "already voted"));
        } else if (op.equals("edit/") || op.equals("edit")) {
            Map<String, String> e = episodes.get(r.param("episodeid"));
            if (e == null) {
                return json(200, obj("ok", "false", "message", "could not find episode"));
            }
            merge(e, r, "title", "description", "url", "addeddate", "imageUrl");
            return json(200, obj("ok", "true", "message", "episode edited"));
        } else if (op.startsWith("delete/")) {
            // decode applies form rules to this path segment, so a '+' in the episode id turns
            // into a space, while in a URL path a '+' is an ordinary character.
            boolean removed = episodes.remove(decode(op.substring(7))) != null;
            votes.remove(decode(op.substring(7)));
            return json(200, obj("ok", String.valueOf(removed), "message", removed ? "deleted" : "could not find episode"));
        } else if (op.equals("stations/search")) {
            return json(200, stationSearch(r));
        }
        return text(404, "not found");
    }

    /** Filters by title, tag, language and afterdate, sorts by order (reverse = descending), cuts at limit. */
    private List<Object> stationSearch(Req r) {
        String title = r.param("title").toLowerCase(Locale.ROOT), tag = r.param("tag"), language = r.param("language").toLowerCase(Locale.ROOT);
        String after = r.param("afterdate"), order = r.param("order");
        List<Map<String, String>> found = new ArrayList<>();
        for (Map<String, String> e : episodes.values()) {
            Map<String, String> p = podcasts.getOrDefault(e.get("podcastId"), Collections.emptyMap());
            if ((title.isEmpty() || e.getOrDefault("title", "").toLowerCase(Locale.ROOT).contains(title))
                    && (tag.isEmpty() || Arrays.asList(p.getOrDefault("tags", "").split(",")).contains(tag))
                    && (language.isEmpty() || p.getOrDefault("language", "").toLowerCase(Locale.ROOT).startsWith(language))
                    && (after.isEmpty() || e.getOrDefault("addeddate", "").compareTo(after) >= 0)) {
                found.add(e);
            }
        }
        if (!order.isEmpty()) {
            Comparator<Map<String, String>> byOrder = order.equals("votes")
                    ? Comparator.comparingInt(e -> votes(e.get("episodeid")))
                    : Comparator.comparing(e -> e.getOrDefault(order, ""));
            found.sort(byOrder.thenComparing(e -> e.getOrDefault("addeddate", "")).thenComparing(e -> e.get("episodeid")));
        }
        if (r.param("reverse").equals("true")) {
            Collections.reverse(found);
        }
        List<Object> out = new ArrayList<>();
        int limit = r.param("limit").isEmpty() ? Integer.MAX_VALUE : Integer.parseInt(r.param("limit"));
        for (Map<String, String> e : found.subList(0, Math.min(limit, found.size()))) {
            Map<String, Object> o = new LinkedHashMap<>(e);
            Map<String, String> p = podcasts.get(e.get("podcastId"));
            if (p != null) {
                for (String f : PODCAST_FIELDS) {
                    o.putIfAbsent(f, p.get(f));
                }
            }
            o.put("votes", votes(e.get("episodeid")));
            out.add(o);
        }
        return out;
    }

    private static void merge(Map<String, String> target, Req r, String... fields) {
        for (String f : fields) {
            if (r.params.containsKey(f)) {
                target.put(f, r.params.get(f));
            }
        }
    }

    // ---- data helpers ----

    private static Map<String, String> copy(Map<String, String> m) {
        return m == null ? null : new LinkedHashMap<>(m);
    }

    private String feedUrl(String[] p) {
        return base + "feed/" + p[FEED];
    }

    private String artUrl(String[] p, int size) {
        return base + "art/" + p[ART] + "/" + size + "x" + size + "bb.jpg";
    }

    private String viewUrl(String[] p) {
        return base + p[COUNTRY] + "/podcast/id" + p[ID];
    }

    /** Replaces {base} with the base URL and {date:N} with the RFC 822 date N days before the start. */
    private String fill(String s) {
        Matcher m = PLACEHOLDER.matcher(s);
        StringBuilder b = new StringBuilder();
        while (m.find()) {
            String value = m.group(1) == null ? base : RFC822.format(started.minusDays(Integer.parseInt(m.group(1))));
            m.appendReplacement(b, Matcher.quoteReplacement(value));
        }
        return m.appendTail(b).toString();
    }

    private static ZonedDateTime date(String rfc822) {
        try {
            return ZonedDateTime.parse(rfc822.trim(), RFC822);
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** yyyy-MM-dd of an RFC 822 date (today when it does not parse). */
    private static String day(String rfc822) {
        ZonedDateTime d = date(rfc822);
        return d == null ? LocalDate.now().toString() : d.withZoneSameInstant(ZoneId.systemDefault()).toLocalDate().toString();
    }

    private static Document parse(String xml) {
        if (xml == null) {
            return null;
        }
        try {
            DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
            builder.setErrorHandler(new DefaultHandler()); // a malformed feed is not printed, only skipped
            return builder.parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            return null;
        }
    }

    private static String text(Element e, String tag) {
        NodeList nl = e.getElementsByTagName(tag);
        return nl.getLength() == 0 ? null : nl.item(0).getTextContent().trim();
    }

    private static String attr(Element e, String tag, String name) {
        NodeList nl = e.getElementsByTagName(tag);
        return nl.getLength() == 0 ? null : ((Element) nl.item(0)).getAttribute(name);
    }

    private static String read(File f) {
        try {
            return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /** keys[i] to values[i], leaving out null values. */
    private static Map<String, String> map(String[] keys, String... values) {
        Map<String, String> m = new LinkedHashMap<>();
        for (int i = 0; i < keys.length; i++) {
            if (values[i] != null) {
                m.put(keys[i], values[i]);
            }
        }
        return m;
    }

    private static Map<String, Object> obj(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            m.put((String) kv[i], kv[i + 1]);
        }
        return m;
    }

    private static Map<String, Object> label(String s) {
        return obj("label", s);
    }

    /** JSON text of maps, collections, strings, numbers, booleans and null; non-ASCII as \\u escapes. */
    static String json(Object o) {
        if (o == null || o instanceof Number || o instanceof Boolean) {
            return String.valueOf(o);
        }
        StringBuilder b = new StringBuilder();
        if (o instanceof Map) {
            for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) {
                b.append(b.length() == 0 ? "{" : ",").append(json(String.valueOf(e.getKey()))).append(':').append(json(e.getValue()));
            }
            return b.length() == 0 ? "{}" : b.append('}').toString();
        }
        if (o instanceof Collection) {
            for (Object item : (Collection<?>) o) {
                b.append(b.length() == 0 ? "[" : ",").append(json(item));
            }
            return b.length() == 0 ? "[]" : b.append(']').toString();
        }
        b.append('"');
        for (char c : o.toString().toCharArray()) {
            if (c == '"' || c == '\\') {
                b.append('\\').append(c);
            } else if (c < 0x20 || c > 0x7e) {
                b.append(String.format("\\u%04x", (int) c));
            } else {
                b.append(c);
            }
        }
        return b.append('"').toString();
    }

    // ---- HTTP/1.1 over a plain ServerSocket (one request per connection) ----

    private static final class Req {
        String method, path;
        final Map<String, String> headers = new HashMap<>(), params = new HashMap<>();

        String param(String name) {
            String v = params.get(name);
            return v == null ? "" : v;
        }
    }

    private static final class Resp {
        final int status;
        final String type;
        final byte[] body;
        final Map<String, String> headers = new LinkedHashMap<>(); // besides Content-Type, Content-Length, Connection

        Resp(int status, String type, byte[] body) {
            this.status = status; this.type = type; this.body = body;
        }
    }

    private static Resp text(int status, String s) {
        return new Resp(status, "text/plain; charset=utf-8", s.getBytes(StandardCharsets.UTF_8));
    }

    private static Resp json(int status, Object o) {
        return new Resp(status, "application/json; charset=utf-8", json(o).getBytes(StandardCharsets.UTF_8));
    }

    private void acceptLoop() {
        while (!socket.isClosed()) {
            try {
                Socket s = socket.accept();
                Thread t = new Thread(() -> handle(s), "LocalServer-conn");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                // closed by stop()
            }
        }
    }

    private void handle(Socket s) {
        try (Socket c = s) {
            c.setSoTimeout(20000);
            InputStream in = new BufferedInputStream(c.getInputStream());
            ByteArrayOutputStream head = new ByteArrayOutputStream();
            int b, last4 = 0;
            while (last4 != 0x0d0a0d0a && (b = in.read()) != -1 && head.size() < 65536) {
                head.write(b);
                last4 = last4 << 8 | b;
            }
            String[] lines = new String(head.toByteArray(), StandardCharsets.UTF_8).split("\r\n");
            String[] first = lines[0].split(" ");
            if (first.length < 2) {
                return;
            }
            Req r = new Req();
            r.method = first[0];
            for (int i = 1; i < lines.length; i++) {
                int colon = lines[i].indexOf(':');
                if (colon > 0) {
                    // A repeated header keeps only its last value, while HTTP treats repeats of
                    // most headers as one comma-joined list.
                    r.headers.put(lines[i].substring(0, colon).trim().toLowerCase(Locale.ROOT), lines[i].substring(colon + 1).trim());
                }
            }
            // Only a Content-Length body is read; a chunked request body, which HTTP/1.1 servers
            // must accept, is left unread, so its form fields never reach params.
            byte[] body = in.readNBytes(Integer.parseInt(r.headers.getOrDefault("content-length", "0")));
            String target = first[1];
            requests.add(r.method + " " + target);
            int q = target.indexOf('?');
            r.path = q < 0 ? target : target.substring(0, q);
            Resp resp;
            try {
                form(q < 0 ? "" : target.substring(q + 1), r.params);
                if (r.headers.getOrDefault("content-type", "").startsWith("application/x-www-form-urlencoded")) {
                    form(new String(body, StandardCharsets.UTF_8), r.params);
                }
                resp = route(r);
            } catch (Exception e) {
                resp = text(e instanceof IllegalArgumentException ? 400 : 500, String.valueOf(e));
            }
            OutputStream out = c.getOutputStream();
            StringBuilder h = new StringBuilder("HTTP/1.1 " + resp.status + " " + reason(resp.status) + "\r\n");
            // Every answer says Connection: close and the socket closes after one exchange, while
            // HTTP/1.1 keeps connections open by default, so clients open a new connection for
            // each request.
            h.append("Content-Type: ").append(resp.type).append("\r\nContent-Length: ").append(resp.body.length).append("\r\nConnection: close\r\n");
            resp.headers.forEach((k, v) -> h.append(k).append(": ").append(v).append("\r\n"));
            out.write(h.append("\r\n").toString().getBytes(StandardCharsets.UTF_8));
            if (!r.method.equals("HEAD")) {
                out.write(resp.body);
            }
            out.flush();
        } catch (IOException | RuntimeException e) {
            // client went away or sent garbage; nothing to answer
        }
    }

    private static void form(String s, Map<String, String> into) {
        for (String pair : s.split("&")) {
            if (!pair.isEmpty()) {
                int eq = pair.indexOf('=');
                into.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
            }
        }
    }

    private static String decode(String s) {
        return URLDecoder.decode(s, StandardCharsets.UTF_8);
    }

    private static String reason(int status) {
        return Map.of(200, "OK", 206, "Partial Content", 400, "Bad Request", 401, "Unauthorized", 403, "Forbidden", 404, "Not Found",
                405, "Method Not Allowed", 416, "Range Not Satisfiable").getOrDefault(status, "Internal Server Error");
    }
}
