/*
 * Sends episode and podcast data to a remote podcast database over form-encoded HTTP POSTs and
 * turns its search results into local Episode objects. Every request goes out asynchronously
 * through the Retrofit PodcastService built in the constructor and carries the shared hash value.
 * Write paths are gated by Firebase Remote Config flags and log Firebase Analytics events when a
 * Context was given. Voting can fall back to posting the podcast and the episode, and list posting
 * first sends one random episode before posting each one in detail. Search responses are sorted by
 * language, matched with podcasts taken from the response or fetched by id, given colors, saved
 * through UserDataManager on worker threads, and then handed to a listener on the main thread.
 */
package sanity.podcast.freak.my.server;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.socks.library.KLog;

import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadLocalRandom;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;
import retrofit2.http.Path;

import sanity.itunespodcastcollector.podcast.collector.StandardPodcastCollector;
import sanity.itunespodcastcollector.podcast.data.Episode;
import sanity.itunespodcastcollector.podcast.data.Podcast;
import sanity.podcast.freak.PreferenceDataManager;
import sanity.podcast.freak.UserDataManager;

import timber.log.Timber;

public class RetrofitHandler {

    /**
     * Shared by all instances and threads, this maps a podcast collection id to its {dominant
     * color, dark dominant color} pair, so computeIfAbsent runs loadColors once per id even when
     * several worker threads reach the same podcast; entries are never removed.
     */
    private static final ConcurrentHashMap<String, int[]> colorCache  = new ConcurrentHashMap<>();

    /**
     * Sent as the hash form field in every PodcastService request.
     */
    private String hash;
    private Retrofit retrofit;
    /**
     * Formats published dates with the yyyy-MM-dd pattern in the English locale for the addeddate
     * form field.
     */
    private DateFormat dateFormat;
    private PodcastService podcastService;
    private FirebaseAnalytics analytics;
    private final FirebaseRemoteConfig remoteConfig;
    /**
     * postEpisodesToDb is read from Remote Config once in the constructor, so later flag changes
     * do not reach this instance; it gates voting and podcast posting.
     */
    private boolean ready = false, postEpisodesToDb;
    /**
     * May be null; then analytics stays null, no vote is sent, and sortByLanguage leaves the order
     * unchanged.
     */
    private Context context;

    public RetrofitHandler(Context context) {

        // Lenient parsing lets Gson accept slightly malformed JSON from the server instead of
        // failing the call.
        Gson gson = new GsonBuilder()
                .setLenient()
                .create();
        // The server root can be overridden with the podcast.server.url system property, and the
        // built-in default is used otherwise; the relative paths in PodcastService resolve against
        // it.
        retrofit = new Retrofit.Builder()
                .baseUrl(System.getProperty("podcast.server.url", "https://podcast-db.example/"))
                .addConverterFactory(GsonConverterFactory.create(gson))
                .build();
        if (context != null)
            analytics = FirebaseAnalytics.getInstance(context);
        remoteConfig = FirebaseRemoteConfig.getInstance();
        postEpisodesToDb = remoteConfig.getBoolean("post_episodes_to_db");

        podcastService = retrofit.create(PodcastService.class);
        dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
        hash = "API_HASH_PLACEHOLDER";

        this.context = context;

    }

    /**
     * Votes for an episode by its guid together with the user id from preferences. If the server's
     * message contains "not find", the podcast is posted and then the detailed episode, and each
     * of those applies its own gates.
     */
    public void voteEpisodeDetailed(final Episode episode) {
        if (episode.getGuid() != null && (context != null || PreferenceDataManager.getGDPR(context))) {
            Call<PostResponse> call;
            // Checked after the guid test, so with the Remote Config flag off nothing is logged or
            // sent.
            if (!postEpisodesToDb) {
                return;
            }

            if (analytics != null)
                analytics.logEvent("db_vote_episode", null);
            // Without a Context no user id can be read, so no vote is sent.
            if (context != null) {
                call = podcastService.voteForEpisode(episode.getGuid(), PreferenceDataManager.getUserId(context), hash);
                call.enqueue(new Callback<PostResponse>() {
                    @Override
                    public void onResponse(Call<PostResponse> call, Response<PostResponse> response) {
                        KLog.i("episode voted");
                        if (response.body() != null)
                            KLog.i("response " + response.body().getMessage());
                        // The body is checked for null at each step because an unsuccessful or
                        // empty response carries no message.
                        if (response.body() != null && response.body().getMessage() != null && response.body().getMessage().contains("not find")) {
                            postPodcast(episode.getPodcast());
                            postEpisodeDetailed(episode);
                        }
                    }

                    @Override
                    public void onFailure(Call<PostResponse> call, Throwable t) {
                        KLog.w("episode not voted - failure");
                    }
                });
            }

        }
    }

    /**
     * Posts one episode with all its fields to the addEpisode endpoint when the db_post_detailed
     * Remote Config flag is on. Unlike postEpisodesToDb, this flag is read on every call. The
     * result is only logged.
     */
    public void postEpisodeDetailed(Episode episode1) {
        if (episode1 == null || episode1.getPodcast() == null) {
            return;
        }
        Episode episode = episode1;
        Podcast podcast = episode1.getPodcast();
        if (remoteConfig.getBoolean("db_post_detailed")) {

            // Skips feeds without a URL, podsync.net feeds, and podcasts whose collection id is
            // not all digits; for example "12345" passes, while "abc12" or an empty id returns
            // here.
            if (podcast.getFeedUrl() == null || podcast.getFeedUrl().contains("podsync.net")
              || podcast.getCollectionId() == null || !podcast.getCollectionId().matches("\\d+")) {

                return;
            }

            if (analytics != null) {
                analytics.logEvent("db_post_episode_detailed", null);
            }
            String publishedDate = dateFormat.format(episode.getOrGeneratePublishedDate());
            // The guid is capped at 350 characters, and the summary is stripped of tags and links
            // and capped at 250 characters, before sending.
            String guid = truncateGuid(episode);
            String sum = cleanSummary(episode.getSummary());
            Call<ResponseBody> res = podcastService.quickPostEpisode(guid,
                    episode.getTitle(), sum, episode.getAudioUrl(), episode.getImageUrl(),
                    publishedDate, episode.getDuration(), podcast.getCollectionId(), hash);

            res.enqueue(new Callback<ResponseBody>() {
                @Override
                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                    KLog.i("Episode detailed post success: " + guid);
                }

                @Override
                public void onFailure(Call<ResponseBody> call, Throwable t) {
                    KLog.w("Episode detailed post failed: " + guid, t);
                }
            });
        }
    }

    /**
     * Posts a page of episodes from one podcast, and only the first episode's podcast decides
     * whether the list qualifies. Empty lists and lists whose feed has no URL or is a podsync.net
     * feed are dropped.
     */
    public void postEpisodeList(List<Episode> episodes) {
        Podcast podcast;
        Call<PostResponse> call;

        if (!episodes.isEmpty()) {
            podcast = episodes.get(0).getPodcast();
            if (podcast == null || podcast.getFeedUrl() == null || podcast.getFeedUrl().contains("podsync.net")) {
                return;
            }
        } else {
            return;
        }

            // Lists of more than 6 episodes first post one random episode, and only when the
            // server answers ok "true" is every episode posted in detail. For 7 episodes that
            // means one first post plus up to 7 detailed posts. Lists of 6 or fewer skip the first
            // post.
            if (episodes.size() > 6) {
                if (analytics != null)
                    analytics.logEvent("db_post_episode", null);
                // The episode is picked uniformly from all positions; if it has no guid, nothing
                // at all is posted for this list.
                Episode episode = episodes.get(ThreadLocalRandom.current().nextInt(episodes.size()));
                if (episode.getGuid() != null) {
                    String publishedDate = dateFormat.format(episode.getOrGeneratePublishedDate());
                    Podcast podcast1 = episode.getPodcast();
                    String guid = truncateGuid(episode);
                    String sum = cleanSummary(episode.getSummary());
                    call = podcastService.postEpisode(guid,
                            episode.getTitle(), sum, episode.getAudioUrl(), episode.getImageUrl(),
                            publishedDate, episode.getDuration(), podcast1.getCollectionId(), hash);
                    call.enqueue(new Callback<PostResponse>() {
                        @Override
                        public void onResponse(Call<PostResponse> call, Response<PostResponse> response) {

                            // ok is compared with the string "true"; any other value, or a missing
                            // body, leaves the detailed posts unsent.
                            if (response.body() != null && "true".equals(response.body().getOk())) {
                                for (Episode episode : episodes) {
                                    postEpisodeDetailed(episode);
                                }

                                KLog.i("All episodes added");
                            } else {
                                KLog.w("Episode not added");
                            }
                        }

                        @Override
                        public void onFailure(Call<PostResponse> call, Throwable t) {
                            KLog.e("Episode not added - failure", t);
                        }
                    });
                }
            } else {

                // Each detailed post still applies its own Remote Config, feed and collection id
                // checks.
                for (Episode episode : episodes) {
                    postEpisodeDetailed(episode);
                }
            }
    }

    /**
     * Searches the server ordered by votes, with reverse set to "true", for up to limit results.
     * The term is sent in the afterdate form field. A successful HTTP exchange goes through
     * handleSearchResponse. A network failure notifies only backupListener, with an empty list, so
     * listener hears nothing in that case.
     */
    public void getMostVotedEpisodes(String term, String tag,
                                     String language, int limit,
                                     OnSearchingFinishedListener listener,
                                     OnSearchingFinishedListener backupListener) {
            if (analytics != null) {
                Bundle bundle = new Bundle();
                bundle.putString("term", term);
                analytics.logEvent("db_search_episode", bundle);
            }

            Call<List<EpisodeResponse>> response = podcastService.getMostVotedEpisodes(
                    term, tag, language, "votes",
                    String.valueOf(limit), "true", hash);
            response.enqueue(new Callback<List<EpisodeResponse>>() {
                @Override
                public void onResponse(Call<List<EpisodeResponse>> call, Response<List<EpisodeResponse>> response) {
                    handleSearchResponse(response, backupListener, listener);
                }

                @Override
                public void onFailure(Call<List<EpisodeResponse>> call, Throwable t) {
                    KLog.w("searchDetailedEpisodes onFailure: " + t.getMessage());
                    t.printStackTrace();
                    if (backupListener != null)
                        backupListener.onSearchingFinished(Collections.emptyList());

                }
            });
    }

    /**
     * Uses the same search endpoint as getMostVotedEpisodes, but orders by addeddate and sends the
     * term in the title field.
     */
    public void searchDetailedEpisodes(String term, String tag,
                             String language, int limit,
                             OnEpisodeFoundListener episodeFoundListener,
                             OnSearchingFinishedListener listener,
                             OnSearchingFinishedListener backupListener) {
            Bundle bundle = new Bundle();
            bundle.putString("term", term);
            if (analytics != null)
                analytics.logEvent("db_search_episode", bundle);

            Call<List<EpisodeResponse>> response = podcastService.searchDetailedEpisodes(
                    term, tag, language, "addeddate",
                    String.valueOf(limit), "true", hash);
            response.enqueue(new Callback<List<EpisodeResponse>>() {
                @Override
                public void onResponse(Call<List<EpisodeResponse>> call, Response<List<EpisodeResponse>> response) {
                    handleSearchResponse(response, backupListener, listener);
                }

                @Override
                public void onFailure(Call<List<EpisodeResponse>> call, Throwable t) {
                    // On network failure the empty list goes to backupListener, or to listener
                    // when there is no backupListener, so at most one of them is called.
                    KLog.w("searchDetailedEpisodes onFailure");
                    t.printStackTrace();
                    if (backupListener != null)
                        backupListener.onSearchingFinished(new ArrayList<>());
                    else if (listener != null)
                        listener.onSearchingFinished(new ArrayList<>());
                }
            });
    }

    /**
     * Returns the guid, or the realmGet$id value when the guid is null or empty, cut to its first
     * 350 characters, so a 400-character guid is sent as 350.
     */
    private  String truncateGuid(Episode episode) {
        String guid = episode.getGuid();
        if (guid == null || guid.isEmpty()) {
            guid = episode.realmGet$id();
        }

        if (guid.length() > 350) {
            return guid.substring(0, 350);
        }

        return guid;
    }
    private String cleanSummary(String summary) {
        if (summary == null || summary.isEmpty()) {
            return "";
        }

        StringBuilder cleanedSummary = new StringBuilder(Math.min(summary.length(), 250));
        boolean insideTag = false;
        boolean skipEmail = false;

        int la = summary.length();
        for (int i = 0; i < la; i++) {
            // Early exit if we've reached 250 characters
            if (cleanedSummary.length() >= 250) {
                break;
            }

            char c = summary.charAt(i);

            // An unclosed < hides everything after it, so "a < b" keeps only "a" after trimming.
            if (c == '<') {
                insideTag = true;
                continue;
            }

            if (insideTag) {
                if (c == '>') {
                    insideTag = false;
                }
                continue;
            }

            // Check for link start
            if (!skipEmail && i + 4 < summary.length() &&
                    summary.substring(i, i + 4).equals("http")) {
                skipEmail = true;
                continue;
            }

            // If we're in link skip mode, look for the end of the link
            if (skipEmail) {
                // Only the whitespace that ends a link is appended, as a single space, and the
                // link characters themselves never reach the output.
                if (c == ' ' || c == '\t' || c == '\n') {
                    cleanedSummary.append(' ');
                    skipEmail = false;
                }
            } else if (Character.getType(c) != Character.CONTROL || c == '\n' || c == '\t') {
                cleanedSummary.append(c);
            }
        }
        // Trimming happens after the 250-character cap, so leading or trailing spaces can make the
        // result shorter than 250.
        String t = cleanedSummary.toString().trim();

        return t;
    }

    /**
     * Asks the server to delete the episode with this id, sent as a URL path segment, and logs an
     * analytics event tagged duplicate. Both callbacks are empty, so the outcome is not reported
     * anywhere.
     */
    public void deleteEpisode(String id) {
        KLog.d(id);
            Call<ResponseBody> call;

            Bundle bundle = new Bundle();
            bundle.putString("tag_name", "duplicate");
            if (analytics != null)
                analytics.logEvent("db_delete_episode", bundle);

            call = podcastService.deleteEpisodesByID(id, hash);
            call.enqueue(new Callback<ResponseBody>() {
                @Override
                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                }

                @Override
                public void onFailure(Call<ResponseBody> call, Throwable t) {
                }
            });
    }

    /**
     * Posts podcast metadata, including the big artwork URL and the genre ids as tags, when
     * postEpisodesToDb is on. The server's reply is only logged through Timber.
     */
    public void postPodcast(Podcast podcast) {
        if (!postEpisodesToDb) {
            return;
        }

        Call<PostResponse> call;
        call = podcastService.postPodcast(podcast.getCollectionId(),
                podcast.getCollectionName(), podcast.getArtistName(),
                podcast.getFeedUrl(), podcast.getArtworkUrlBig(), podcast.getGenreIds(), podcast.getLanguage(), hash);
        call.enqueue(new Callback<PostResponse>() {
            @Override
            public void onResponse(Call<PostResponse> call, Response<PostResponse> response) {
                if (response.isSuccessful()) {
                    Timber.d("Posting podcast succeed");
                }
                PostResponse res = response.body();
                if (res != null) {
                    Timber.d("Posting podcast %s", res.getMessage());
                    Timber.d("Posting podcast succeed %s", res.getOk());
                }
            }

            @Override
            public void onFailure(Call<PostResponse> call, Throwable t) {
                Timber.d("Posting podcast failed");
            }
        });
    }

    /**
     * Sends an edit for the episode with its raw summary and its untruncated guid; unlike the post
     * methods, it applies neither cleanSummary nor truncateGuid.
     */
    public void editEpisodeDetailed(Episode episode1) {
        if (episode1 == null || episode1.getGuid() == null) {
            return;
        }

        // nextInt(10) yields 0 to 9 and only 0 and 1 pass, which is 2 draws out of 10; the Remote
        // Config flag must also be on.
        if (new Random().nextInt(10) <= 1 && remoteConfig.getBoolean("db_post_detailed")) { //only 20% of the time detailed post
            Episode episode = episode1;
            Call<ResponseBody> call;

            if (analytics != null)
                analytics.logEvent("db_edit_episode", null);
            String publishedDate = dateFormat.format(episode.getOrGeneratePublishedDate());
            call = podcastService.editEpisode(episode.getGuid(), episode.getTitle(), episode.getSummary(), episode.getAudioUrl(),
                    publishedDate, episode.getImageUrl(), hash);
            call.enqueue(new Callback<ResponseBody>() {
                @Override
                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                    KLog.i("edit episode onResponse");
                    // Reading the body consumes it and can throw IOException, which is only
                    // printed.
                    try {
                        if (response.body() != null)
                            KLog.d(response.body().string());
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(Call<ResponseBody> call, Throwable t) {
                    KLog.i("edit episode onFailure");
                }
            });
        }
    }

    /**
     * Converts a search response into Episodes with their podcasts attached. Both callers pass
     * their own backupListener second and their listener third. So here the parameter listener
     * receives the empty list for an unsuccessful HTTP response, and the parameter backupListener
     * receives the converted episodes on the main thread.
     */
    private void handleSearchResponse(Response<List<EpisodeResponse>> response, OnSearchingFinishedListener listener, OnSearchingFinishedListener backupListener) {
        if (response.isSuccessful() && response.body() != null) {
            List<EpisodeResponse> episodes = response.body();



            // The main-looper Handler brings the final result back to the UI thread, while a fresh
            // single-thread executor runs the whole conversion off that thread and is shut down at
            // the end of its own task.
            Handler handler = new Handler(Looper.getMainLooper());
            ExecutorService mainExecutor = Executors.newSingleThreadExecutor();

            mainExecutor.execute(() -> {
                // Sorting comes first because the 100-id cap below keeps the ids of the earliest
                // episodes, so podcasts in the preferred language win when there are more than 100
                // distinct podcasts.
                sortByLanguage(episodes);

// Create a LinkedHashSet to preserve order and ensure uniqueness
                Set<String> uniqueIds = new LinkedHashSet<>();  // Note: LinkedHashSet, not just Set

// Iterate through the list in order and add only the first 100 unique IDs
                for (EpisodeResponse episode : episodes) {
                    if (uniqueIds.size() >= 100) {
                        break;  // Stop once we have 100 unique IDs
                    }
                    uniqueIds.add(episode.getPodcastId());
                }

// Convert back to a list, which will maintain the original order
                List<String> uniqueIdsList = new ArrayList<>(uniqueIds);


                // Podcasts embedded in the response are used as they are, and their ids are
                // removed from the fetch list. Only the podcasts still missing are requested from
                // StandardPodcastCollector, and its map is merged in. An episode whose podcast id
                // is in neither source is dropped later.
                Map<String, Podcast> podcastMap = new HashMap<>();
                for (EpisodeResponse episodeResponse : episodes) {
                    Podcast p = episodeResponse.getCompletePodcast();
                    if (p != null) {
                        uniqueIdsList.remove(p.getCollectionId());
                        podcastMap.put(p.getCollectionId(),p);
                    }
                }
                StandardPodcastCollector standardPodcastCollector = new StandardPodcastCollector();
                podcastMap.putAll(standardPodcastCollector.getPodcastsMapByIds(uniqueIdsList));


                // Synchronized because the worker tasks add to it concurrently; episodes from
                // different batches can end up in any relative order.
                List<Episode> episodesLocal = Collections.synchronizedList(new ArrayList<>());
                // Create a thread pool with a fixed number of threads
                final int numThreads = 4; // Adjust based on UserDataManager's thread-safety and performance
                List<Future<?>> futures = new ArrayList<>();

                ExecutorService executor = Executors.newFixedThreadPool(numThreads);
                // Episodes are split into consecutive batches of 4, one task per batch, on a pool
                // of 4 threads; 10 episodes give tasks for indexes 0-3, 4-7 and 8-9.
                for (int i = 0; i < episodes.size(); i += numThreads) {
                    final List<EpisodeResponse> batch = episodes.subList(i, Math.min(i + numThreads, episodes.size()));

                    Future<?> future = executor.submit(() -> {
                        UserDataManager userDataManager = UserDataManager.getInstance(context);
                        for (EpisodeResponse e : batch) {
                            try {
                                // A failure on one episode is printed and skips only that episode;
                                // the rest of the batch continues.
                                Episode episode = e.transformToEpisode();
                                Podcast p = podcastMap.get(e.getPodcastId());
                                if (p != null) {
                                    // The podcast is swapped for what UserDataManager.getPodcast
                                    // returns, then the language and colors are set on it and it
                                    // is saved back with addOrUpdatePodcast.
                                    p = userDataManager.getPodcast(p);
                                    p.setLanguage(e.getLanguage());
    // Colors are loaded only while the dominant color is 0. With a collection id they come from
    // colorCache, so several episodes of one podcast load them once. Without an id, loadColors
    // runs directly and nothing is cached.
    if (p.getDominantColor() == 0 && p.getCollectionId() !=null) {
        // Colors are computed once per podcast and shared between threads
        Podcast podcastForColors = p;
        int[] colors = colorCache.computeIfAbsent(
                podcastForColors.getCollectionId(),
                (String id) -> {
                    podcastForColors.loadColors();
                    return new int[]{podcastForColors.getDominantColor(), podcastForColors.getDominantColorDark()};
                }
        );
        p.setDominantColor(colors[0]);
        p.setDominantColorDark(colors[1]);

    } else if (p.getDominantColor() == 0){
        p.loadColors();
    }

                                                            userDataManager.addOrUpdatePodcast(p);
                                    episode.setPodcast(p);
                                    episodesLocal.add(episode);
                                }
                            } catch (Exception exception) {
                                exception.printStackTrace();
                            }
                        }
                    });

                    futures.add(future);
                }

                // Wait for all tasks to complete
                for (Future<?> future : futures) {
                    try {
                        future.get(); // Wait for each task to complete
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

// Shutdown the executor
                executor.shutdown();
                // Delivered on the main thread; if backupListener is null, the converted episodes
                // are discarded.
                handler.post(() -> {
                    if (backupListener != null)
                        backupListener.onSearchingFinished(episodesLocal);
                });
                mainExecutor.shutdown();
            });

        } else {
            KLog.d("Unsuccessful response: " + response.message());
            if (listener != null)
                listener.onSearchingFinished(Collections.emptyList());
            return;
        }
    }

    /**
     * Reorders the list in place. Episodes whose language contains the user's country language
     * come first. Then, unless that language is en, come episodes whose language contains en. With
     * preference de, [de, en, fr, de] becomes [de, de, fr, en] after the first pass and [de, de,
     * en, fr] after the second. Matched items keep their relative order, but the others can be
     * reshuffled.
     */
    private void sortByLanguage(List<EpisodeResponse> episodes) {
        if (context != null) {
            String preferredLanguage = PreferenceDataManager.getCountryLanguage(context).toLowerCase();
            int preferredIndex = 0;
            for (int i = 0; i < episodes.size(); i++) {
                String lang = episodes.get(i).getLanguage();
                // Matching uses contains, so a preference of en also matches en-us, and a null
                // language never matches.
                if (lang != null && lang.toLowerCase().contains(preferredLanguage)) {
                    Collections.swap(episodes, i, preferredIndex);
                    preferredIndex++;
                }
            }

// Swap English items after the preferred language items
            if (!preferredLanguage.equals("en")) {
                int englishIndex = preferredIndex;
                for (int i = preferredIndex; i < episodes.size(); i++) {
                    String lang = episodes.get(i).getLanguage();
                    if (lang != null && lang.toLowerCase().contains("en")) {
                        Collections.swap(episodes, i, englishIndex);
                        englishIndex++;
                    }
                }
            }
        }
    }

        /**
         * Retrofit endpoints, each a form-encoded POST whose parameters become form fields (or,
         * for delete, a path segment) and which carries the hash field.
         */
        public interface PodcastService {

        @FormUrlEncoded
        @POST("webservice/json/vote")
        Call<PostResponse> voteForEpisode(@Field("id") String id,
                                         @Field("userHash") String userHash,
                                         @Field("hash") String hash);

        @FormUrlEncoded
        @POST("webservice/json/delete/{id}")
        Call<ResponseBody> deleteEpisodesByID(@Path("id") String id,
                                              @Field("hash") String hash);

        @FormUrlEncoded
        @POST("webservice/json/edit/")
        Call<ResponseBody> editEpisode(@Field("episodeid") String episodeid,
                                             @Field("title") String title,
                                             @Field("description") String description,
                                             @Field("url") String url,
                                             @Field("addeddate") String addeddate,
                                             @Field("imageUrl") String imageUrl,
                                             @Field("hash") String hash);

        @FormUrlEncoded
        @POST("webservice/json/stations/search")
        Call<List<EpisodeResponse>> searchDetailedEpisodes(
                                     @Field("title") String title,
                                     @Field("tag") String generes,
                                     @Field("language") String country,
                                     @Field("order") String order,
                                     @Field("limit") String limit,
                                     @Field("reverse") String reverse,
                                     @Field("hash") String hash);

        /**
         * Shares the search URL with searchDetailedEpisodes, but the first parameter is sent as
         * afterdate instead of title.
         */
        @FormUrlEncoded
        @POST("webservice/json/stations/search")
        Call<List<EpisodeResponse>> getMostVotedEpisodes(
                                     @Field("afterdate") String term,
                                     @Field("tag") String generes,
                                     @Field("language") String country,
                                     @Field("order") String order,
                                     @Field("limit") String limit,
                                     @Field("reverse") String reverse,
                                     @Field("hash") String hash);

        /**
         * quickPostEpisode and postEpisode call the same addEpisode endpoint with identical fields
         * and differ only in whether the reply is read as a raw body or parsed into PostResponse.
         */
        @FormUrlEncoded
        @POST("webservice/json/addEpisode")
        Call<ResponseBody> quickPostEpisode(@Field("episodeid") String episodeid,
                                        @Field("title") String title,
                                        @Field("description") String description,
                                        @Field("url") String url,
                                        @Field("imageUrl") String imageUrl,
                                        @Field("addeddate") String addeddate,
                                        @Field("duration") String duration,
                                        @Field("podcastId") String podcastId,
                                        @Field("hash") String hash);

        @FormUrlEncoded
        @POST("webservice/json/addPodcast")
        Call<PostResponse> postPodcast( @Field("podcastId") String podcastId,
                                        @Field("podcastTitle") String podcastTitle,
                                        @Field("podcastAuthor") String podcastAuthor,
                                        @Field("feed") String feedUrl,
                                        @Field("coverUrl") String coverUrl,
                                        @Field("tags") String generes,
                                        @Field("language") String country,
                                        @Field("hash") String hash);

        @FormUrlEncoded
        @POST("webservice/json/addEpisode")
        Call<PostResponse> postEpisode(@Field("episodeid") String episodeid,
                                        @Field("title") String title,
                                        @Field("description") String description,
                                        @Field("url") String url,
                                        @Field("imageUrl") String imageUrl,
                                        @Field("addeddate") String addeddate,
                                        @Field("duration") String duration,
                                        @Field("podcastId") String podcastId,
                                        @Field("hash") String hash);
    }

    /**
     * Receives the finished list of search results; the failure paths also call it, with an empty
     * list.
     */
    public interface OnSearchingFinishedListener {
        void onSearchingFinished(List<Episode> episode);
    }

    public interface OnEpisodeFoundListener {
        void onEpisodeFound(Episode episode);
    }
}
