/*
 * Downloads a podcast's RSS feed, parses it as XML, and turns it into the podcast description plus
 * a list of episodes. loadPodcastDetails builds a parser with external entities turned off and
 * fetches the feed through fetchDocument. That method adds stored basic-auth credentials and
 * follows redirects by calling itself again. If that fails, one plain-http retry is made. The
 * parsed document then sets the description, goes to EpisodeCollector to fill the episodes field,
 * and triggers the optional callback. The episodes field is shared by getEpisodes, setEpisodes and
 * getTrimmedEpisodes, and stays null until a load or constructor sets it.
 */
package sanity.itunespodcastcollector.podcast.data;

import android.util.Base64;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import sanity.itunespodcastcollector.podcast.collector.EpisodeCollector;

public class PodcastDetails
{
	/**
	 * Raw list of Episode, null until loadPodcastDetails succeeds or a constructor or setEpisodes
	 * assigns it; getTrimmedEpisodes copies it, so it must be set before that call.
	 */
	List episodes;
	private OnInfoLoadedCallback infoLoadedCallback;


	/**
	 * Only the Podcast constructor sets this; loadPodcastDetails dereferences it, so objects built
	 * the other two ways cannot load.
	 */
	Podcast podcast;

	/**
	 * Fetches an XML document from the given URL, following HTTP redirects
	 * and sending basic auth credentials when some are stored for the URL.
	 */
	private Document fetchDocument(DocumentBuilder builder, String url) throws IOException, SAXException {
		// Opening the connection sends nothing yet, so every request property below must be set
		// before getResponseCode.
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setRequestProperty("User-Agent", "Mozilla/5.0 (compatible; PodcastLoader/1.0)");
		connection.setDefaultUseCaches(false);
		connection.setConnectTimeout(15000);
		connection.setReadTimeout(15000);
		// HttpURLConnection follows redirects itself only within one protocol, so an http to https
		// hop comes back as a 3xx and is handled by the branch below.
		connection.setInstanceFollowRedirects(true);
		// Add HTTP Basic Auth if available
		AuthData authData = EncryptedRealmDB.Companion.getAuthData(url);
		// Credentials are looked up by the exact URL, and a redirect repeats the lookup for the
		// new location.
		if (authData != null) {
			String userPass = authData.getUser() + ":" + authData.getPass();
			// NO_WRAP keeps the encoded value on one line, as a single header value must be.
			String basicAuth = "Basic " + Base64.encodeToString(userPass.getBytes(), Base64.NO_WRAP);
			connection.setRequestProperty("Authorization", basicAuth);
		}

		try {
			// This call actually sends the request and blocks for at most the connect and read
			// timeouts of 15 seconds each.
			int status = connection.getResponseCode();
			if (status == HttpURLConnection.HTTP_MOVED_TEMP
					|| status == HttpURLConnection.HTTP_MOVED_PERM
					|| status == HttpURLConnection.HTTP_SEE_OTHER) {
				String location = connection.getHeaderField("Location");
				// The finally block also disconnects this connection after the recursive call
				// returns.
				connection.disconnect();
				return fetchDocument(builder, location);
			}

			// Any other status, such as 404 or 500, becomes an IOException, which
			// loadPodcastDetails catches to try its fallback.
			if (status != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP error code: " + status + " for URL: " + url);
			}
			// The stream is closed by try-with-resources before the finally block disconnects.
			try (InputStream in = connection.getInputStream()) {
				return builder.parse(in);
			}
		} finally {
			connection.disconnect();
		}
	}

	/**
	 * Returns a window of episodes around the given episode number when the list is longer than 20.
	 */
	public List<Episode> getTrimmedEpisodes(int episodeNum)
	{
		// Copying means the returned subList is a view of the copy, so changes to it never touch
		// the episodes field.
		ArrayList<Episode> result = new ArrayList<>(episodes);

		if(result.size()<=20) return result;

		// The window is 5 episodes before and 15 after; with 100 episodes and episodeNum 30 it is
		// indexes 25 to 44, and with episodeNum 2 min clamps to 0 and max is 17, giving 17 items.
		// An episodeNum more than 5 past the end makes min larger than max, and subList then
		// throws.
		int min = episodeNum-5;
		int max = episodeNum+15;

		if(min<=0) min = 0;
		if(max>=result.size()) max = result.size();

		return result.subList(min,max);
	}

	public List<Episode> getEpisodes()
	{
		return episodes;
	}

	public OnInfoLoadedCallback getOnInfoLoadedCallback()
	{
		return infoLoadedCallback;
	}

	public boolean loadPodcastDetails() throws Exception {
		// This JVM-wide agent only affects connections without their own User-Agent, such as the
		// fallback stream below; fetchDocument sets its own.
		System.setProperty("http.agent", "Chrome");

		DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
		try {
			// With external entities off, a DOCTYPE in a feed cannot make the parser fetch other
			// files or URLs; parsers that reject the feature keep their defaults.
			documentBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			documentBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch (ParserConfigurationException ignored) {
			// Parser does not support these features
		}
		DocumentBuilder documentBuilder;
		try {
			documentBuilder = documentBuilderFactory.newDocumentBuilder();
		} catch (ParserConfigurationException e) {
			throw new RuntimeException("Failed to create DocumentBuilder", e);
		}

		Document result = null;
		try {
			result = fetchDocument(documentBuilder, podcast.getFeedUrl());
		} catch (IOException | SAXException e) {
			// Try with HTTP as last resort
			String feedUrl = "http://" + podcast.getFeedUrl().replaceFirst("^[a-zA-Z][a-zA-Z0-9+.-]*://", "");
			// The regex strips any scheme, so an https feed is retried at the same host and path
			// over http. This fallback sends no credentials and sets no timeouts.
			try (InputStream in = new URL(feedUrl).openStream()) {
				result = documentBuilder.parse(in);
			} catch (IOException | SAXException ex) {
				ex.printStackTrace();
				return false;
			}
		}

		if (result == null) {
			return false;
		}

		Document document = result;
		// Normalizing merges adjacent text nodes so getTextContent returns each description whole.
		document.getDocumentElement().normalize();

		// The search covers the whole document in order, so item(0) is the first description
		// element anywhere; if there is none, the podcast keeps its old description.
		NodeList descNode = document.getElementsByTagName("description");
		if (descNode.getLength() > 0) {
			String description = descNode.item(0).getTextContent();
			podcast.setDescription(description);
		}

		episodes = new EpisodeCollector().getEpisodesFromDoc(document, podcast);
		// The callback runs on the calling thread, after episodes is already stored.
		if (infoLoadedCallback != null) {
			infoLoadedCallback.onInfoLoaded(podcast);
		}
		return true;
	}

	public void setEpisodes(List<Episode> episodes)
	{
		this.episodes = episodes;
	}

	public void setOnInfoLoadedCallback(OnInfoLoadedCallback listener)
	{
		infoLoadedCallback = listener;
	}

	public PodcastDetails(Podcast podcast)
	{
		super();
		this.podcast = podcast;
	}

	public PodcastDetails(List<Episode> episodes)
	{
		this.episodes = episodes;
	}

	public PodcastDetails()
	{
	}
	
	/**
	 * Receives the same Podcast instance this object loaded, after its description has been
	 * updated.
	 */
	public interface OnInfoLoadedCallback
	{
		public void onInfoLoaded(Podcast result);
	}
}
