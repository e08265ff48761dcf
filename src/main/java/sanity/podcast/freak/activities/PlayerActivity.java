/*
 * Runs the full-screen podcast player screen. It reads an episode playlist from its launch intent,
 * copies the episodes to detached objects on the main thread, shapes the playlist on a worker
 * thread, and hands it to URLPlayerService. Once the service is bound, LiveData observers
 * registered in observeService copy position, duration, play state, episode index, video, loading
 * and completion into the views, while click handlers send intent actions back to the service. A
 * modern or classic layout is chosen in onCreate before setContentView, and that flag steers view
 * setup, colours, menus and button images. Observers are dropped in onPause and registered again
 * on resume or bind.
 */
package sanity.podcast.freak.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityOptions;
import android.app.SearchManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.RenderEffect;
import android.graphics.Shader;
import android.graphics.drawable.GradientDrawable;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Debug;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.util.Pair;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.ColorUtils;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.media3.common.util.UnstableApi;
import androidx.mediarouter.app.MediaRouteButton;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.cast.framework.CastButtonFactory;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastState;
import com.google.android.gms.cast.framework.CastStateListener;
import com.socks.library.KLog;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;

import sanity.itunespodcastcollector.podcast.data.Bookmark;
import sanity.itunespodcastcollector.podcast.data.Episode;
import sanity.itunespodcastcollector.podcast.data.EpisodePlaylist;
import sanity.itunespodcastcollector.podcast.data.Podcast;
import sanity.itunespodcastcollector.podcast.data.PodcastDetails;
import sanity.itunespodcastcollector.podcast.data.UserEpisodeData;
import sanity.podcast.freak.BookmarkDataAdapter;
import sanity.podcast.freak.CommonConstants;
import sanity.podcast.freak.CommonOperations;
import sanity.podcast.freak.FiveStarsDialog;
import sanity.podcast.freak.PlayLoadingRingView;
import sanity.podcast.freak.PreferenceDataManager;
import sanity.podcast.freak.R;
import sanity.podcast.freak.UserDataManager;
import sanity.podcast.freak.fragments.VideoFragment;
import sanity.podcast.freak.services.DownloadEpisodeService;
import sanity.podcast.freak.services.player.PlayerController;
import sanity.podcast.freak.services.player.URLPlayerService;

import timber.log.Timber;

/**
 * Player screen that serves as the click listener for its controls and as the overflow menu
 * listener. The static launch methods save the playlist as the selected playlist before starting
 * it.
 */
@UnstableApi
public class PlayerActivity extends MyActivity implements View.OnClickListener, PopupMenu.OnMenuItemClickListener {

    // Transition name of the shared cover image.
    public static final String EXTRA_IMAGE = "EXTRA_IMAGE:image";
    // Cover bitmap handed over by the launching screen for the shared element transition.
    public static Bitmap pendingCoverBitmap = null;
    /**
     * True when onCreate received a saved state bundle.
     */
    boolean restoredFromState;
    /**
     * One Runnable instance, so the handler can remove a pending cover ad showing before it
     * schedules another.
     */
    private final Runnable showCoverAdRunnable = this::showCoverAd;
    // Whether the modern player layout is used (see choosePlayerLayout()).
    private boolean modernLayout;
    private TextView speedTextView;
    private ImageView backdropView;
    /**
     * Set when onCreate showed a handed-over bitmap. loadCoverImage clears it and records the URL,
     * so the real load skips the placeholder and does not flash.
     */
    private boolean coverBitmapPending;
    // Manages the play-buffering indicator ring around the play button.
    private PlayLoadingRingView loadingRing;
    /**
     * Position shown before the service reports one; updateViews loads it from the stored user
     * episode data.
     */
    private int currentTime;
    /**
     * Title last written to the chapter label; updateChapter skips the view update while the title
     * stays the same.
     */
    private String currentChapterTitle = "";
    /**
     * Main-thread handler for delayed work: seek flag resets, the episode-update guard reset, the
     * transition timeout and cover ad timing. onPause clears all of its callbacks.
     */
    Handler handler = new Handler();
    /**
     * Starts true in onCreate. The play state observers and syncWithService keep it in step with
     * the service, and the play button reads it to choose between play and pause.
     */
    boolean isPlaying;
    EpisodePlaylist playlist;
    Episode currentEpisode;
    private VideoFragment videoFragment;
    private TextView episodeTitleView;
    private TextView podcastTitleView;
    private TextView artistView;
    private TextView chapterTextView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageView playButton;
    private ImageView nextButton;
    private ImageView previousButton;
    private ImageView plusButton;
    private ImageView minusButton;
    private SeekBar progressBar;
    private ImageView moreButton;
    private ImageView nextChapterButton;
    private ImageView previousChapterButton;
    private ImageView bookmarksButton;
    /**
     * Bookmarks of the current episode, reloaded each time the bookmarks dialog opens.
     */
    List bookmarks;
    ImageView coverView;
    BookmarkDataAdapter bookmarkAdapter;
    private boolean isSeeking;
    private int episodeIndex;
    /**
     * Raised while a playlist just sent to the service settles. The episode index observer ignores
     * updates until a handler callback clears the flag 500 ms later.
     */
    private volatile boolean ignoreEpisodeUpdates = false;
    private PopupMenu popupMenu;
    private boolean skipSilence;
    /**
     * Maps each chapter start second to its title, extracted from the current episode. Floor and
     * higher lookups on it find the playing chapter or the next one.
     */
    TreeMap chapters;
    private boolean videoShown;
    /**
     * Last position in whole seconds from the service. It is used for chapter lookups, chapter
     * dialog highlighting and new bookmarks.
     */
    private int currentSeconds;
    /**
     * Latched when the service reports completion, so the rating dialog shows again on a later
     * resume.
     */
    private boolean playbackComplete;
    private ConnectivityManager connectivityManager;
    private ConnectivityManager.NetworkCallback networkCallback;
    private ActivityManager activityManager;
    private CastContext castContext;
    private CastStateListener castStateListener;
    /**
     * Worker that builds the detached playlist. It is interrupted when a newer intent is loaded or
     * the screen pauses.
     */
    private Thread playlistThread;
    // Intent whose playlist was last handed to the worker, so onResume does not send it again.
    private Intent loadedIntent;
    UserDataManager userDataManager;
    /**
     * Boost in dB with one decimal. The service reports tenths, so 35 becomes 3.5.
     */
    private float volumeBoostDb;
    /**
     * Connected in onCreate and released in onDestroy.
     */
    private PlayerController playerController;
    private FrameLayout coverAdContainer;
    private View coverAdGroup;
    private AdView coverAdView;
    /**
     * Set by the cover ad listener. While it is false, showCoverAd tries again 30 s later.
     */
    private boolean coverAdLoaded;
    private AdView bannerAdView;
    /**
     * Guards setupBottomControlsPadding so its layout listener is added only once.
     */
    private boolean layoutListenerAttached = false;
    public PlayerActivity() { }

    /** Updates the small speed label button, e.g. 1.2× (shows 1× when speed is whole). */
    private void updateSpeedLabel() {
        if (speedTextView == null) return;
        float speedRate = getSpeedRate();
        // Whole rates drop the decimal, so 2.0 gives 2×. Other rates keep the float text with
        // trailing zeros removed, so 1.25 gives 1.25× and 1.5 gives 1.5×.
        String label = (speedRate == (int) speedRate)
                ? String.valueOf((int) speedRate)
                : String.valueOf(speedRate).replaceAll("0+$", "");
        speedTextView.setText(label + "×");
    }

    /**
     * Fills the static parts of the screen from currentEpisode: cover, colours, titles, and
     * position and duration from stored user data. It runs on the main thread after each episode
     * change and removes any video fragment, so the cover is shown again.
     */
    private void updateViews() {
        CommonOperations.crashLog("PlayerActivity - updateViews");
        Timber.d(currentEpisode.getTitle());
        
        if (currentEpisode == null || isFinishing() || isDestroyed()) {
            return;
        }
        
        // Convert to detached copy if managed (prevents IllegalStateException)
        if (currentEpisode.isManaged()) {
            if (!currentEpisode.isValid()) {
                return;
            }
            // The detached copy replaces the field, so later reads in this screen do not go
            // through the managed object.
            currentEpisode = userDataManager.copyFromRealm(currentEpisode);
            if (currentEpisode == null) {
                return;
            }
        }
        
        // Posting waits for a layout pass. If the cover still has no size, loading is handed to a
        // global layout listener, because the fit() request in loadCoverImage needs the view's
        // size.
        coverView.post(() -> {
            if (coverView.getWidth() != 0 && coverView.getHeight() != 0) {
                loadCoverImage();
            } else {
                coverView.getViewTreeObserver().addOnGlobalLayoutListener(new LayoutReadyListener(PlayerActivity.this));
            }
        });
        coverView.setBackgroundColor(currentEpisode.getPodcast().getDominantColor());
        episodeTitleView.setText(currentEpisode.getTitle());
        artistView.setText(currentEpisode.getPodcast().getArtistName());
        podcastTitleView.setText(currentEpisode.getPodcast().getCollectionName());

        long duration;
        UserEpisodeData userEpisodeData = userDataManager.getUserEpisodeData(currentEpisode);
        // Stored user data supplies both position and duration; without it the position starts at
        // 0.
        if (userEpisodeData != null && userEpisodeData.getEpisode() != null) {
            duration = userEpisodeData.getEpisode().getDisplayDurationTime();
            currentTime = userEpisodeData.getTime();
        } else {
            duration = 0;
            currentTime = 0;
        }
        // A missing or zero stored duration falls back to the episode's own display duration.
        if (duration <= 0) duration = currentEpisode.getDisplayDurationTime();
        
        // The seek bar works in whole seconds. For example, a duration of 3,725,000 gives a max of
        // 3725, shown as 01:02:05.
        progressBar.setMax((int) duration / 1000);
        progressBar.setProgress(currentTime / 1000);
        updateChapter(currentTime);
        currentTimeView.setText(formatTime(currentTime / 1000));
        totalTimeView.setText(formatTime((int) duration / 1000));

        updateColors();
        removeVideoFragment();
    }

    /**
     * Closes the screen when there is no playlist or no episode list to play. Callers stop when it
     * returns false.
     */
    private boolean validatePlaylist() {
        if (playlist == null) {
            CommonOperations.crashLog("episodes == null");
            finish();
            return false;
        }
        if (playlist.getEpisodes() == null) {
            CommonOperations.crashLog("episodes.getEpisodes() == null");
            finish();
            return false;
        }
        return true;
    }

    /**
     * Remote Config gives the first cover ad delay in seconds; the result is in milliseconds for
     * the handler.
     */
    private long getCoverAdDelay() {
        return firebaseRemoteConfig.getLong("player_cover_ad_delay_s") * 1000L;
    }

    /**
     * Slides the ad group off by the container's width while fading it, and brings the cover back
     * over the same 250 ms. onCoverAdDismissed runs when the slide ends.
     */
    private void hideCoverAd() {
        if (coverAdContainer == null || coverAdGroup == null) return;
        int distance = coverAdContainer.getWidth();
        coverAdGroup.animate()
                .translationX(distance)
                .alpha(0f)
                .setDuration(250)
                .withEndAction(this::onCoverAdDismissed)
                .start();
        coverView.animate().translationX(0f).alpha(1f).setDuration(250).start();
    }

    /**
     * After a dismissal, the views are reset, a fresh ad is requested if a size is already set,
     * and the next showing is scheduled from the Remote Config interval in seconds.
     */
    private void onCoverAdDismissed() {
        if (coverAdContainer == null) return;
        resetCoverViews();
        coverAdLoaded = false;
        // The ad size is set only after layout in setupCoverAd; until then no new request is made.
        if (coverAdView != null && coverAdView.getAdSize() != null) {
            coverAdView.loadAd(new AdRequest.Builder().build());
        }
        // Removing first keeps a single pending showing.
        handler.removeCallbacks(showCoverAdRunnable);
        handler.postDelayed(showCoverAdRunnable, firebaseRemoteConfig.getLong("player_cover_ad_interval_s") * 1000L);
        firebaseAnalytics.logEvent("ad_cover_dismiss", null);
    }

    /**
     * Reads from the default shared preferences; the fallback applies when the key is absent.
     */
    private boolean getBooleanPreference(String key, boolean fallback) {
        return PreferenceManager.getDefaultSharedPreferences(this).getBoolean(key, fallback);
    }

    /**
     * The speed lives in a separate preference file named prefs, not in the default one. It is 1.0
     * when unset.
     */
    private float getSpeedRate() {
        return getSharedPreferences("prefs", Context.MODE_PRIVATE).getFloat("speedRate", 1.0f);
    }

    /**
     * Splits whole seconds into fields. For example, 3725 gives 01:02:05, and 125 gives 02:05
     * because the hour field is left out when it is zero.
     */
    private static String formatTime(int seconds) {
        int hours = seconds / 3600;
        int minutes = (seconds % 3600) / 60;
        int secs = seconds % 60;

        if (hours > 0) {
            return String.format(Locale.getDefault(), "%02d:%02d:%02d", hours, minutes, secs);
        } else {
            return String.format(Locale.getDefault(), "%02d:%02d", minutes, secs);
        }
    }

    /**
     * Handles the media play-from-search action by starting the player service and passing the
     * query and extras to the media controller's playFromSearch. It returns true only when that
     * call was made, which needs the media controller that onServiceConnected sets just before
     * calling this.
     */
    private boolean handleVoiceCommand() {
        KLog.d("voice command");
        Intent intent = getIntent();
        if (intent.getAction() != null) {
            if (intent.getAction().equals(MediaStore.INTENT_ACTION_MEDIA_PLAY_FROM_SEARCH)) {
                String query = intent.getExtras().getString(SearchManager.QUERY);
                KLog.d("Starting from voice search query=", query);
                startService(new Intent(this, URLPlayerService.class));
                final Bundle extras = intent.getExtras();
                if (MediaControllerCompat.getMediaController(this) != null &&
                        MediaControllerCompat.getMediaController(this).getTransportControls() != null) {
                    MediaControllerCompat.getMediaController(this).getTransportControls().playFromSearch(query, extras);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The cast context arrives asynchronously. The route button is shown unless no devices are
     * available, and a listener keeps its visibility in step with later cast states. The listener
     * is kept in a field so onDestroy can remove it.
     */
    private void setupCastButton(MediaRouteButton mediaRouteButton) {
        CommonOperations.getCastContextAsync(this, cc -> {
            castContext = cc;
            if (castContext != null) {
                Timber.d("CastState = %s", castContext.getCastState());
                if (castContext.getCastState() != CastState.NO_DEVICES_AVAILABLE) {
                    mediaRouteButton.setVisibility(View.VISIBLE);
                }

                // Wire up a listener
                castStateListener = state -> {
                    KLog.d("CastState = " + state);
                    if (state == CastState.NO_DEVICES_AVAILABLE) mediaRouteButton.setVisibility(View.GONE);
                    else {
                        // Only a hidden button is made visible; an already visible one is left as
                        // it is.
                        if (mediaRouteButton.getVisibility() == View.GONE)
                            mediaRouteButton.setVisibility(View.VISIBLE);
                    }
                };
                castContext.addCastStateListener(castStateListener);
                CastButtonFactory.setUpMediaRouteButton(this, mediaRouteButton);
            }
            return null;
        });
    }

    /**
     * Reads the playlist and episode index extras of the current intent and builds, on a worker
     * thread, the playlist sent to the service. Managed episodes are copied to detached objects on
     * the main thread first, and invalid ones are dropped, so the worker only handles plain
     * objects. UI fields and the service call are updated back on the main thread.
     */
    private void loadEpisodesFromIntent() {
        Intent intent = getIntent();

        if (intent.hasExtra("podcastgo.EPISODES_EXTRA")) {
            EpisodePlaylist newPlaylist = intent.getParcelableExtra("podcastgo.EPISODES_EXTRA");

            // The same intent seen again in onResume, or an identical playlist, is not sent to
            // the service again.
            if (intent == loadedIntent || isSamePlaylist(playlist, newPlaylist)) {
                return;
            }
            // Recorded before validation, so a bad intent is not processed again on the next
            // resume.
            loadedIntent = intent;

            playlist = newPlaylist;

            if (!validatePlaylist()) {
                return;
            }

            // Cancel any previous playlist processing thread
            if (playlistThread != null && playlistThread.isAlive()) {
                playlistThread.interrupt();
            }

            // Pre-convert all episodes to detached copies on main thread
            final List<Episode> detachedEpisodes = new ArrayList<>();
            for (Episode ep : playlist.getEpisodes()) {
                if (ep.isManaged()) {
                    if (ep.isValid()) {
                        Episode detached = userDataManager.copyFromRealm(ep);
                        if (detached != null) {
                            detachedEpisodes.add(detached);
                        }
                    }
                } else {
                    detachedEpisodes.add(ep);
                }
            }

            // Read on the main thread together with the episodes. It is -1 when absent, which the
            // worker maps to the first episode.
            final int detachedEpisodeNum = intent.getIntExtra("podcastgo.EPISODE_NUM_EXTRA", -1);

            playlistThread = new Thread(() -> {
                if (Thread.interrupted()) return;

                // Every episode was invalid or the list was empty, so the screen closes unless it
                // is already finishing.
                if (detachedEpisodes.isEmpty()) {
                    Timber.w("Detached episodes list is empty");
                    runOnUiThread(() -> {
                        if (!isFinishing()) {
                            Timber.w("Detached episodes list is empty");
                            finish();
                        }
                    });
                    return;
                }

                int finalEpisodeNum = detachedEpisodeNum;
                // The index is read from the intent. A negative value, or one at or past the end
                // of the detached list, falls back to the first episode.
                if (finalEpisodeNum < 0 || finalEpisodeNum >= detachedEpisodes.size()) {
                    finalEpisodeNum = 0;
                }

                Episode targetEpisode = detachedEpisodes.get(finalEpisodeNum);

                // An episode without a podcast gets an empty one, because the views and colours
                // read podcast fields.
                if (targetEpisode.getPodcast() == null) {
                    targetEpisode.setPodcast(new Podcast());
                }
                TreeMap extractedChapters = targetEpisode.extractChapters();

                EpisodePlaylist detachedPlaylist;
                int dispatchIndex;

                // The playlist takes one of three shapes. Single play keeps only the chosen
                // episode at index 0, lists longer than 35 are trimmed, and the rest go through
                // whole.
                if (getBooleanPreference("prefSinglePlay", false)) {
                    List<Episode> singleList = new ArrayList<>();
                    singleList.add(targetEpisode);
                    detachedPlaylist = new EpisodePlaylist(singleList, CommonConstants.SELECTED_PLAYLIST, 0);
                    dispatchIndex = 0;
                } else if (detachedEpisodes.size() > 35) {
                    // Trim to a window around the target episode
                    int halfWindow = 10, limit = 25;
                    // Keeps up to 10 episodes before the target and 24 after it, at most 35 in
                    // all. With 50 episodes and target 40, start is 30 and end is min(65, 50) =
                    // 50, so 20 stay and the target moves to index 10. With target 5, start is 0,
                    // end is 30, and the index stays 5.
                    int startOffset = Math.max(finalEpisodeNum - halfWindow, 0);
                    int endOffset = Math.min(finalEpisodeNum + limit, detachedEpisodes.size());
                    List<Episode> truncated = new ArrayList<>(detachedEpisodes.subList(startOffset, endOffset));
                    detachedPlaylist = new EpisodePlaylist(truncated, CommonConstants.SELECTED_PLAYLIST, finalEpisodeNum - startOffset);
                    dispatchIndex = finalEpisodeNum - startOffset;
                } else {
                    detachedPlaylist = new EpisodePlaylist(detachedEpisodes, CommonConstants.SELECTED_PLAYLIST, finalEpisodeNum);
                    dispatchIndex = finalEpisodeNum;
                }

                final EpisodePlaylist finalPlaylist = detachedPlaylist;
                final int finalIndex = dispatchIndex;
                // The target is read back from the built playlist, so it matches the sent index in
                // all three shapes.
                final Episode targetEp = finalPlaylist.getEpisodes().get(finalIndex);
                final TreeMap finalChapters = extractedChapters;

                runOnUiThread(() -> {
                    // The worker can finish after the screen is gone; nothing is touched then.
                    if (isFinishing() || isDestroyed()) return;

                    // Raised before the playlist goes to the service and lowered 500 ms later, so
                    // index updates the service sends meanwhile are not applied over the episode
                    // chosen here.
                    ignoreEpisodeUpdates = true;
                    playlist = finalPlaylist;
                    episodeIndex = finalIndex;
                    currentEpisode = targetEp;
                    Timber.i("currentEpisode = " + currentEpisode.getTitle());
                    chapters = finalChapters;

                    // If the audio URL is a video watch link, it is opened in another app and this
                    // screen finishes.
                    openYoutubeLink(currentEpisode);

                    updateViews();
                    URLPlayerService.startActionSetPlaylist(PlayerActivity.this, finalPlaylist, finalIndex, true);
                    handler.postDelayed(() -> ignoreEpisodeUpdates = false, 500);
                    // An optional start position in the intent is sent after the playlist.
                    if (intent.hasExtra("podcastgo.TIME_NUM_EXTRA"))
                        URLPlayerService.startActionSetTime(PlayerActivity.this, intent.getIntExtra("podcastgo.TIME_NUM_EXTRA", 0));
                });
            });
            playlistThread.start();
        }
    }

    /**
     * Detects the link by a substring test on the audio URL.
     */
    private void openYoutubeLink(Episode currentEpisode) {
        if (currentEpisode.getAudioUrl().contains("youtube.com/watch")) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(currentEpisode.getAudioUrl())));
            finish();
        }
    }

    /**
     * Returns the cover and the ad group to their resting state and hides the ad container. It is
     * used after a dismissal and when a video takes the cover's place.
     */
    private void resetCoverViews() {
        if (coverAdContainer == null) return;
        coverAdContainer.setVisibility(View.GONE);
        if (coverAdGroup != null) {
            coverAdGroup.setTranslationX(0f);
            coverAdGroup.setAlpha(1f);
        }
        coverView.setTranslationX(0f);
        coverView.setAlpha(1f);
    }

    /**
     * Wires up the modern layout: backdrop, speed label, skip buttons and the toolbar actions
     * (speed, sleep timer, episodes).
     */
    private void setupModernLayout() {
        backdropView = findViewById(R.id.pmBackdrop);
        speedTextView = findViewById(R.id.pmSpeed);
        // The modern play and pause images differ from the classic ones, so the button is redrawn
        // once the layout flag is known.
        updatePlayButton(isPlaying);
        TextView minusLabel = findViewById(R.id.pmMinusLabel);
        TextView plusLabel = findViewById(R.id.pmPlusLabel);
        // Both skip labels read 15, the number of seconds the skip handlers move the seek bar in
        // onClick.
        minusLabel.setText(String.valueOf(15));
        plusLabel.setText(String.valueOf(15));
        // Spoken labels for the skip buttons.
        minusButton.setContentDescription("-15 s");
        plusButton.setContentDescription("+15 s");
        // Unlike the classic handlers, this returns false, so the normal click still fires. On
        // release it holds back service position updates briefly while the skip takes effect.
        View.OnTouchListener skipTouch = (v, ev) -> {
            if (ev.getAction() == MotionEvent.ACTION_UP) {
                isSeeking = true;
                clearSeekingDelayed();
            }
            return false;
        };
        minusButton.setOnTouchListener(skipTouch);
        plusButton.setOnTouchListener(skipTouch);
        // Collapse acts like back, which runs the back handler added in onCreate first.
        findViewById(R.id.pmCollapse).setOnClickListener(v -> getOnBackPressedDispatcher().onBackPressed());
        updateSpeedLabel();
        speedTextView.setOnClickListener(v -> {
            firebaseAnalytics.logEvent("player_modern_speed", null);
            showSpeedDialog();
        });
        findViewById(R.id.pmTimer).setOnClickListener(v -> {
            firebaseAnalytics.logEvent("player_modern_timer", null);
            showSleepTimerDialog();
        });
        findViewById(R.id.pmEpisodes).setOnClickListener(v -> {
            firebaseAnalytics.logEvent("player_modern_episodes", null);
            if (currentEpisode != null) openPodcastDetails();
        });
        // Keep light system bar icons.
        WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView())
                .setAppearanceLightStatusBars(false);
        WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView())
                .setAppearanceLightNavigationBars(false);
        // Pad the content by the system bars; no bottom padding while a banner ad is shown below.
        View root = findViewById(R.id.pmContent);
        FrameLayout ad = findViewById(R.id.playerAdContainer);
        // Runs each time insets are dispatched. The banner callbacks request insets again when the
        // ad loads or fails, so the bottom padding follows the ad's visibility.
        ViewCompat.setOnApplyWindowInsetsListener(root, (v, insets) -> {
            Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            boolean adVisible = ad != null && ad.getVisibility() == View.VISIBLE && ad.getChildCount() > 0;
            v.setPadding(bars.left, bars.top, bars.right, adVisible ? 0 : bars.bottom);
            return insets;
        });
    }

    /**
     * Binds the controls shared by both layouts to onClick and the seek bar listener, then adds
     * the setup for the chosen layout. In the classic layout, touch listeners swap pressed images,
     * consume the event and call performClick themselves on release.
     */
    private void initViews() {
        episodeTitleView = findViewById(R.id.episodeTitle);
        episodeTitleView.setSelected(true);
        chapterTextView = findViewById(R.id.chapterTextView);
        artistView = findViewById(R.id.episodeDesc);
        podcastTitleView = findViewById(R.id.title);
        totalTimeView = findViewById(R.id.totalTime);
        currentTimeView = findViewById(R.id.time);
        playButton = findViewById(R.id.playButton);
        plusButton = findViewById(R.id.plusButton);
        minusButton = findViewById(R.id.minusButton);
        nextButton = findViewById(R.id.next);
        previousButton = findViewById(R.id.previous);
        progressBar = findViewById(R.id.progressBar);
        bookmarksButton = findViewById(R.id.bookmarks);
        moreButton = findViewById(R.id.more);
        nextChapterButton = findViewById(R.id.nextChapterButton);
        previousChapterButton = findViewById(R.id.previousChapterButton);

        podcastTitleView.setSelected(true);
        episodeTitleView.setSelected(true);
        artistView.setSelected(true);

        // Shows 00:00 until the first position arrives.
        String time = String.format("%02d:%02d", 0, 0);
        currentTimeView.setText(time);
        // onCreate has usually bound the cover already; the lookup only runs when it has not.
        if (coverView == null) {
            coverView = findViewById(R.id.cover);
        }
        coverView.setOnClickListener(this);

        // Only the classic layout gets the seek bar inset and the dark back margin.
        if (!modernLayout) {
            progressBar.setPadding(1, 0, 1, 0);
            applyDarkBackMargin();
        }
        episodeTitleView.setOnClickListener(this);
        artistView.setOnClickListener(this);
        podcastTitleView.setOnClickListener(this);
        playButton.setOnClickListener(this);
        nextButton.setOnClickListener(this);
        plusButton.setOnClickListener(this);
        minusButton.setOnClickListener(this);
        previousButton.setOnClickListener(this);
        moreButton.setOnClickListener(this);
        bookmarksButton.setOnClickListener(this);
        nextChapterButton.setOnClickListener(this);
        previousChapterButton.setOnClickListener(this);
        chapterTextView.setOnClickListener(this);
        // Dragging only updates the label. The seek is sent once, on release, and isSeeking keeps
        // service position updates from moving the thumb during the drag.
        progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            int position;

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                position = progress;
                if (fromUser) {
                    currentTimeView.setText(formatTime(position));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                isSeeking = true;
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // The flag clears 150 ms after release, which gives the seek time to reach the
                // service before position updates are applied again.
                clearSeekingDelayed();

                seekTo(position);
            }
        });
        if (modernLayout) {
            setupModernLayout();
        } else {
            // Every event is consumed, so the click is delivered only by the performClick on
            // release.
            playButton.setOnTouchListener((v, event) -> {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    if (isPlaying) {
                        playButton.setImageResource(R.drawable.pause_pressed);
                    } else {
                        playButton.setImageResource(R.drawable.play_pressed);
                    }
                }
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    if (isPlaying) {
                        playButton.setImageResource(R.drawable.pause);
                    } else {
                        playButton.setImageResource(R.drawable.play);
                    }
                    v.performClick();
                }
                return true;
            });

            minusButton.setOnTouchListener((v, event) -> {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    minusButton.setImageResource(R.drawable.minus_pressed);
                }
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    minusButton.setImageResource(R.drawable.minus);
                    v.performClick();
                    // A skip also holds back incoming position updates for 150 ms, so the local
                    // seek bar jump is not overwritten right away.
                    isSeeking = true;
                    clearSeekingDelayed();
                }
                return true;
            });

            plusButton.setOnTouchListener((v, event) -> {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    plusButton.setImageResource(R.drawable.plus_pressed);
                }
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    plusButton.setImageResource(R.drawable.plus);
                    v.performClick();
                    isSeeking = true;
                    clearSeekingDelayed();
                }
                return true;
            });

            nextButton.setOnTouchListener((v, event) -> {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    nextButton.setImageResource(R.drawable.next_pressed);
                }
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    nextButton.setImageResource(R.drawable.next);
                    v.performClick();
                }
                return true;
            });

            previousButton.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        previousButton.setImageResource(R.drawable.previous_pressed);
                    }
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        previousButton.setImageResource(R.drawable.previous);
                        previousButton.performClick();
                    }
                    return true;
                }
            });
        }

        // The ring is anchored to the play button it surrounds.
        loadingRing = findViewById(R.id.playLoadingIndicator);
        loadingRing.setAnchor(playButton);

        ImageView shareButton = findViewById(R.id.share);
        shareButton.setOnClickListener(v -> shareEpisode());
    }

    /**
     * Treats two playlists as the same when they have the same length, the same position and an
     * equal non-null episode id at that position. Other episodes are not compared. Any exception
     * during the check counts as different.
     */
    private boolean isSamePlaylist(EpisodePlaylist p1, EpisodePlaylist p2) {
        if (p1 == null || p2 == null) return false;
        if (p1 == p2) return true;
        
        try {
            List<Episode> list1 = p1.getEpisodes();
            List<Episode> list2 = p2.getEpisodes();
            
            if (list1 == null || list2 == null) return false;
            if (list1.size() != list2.size()) return false;
            
            if (p1.getPosition() != p2.getPosition()) return false;
            
            // Compare the id of the episode at the playlist position
            int pos = p1.getPosition();
            // A position outside the lists counts as different.
            if (pos < list1.size() && pos < list2.size()) {
                String id1 = safeGetEpisodeId(list1.get(pos));
                String id2 = safeGetEpisodeId(list2.get(pos));
                // When both episodes are deleted/invalid, both IDs are null — don't treat that as equal
                return id1 != null && id1.equals(id2);
            }
            
            return false;
        } catch (Exception e) {
            Timber.w(e, "isSamePlaylist comparison failed, treating as different");
            return false;
        }
    }

    /**
     * Checks only the active network, and only for the Wi-Fi transport.
     */
    private boolean isOnWifi() {
        Network network = connectivityManager.getActiveNetwork();
        if (network == null) {
            return false;
        }
        NetworkCapabilities capabilities = connectivityManager.getNetworkCapabilities(network);
        return capabilities != null && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI);
    }

    /**
     * Classic layout only: on each layout change of the root, sets the bottom controls' bottom
     * padding and minimum height.
     */
    private void setupBottomControlsPadding() {
        if (layoutListenerAttached) return;
        
        View contentRoot = findViewById(R.id.main_container);
        View dropArea = findViewById(R.id.darkBackLayout);
        View bottomRegion = findViewById(R.id.bottomControls);
        
        if (contentRoot == null || dropArea == null || !(bottomRegion instanceof ConstraintLayout)) return;
        layoutListenerAttached = true;
        
        // Runs on every layout change of the root, so padding and height follow the ad's
        // visibility and the window insets.
        contentRoot.addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
            int totalHeight = contentRoot.getHeight();
            if (totalHeight <= 0) return;
            
            int[] contentRegionLoc = new int[2];
            int[] dropAreaLoc = new int[2];
            contentRoot.getLocationInWindow(contentRegionLoc);
            dropArea.getLocationInWindow(dropAreaLoc);
            
            // Do not add the system bar inset when the AdMob ad is visible
            View adContainer = findViewById(R.id.playerAdContainer);
            boolean isAdVisible = adContainer != null
                    && adContainer.getVisibility() == View.VISIBLE
                    && adContainer.getHeight() > 0;
            
            int desiredPadding;
            if (isAdVisible) {
                desiredPadding = 0;
            } else {
                WindowInsetsCompat rootInsets = ViewCompat.getRootWindowInsets(contentRoot);
                desiredPadding = rootInsets != null ? rootInsets.getInsets(WindowInsetsCompat.Type.systemBars()).bottom : 0;
            }
            // For example, a 48 px navigation bar and a 16 px base padding give 64; with a banner
            // visible the padding is only 16.
            desiredPadding += getResources().getDimensionPixelSize(R.dimen.player_bottom_controls_padding);
            
            int currentPadding = bottomRegion.getPaddingBottom();
            // Only a changed value is written, so the listener does not keep setting the same
            // padding. The top padding is reset to the base padding as well.
            if (currentPadding != desiredPadding) {
                int leftPad = bottomRegion.getPaddingLeft();
                int topPad = getResources().getDimensionPixelSize(R.dimen.player_bottom_controls_padding);
                int rightPad = bottomRegion.getPaddingRight();
                bottomRegion.setPadding(leftPad, topPad, rightPad, desiredPadding);
            }
            
            // The minimum height lets the controls plus a third of the root's height reach over
            // the dark area. Example: root 1800 px tall at window y 0, dark area at y 1000 and
            // controls 400 px tall give a visible part of 800 and a target of 400 + 600 = 1000, so
            // the minimum height is 200. A negative need is clamped to 0.
            int areaBottom = contentRegionLoc[1] + totalHeight;
            int partVisible = areaBottom - dropAreaLoc[1];
            int maximum = Math.round(totalHeight * 0.33333334f);
            int maximum_visible = bottomRegion.getHeight() + maximum;
            int need = maximum_visible - partVisible;
            if (need < 0) need = 0;
            int needFin = need;
            
            ConstraintLayout parent = (ConstraintLayout) bottomRegion;
            // Differences of 1 px are ignored so rounding does not cause repeated relayouts. The
            // layout request is posted because this runs inside a layout pass.
            if (Math.abs(parent.getMinHeight() - needFin) > 1) {
                parent.setMinHeight(needFin);
                parent.post(parent::requestLayout);
            }
        });
    }

    // URL of the cover image currently displayed, so the same cover is not reloaded with a placeholder.
    String lastCoverUrl;

    /**
     * Loads the cover for currentEpisode into the cover view with Picasso, and the blurred
     * backdrop in the modern layout. A null or empty URL loads the placeholder drawable itself.
     * The callback receives the URL and the resident flag.
     */
    final void loadCoverImage() {
        if (currentEpisode == null || coverView == null) return;
        KLog.trace();

        Timber.d(currentEpisode.getTitle());
        Timber.d(currentEpisode.getImageUrl());
        String imageUrl = currentEpisode.getImageUrl();
        boolean isValidUrl = imageUrl != null && !imageUrl.isEmpty();
        // Runs once, on the first load after a bitmap handoff.
        if (coverBitmapPending) {
            // The handed-over bitmap already shows this image; remember its URL.
            coverBitmapPending = false;
            lastCoverUrl = imageUrl;
        }
        // The image is resident when it is shown already and belongs to the same URL.
        boolean alreadyResident = isValidUrl
                && coverView.getDrawable() != null
                && Objects.equals(imageUrl, lastCoverUrl);
        ArtworkLoadCallback loadCoverImageCallback = new ArtworkLoadCallback(this, isValidUrl, imageUrl, alreadyResident);

        // Modern layout: blurred copy of the cover as the backdrop.
        loadBackdrop(isValidUrl ? imageUrl : null);

        // A valid URL keeps the whole image with centerInside; the placeholder fallback below is
        // cropped with centerCrop.
        if (isValidUrl) {
            RequestCreator creator = Picasso.get()
                                           .load(imageUrl)
                                           .fit().centerInside();
            // Skip the placeholder when the bitmap is already resident so it does not flash.
            if (alreadyResident) {
                creator.noPlaceholder();
            } else {
                creator.placeholder(R.drawable.placeholder);
            }
            creator.into(coverView, loadCoverImageCallback);
        } else {
            Picasso.get()
                    .load(R.drawable.placeholder)
                    .fit().centerCrop()
                    .into(coverView, loadCoverImageCallback);
        }
    }

    /**
     * Loads a blurred backdrop in the modern layout. RenderEffect requires API 31+; on older
     * devices, or without an image, the backdrop is hidden.
     */
    private void loadBackdrop(String imageUrl) {
        // The backdrop is loaded small, 160 x 160, then blurred on the view by RenderEffect with
        // radius 80.
        if (!modernLayout || backdropView == null) return;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && imageUrl != null) {
            backdropView.setVisibility(View.VISIBLE);
            backdropView.setRenderEffect(RenderEffect.createBlurEffect(80f, 80f, Shader.TileMode.CLAMP));
            Picasso.get().load(imageUrl).resize(160, 160).centerCrop().noPlaceholder().into(backdropView);
        } else {
            backdropView.setVisibility(View.GONE);
        }
    }

    /**
     * Registers the screen's observers on the bound service's LiveData. Both onServiceConnected
     * and onResume call it, so the existing observers are removed first; otherwise each call would
     * add another set and each update would be handled more than once.
     */
    private void observeService() {
        if (service == null) return;
        
        // Clear all observers before registering them again
        service.getActualTime().removeObservers(PlayerActivity.this);
        service.getTotalTimeLiveData().removeObservers(PlayerActivity.this);
        service.getIsPlaying().removeObservers(PlayerActivity.this);
        service.getEpisodeNum().removeObservers(PlayerActivity.this);
        service.getHasVideo().removeObservers(PlayerActivity.this);
        service.getLoading().removeObservers(PlayerActivity.this);
        service.getError().removeObservers(PlayerActivity.this);
        service.getComplete().removeObservers(PlayerActivity.this);
        service.getDelete().removeObservers(PlayerActivity.this);
        service.getPlayerAction().removeObservers(PlayerActivity.this);

        // Set up new observers to update the UI
        service.getActualTime().observe(PlayerActivity.this, actualTime -> {
            // During a drag, or just after a skip, position updates are ignored so the thumb stays
            // where the user put it. For example, 125000 gives 125 s and the label 02:05.
            if (isSeeking || actualTime == null) return;
            String timeText = formatTime(currentSeconds = actualTime / 1000);
            if (progressBar != null) progressBar.setProgress(currentSeconds);
            if (currentTimeView != null) currentTimeView.setText(timeText);
            if (chapterTextView != null) updateChapter(currentSeconds);
        });

        service.getTotalTimeLiveData().observe(PlayerActivity.this, totalTime -> {
            // A zero or unknown total leaves the last duration in place.
            if (totalTime == null || totalTime <= 0) return;
            int totalSeconds = totalTime / 1000;
            if (progressBar != null) progressBar.setMax(totalSeconds);
            String totalText = formatTime(totalSeconds);
            if (totalTimeView != null) totalTimeView.setText(totalText);
        });

        service.getIsPlaying().observe(PlayerActivity.this, aBoolean -> {
            if (aBoolean == null) return;
            if (aBoolean) {
                // Playback started: hide the loading ring.
                setLoadingVisible(false);
            }
            // The views may not be initialised yet.
            if (playButton == null) return;
            // isPlaying is updated only once the views exist, because of the return just above.
            isPlaying = aBoolean;
            updatePlayButton(aBoolean);
        });

        // Follows track changes made by the service, such as next or previous. The episode is read
        // from the service's own playlist, and that playlist replaces the local one.
        service.getEpisodeNum().observe(PlayerActivity.this, index -> {
            if (index == null) return;
            if (ignoreEpisodeUpdates) return;
            
            // Get playlist from service instead of local copy
            EpisodePlaylist servicePlaylist = service.getPlaylist();
            if (servicePlaylist == null || servicePlaylist.getEpisodes() == null || servicePlaylist.getEpisodes().isEmpty()) {
                Timber.w("Service playlist is null or empty");
                return;
            }
            
            // Computed before the bounds checks. Together with the episode id test, it decides
            // whether the views are redrawn.
            boolean indexChanged = episodeIndex != index;
            
            // Bounds check
            if (index < 0) {
                Timber.w("Ignoring negative episode num: %d", index);
                return;
            }
            // An index past the end of the service playlist closes the screen.
            if (index > servicePlaylist.getEpisodes().size() - 1) {
                finish();
                return;
            }
            
            // Get episode from service playlist
            Episode episode = servicePlaylist.getEpisodes().get(index);
            
            // Convert to detached copy if managed (prevents IllegalStateException)
            try {
                if (episode.isManaged()) {
                    if (episode.isValid()) {
                        episode = userDataManager.copyFromRealm(episode);
                    } else {
                        // Episode invalid - get from service currentEpisode
                        episode = service.getCurrentEpisode();
                        // The service's episode is used as it is when already detached; a managed
                        // one is copied only while it is still valid.
                        if (episode == null || episode.isManaged()) {
                            // Copy the service's episode if it is still valid, else skip this update
                            if (episode == null || !episode.isValid()) {
                                return;
                            }
                            episode = userDataManager.copyFromRealm(episode);
                        }
                    }
                }
            } catch (IllegalStateException e) {
                // Realm closed - get from service currentEpisode
                episode = service.getCurrentEpisode();
                if (episode == null || episode.isManaged()) {
                    return;
                }
            }
            
            // Ensure we have a valid detached episode
            if (episode == null) {
                Timber.w("Detached episode is null - skipping update");
                return;
            }
            
            // Ids are compared rather than objects, because the episode is a fresh copy on each
            // update.
            boolean episodeChanged = currentEpisode == null || !currentEpisode.realmGet$id().equals(episode.realmGet$id());
            
            // Update local state
            playlist = servicePlaylist;
            episodeIndex = index;
            currentEpisode = episode;
            // Chapters are refreshed on every accepted update, even when the views are not
            // redrawn.
            chapters = currentEpisode.extractChapters();
            
            // Update UI
            if (indexChanged || episodeChanged) {
                Timber.i("currentEpisode = " + currentEpisode.getTitle());
                updateViews();
            }
        });

        // A video puts a new VideoFragment in the top area in place of the cover and keeps the
        // screen on; a false value removes it. Any shown fragment is removed first, so each true
        // value adds a new instance.
        service.getHasVideo().observe(PlayerActivity.this, hasVideo -> {
            if (currentEpisode == null) {
                return;
            }
            if (!hasVideo) {
                removeVideoFragment();
                return;
            }

            removeVideoFragment();
            videoFragment = VideoFragment.newInstance();

            FragmentManager fragmentManager = getSupportFragmentManager();

            if (!videoShown) {
                resetCoverViews();
                coverView.setVisibility(View.GONE);
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.add(R.id.layoutTop, videoFragment, "result fragment");
                // Allowing state loss lets the transaction commit even after the activity state
                // has been saved.
                fragmentTransaction.commitAllowingStateLoss();
                videoShown = true;
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }

        });
        service.getLoading().observe(PlayerActivity.this, loading -> {
            if (loading == null) return;
            setLoadingVisible(loading);
        });
        service.getError().observe(PlayerActivity.this, error -> {
            if (error != null && error) {
                finish();
            }
        });
        // Completion latches the flag, asks for a rating and removes any video.
        service.getComplete().observe(PlayerActivity.this, complete -> {
            if (complete != null && complete) {
                playbackComplete = true;
                showFiveStarsDialog();
                removeVideoFragment();
            }
        });
        service.getDelete().observe(PlayerActivity.this, shouldDelete -> {
            if (shouldDelete != null && shouldDelete) {
                finish();
            }
        });

        // Copies play and pause actions into the local flag and the button, only when they change
        // the state.
        service.getPlayerAction().observe(PlayerActivity.this, action -> {
            if (action == null) return;
            switch (action) {
                case PLAY:
                    if (!isPlaying) {
                        isPlaying = true;
                        // The views may not be initialised yet.
                        if (playButton != null) {
                            updatePlayButton(true);
                        }
                    }
                    break;
                case PAUSE:
                    if (isPlaying) {
                        isPlaying = false;
                        if (playButton != null) {
                            updatePlayButton(false);
                        }
                    }
                    break;
                default:
                    break;
            }
        });
        
        // Observed with an empty body.
        service.getPlaybackInfo().observe(PlayerActivity.this, playbackInfo -> { });
    }

    /**
     * Opens the podcast screen for the current episode's podcast.
     */
    private void openPodcastDetails() {
        Intent intent = new Intent(this, PodcastDetailsActivity.class);
        intent.putExtra("podcastgo.PODCAST_DATA_EXTRA", currentEpisode.getPodcast());
        CommonOperations.startActivity(this, intent);
    }

    /**
     * Skipped when IS_NBO is true. Otherwise the rating dialog is shown with force mode and an
     * upper bound of 5.
     */
    private void showFiveStarsDialog() {
        if (CommonConstants.IS_NBO)
            return;
        FiveStarsDialog fiveStarsDialog = new FiveStarsDialog(this, "a");
        fiveStarsDialog
                .setForceMode(true)
                .setUpperBound(5)
                .showAfter(1);
    }

    // The user can pin the player layout in Settings; "auto" defers to the Remote Config flag
    // "modern_player". The result is reported as the Analytics user properties
    // "player_ui_variant" and "player_ui_choice".
    private boolean choosePlayerLayout() {
        // A stored modern or classic choice wins. Any other value, for example an unset one, takes
        // the Remote Config flag and is reported as auto.
        String choice = PreferenceDataManager.getPlayerLayout(this);
        boolean modern;
        if ("modern".equals(choice)) {
            modern = true;
        } else if ("classic".equals(choice)) {
            modern = false;
        } else { // anything else — Remote Config flag
            modern = firebaseRemoteConfig.getBoolean("modern_player");
            choice = "auto";
        }
        firebaseAnalytics.setUserProperty("player_ui_variant", modern ? "modern" : "classic");
        firebaseAnalytics.setUserProperty("player_ui_choice", choice);
        return modern;
    }

    /** Returns the episode id, or null if the episode is deleted/invalid (avoids stale Realm proxy crashes). */
    private String safeGetEpisodeId(Episode episode) {
        if (episode == null) return null;
        try {
            if (episode.isManaged()) {
                // A managed episode yields no id when its database handle is missing, closed
                // outside a transaction, or when the object is no longer valid.
                if (episode.getRealm() == null || (!episode.getRealm().isInTransaction() && episode.getRealm().isClosed()) || !episode.isValid()) {
                    return null;
                }
            }
            return episode.realmGet$id();
        } catch (Exception e) {
            Timber.w(e, "safeGetEpisodeId failed");
            return null;
        }
    }

    /**
     * Posted so the seek bar has been measured. A 40 px bar gives the dark area a 20 px top
     * margin. The bottom controls listener is added afterwards.
     */
    private void applyDarkBackMargin() {
        progressBar.post(() -> {
            int halfProgressBarHeight = progressBar.getHeight() / 2;
            LinearLayout darkBackLayout = findViewById(R.id.darkBackLayout);
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) darkBackLayout.getLayoutParams();
            params.setMargins(0, halfProgressBarHeight, 0, 0);
            darkBackLayout.setLayoutParams(params);
        });
        setupBottomControlsPadding();
    }

    /**
     * Seeks through the service's set-time action; the callers in this class pass seconds.
     */
    final void seekTo(int seconds) {
        URLPlayerService.startActionSetTime(this, seconds);
    }

    // Lets position updates through again shortly after a seek.
    private void clearSeekingDelayed() {
        // Must follow isSeeking = true at each call site, or position updates would stay blocked
        // until the next drag.
        handler.postDelayed(() -> isSeeking = false, 150);
    }

    /**
     * Each launch variant stores the playlist as the selected playlist before it starts the
     * screen. This one adds a shared element transition from the given view to the cover.
     */
    public static void launch(Activity activity, Intent intent, View view) {
        EpisodePlaylist episodePlaylist = intent.getParcelableExtra("podcastgo.EPISODES_EXTRA");
        if (episodePlaylist != null) {
            episodePlaylist.setName(CommonConstants.SELECTED_PLAYLIST);
            UserDataManager.getInstance(activity).savePlaylist(episodePlaylist);
        }
        activity.startActivity(intent,
                ActivityOptions.makeSceneTransitionAnimation(activity, view, EXTRA_IMAGE).toBundle());
    }

    /**
     * Same as above, without the transition.
     */
    public static void launch(Activity activity, Intent intent) {
        EpisodePlaylist episodePlaylist = intent.getParcelableExtra("podcastgo.EPISODES_EXTRA");
        if (episodePlaylist != null) {
            episodePlaylist.setName(CommonConstants.SELECTED_PLAYLIST);
            UserDataManager.getInstance(activity).savePlaylist(episodePlaylist);
        }
        CommonOperations.startActivity(activity, intent);
    }

    /**
     * Builds a playlist from the trimmed episodes at position 0 and starts with the first one.
     * clearTask starts the screen in a new task that replaces the existing one.
     */
    public static void launch(Context context, List<Episode> episodes, boolean clearTask) {
        EpisodePlaylist episodePlaylist = new EpisodePlaylist(new PodcastDetails(episodes).getTrimmedEpisodes(0),
                CommonConstants.SELECTED_PLAYLIST, 0);
        Intent intent = new Intent(context, PlayerActivity.class);
        if (clearTask) {
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        }
        intent.setAction("podcastgo.SECTION_CHOSEN_ACTION");
        intent.putExtra("podcastgo.EPISODES_EXTRA", episodePlaylist);
        intent.putExtra("podcastgo.EPISODE_NUM_EXTRA", 0);
        UserDataManager.getInstance(context).savePlaylist(episodePlaylist);
        CommonOperations.startActivity(context, intent);
    }

    /**
     * As above, with a shared element transition from the given view.
     */
    public static void launch(Activity activity, List<Episode> episodes, boolean clearTask, View view) {
        EpisodePlaylist episodePlaylist = new EpisodePlaylist(new PodcastDetails(episodes).getTrimmedEpisodes(0),
                CommonConstants.SELECTED_PLAYLIST, 0);
        Intent intent = new Intent(activity, PlayerActivity.class);
        if (clearTask) {
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        }
        intent.setAction("podcastgo.SECTION_CHOSEN_ACTION");
        intent.putExtra("podcastgo.EPISODES_EXTRA", episodePlaylist);
        intent.putExtra("podcastgo.EPISODE_NUM_EXTRA", 0);
        UserDataManager.getInstance(activity).savePlaylist(episodePlaylist);
        activity.startActivity(intent,
                ActivityOptions.makeSceneTransitionAnimation(activity, view, EXTRA_IMAGE).toBundle());
    }

    /**
     * Handles every control of both layouts. If the service is not bound or has no playlist, the
     * local playlist and index are sent first and the service is asked to broadcast its data, so
     * the action that follows has a playlist to work on.
     */
    @Override
    @SuppressLint("NonConstantResourceId")
    public void onClick(View v) {
        CommonOperations.crashLog("PlayerActivity onClick " + v.getId());
        if (service == null || service.getPlaylist() == null) {
            URLPlayerService.startActionSetPlaylist(this, playlist, episodeIndex, false);
            URLPlayerService.startActionBroadcastServiceData(this);
        }
        // The modern layout gives haptic feedback on every click.
        if (modernLayout) v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
        switch (v.getId()) {
            case R.id.playButton:
                CommonOperations.crashLog("R.id.playButton");
                // The button image flips at once; the service's later play state confirms it
                // through the observers.
                if (!isPlaying) {
                    updatePlayButton(true);
                    Intent startPlayingIntent = new Intent(this, URLPlayerService.class);
                    startPlayingIntent.setAction("podcastgo.PLAY_ACTION");
                    startService(startPlayingIntent);
                } else {
                    updatePlayButton(false);
                    Intent stopPlayingIntent = new Intent(this, URLPlayerService.class);
                    stopPlayingIntent.setAction("podcastgo.PAUSE_ACTION");
                    startService(stopPlayingIntent);
                }
                break;
            case R.id.minusButton: {
                Intent prevTimeIntent = new Intent(this, URLPlayerService.class);
                prevTimeIntent.setAction("podcastgo.MINUS_TIME_ACTION");
                startService(prevTimeIntent);

                // Moves the thumb 15 s locally at once. For example, at 100 the bar shows 85 and
                // the label 01:25; SeekBar clamps the value to 0 and its max.
                progressBar.setProgress(progressBar.getProgress() - 15);
                currentTime = progressBar.getProgress();
                currentTimeView.setText(formatTime(currentTime));
            }
            break;
            case R.id.plusButton: {
                Intent nextTimeIntent = new Intent(this, URLPlayerService.class);
                nextTimeIntent.setAction("podcastgo.PLUS_TIME_ACTION");
                startService(nextTimeIntent);

                progressBar.setProgress(progressBar.getProgress() + 15);
                currentTime = progressBar.getProgress();
                currentTimeView.setText(formatTime(currentTime));
            }
            break;
            case R.id.next: {
                Intent nextIntent = new Intent(this, URLPlayerService.class);
                nextIntent.setAction("podcastgo.NEXT_ACTION");
                startService(nextIntent);
            }
            break;
            case R.id.previous: {
                Intent previousIntent = new Intent(this, URLPlayerService.class);
                previousIntent.setAction("podcastgo.PREVIOUS_ACTION");
                startService(previousIntent);
            }
            break;
            case R.id.nextChapterButton:
                // Jumps to the first chapter starting after the current second. The extra
                // second lands the position inside that chapter, so the chapter lookup picks it
                // and not the one before.
                Integer nextTime = (Integer) chapters.higherKey(currentSeconds);
                // With chapters at 0, 120 and 300 and 125 s played, the next key is 300 and the
                // seek goes to 301. Past the last chapter nothing happens.
                if (nextTime != null) seekTo(nextTime + 1);
                break;
            case R.id.previousChapterButton:
                // Looking back from 10 s before now sends a press early in a chapter to the
                // previous chapter. With chapters at 0, 120 and 300: at 125 the floor of 115 is 0,
                // so it seeks to 1; at 200 the floor of 190 is 120, so it seeks to 121. With no
                // chapter that early, it seeks to 0.
                Integer previousTime = (Integer) chapters.floorKey(currentSeconds - 10);
                if (previousTime != null) seekTo(previousTime + 1);
                else seekTo(0);

                break;
            case R.id.more:
                // When bound, skip silence is read from the service so the check mark matches it;
                // otherwise the last known value is shown.
                if (isServiceBound) skipSilence = this.service.getSkipSilence();
                // The item ids added here are the cases handled in onMenuItemClick.
                popupMenu = new PopupMenu(this, moreButton);
                // The modern layout has its own episodes, timer and speed buttons.
                if (!modernLayout) {
                    popupMenu.getMenu().add(0, 2, 1, R.string.episodes);
                }
                // Download is offered only while the episode has no download state.
                if (currentEpisode.getDownloadState() == Episode.DOWNLOAD_STATE_NONE) {
                    popupMenu.getMenu().add(0, 7, 1, R.string.download);
                }
                popupMenu.getMenu().add(0, 1, 1, R.string.description);
                if (!modernLayout) {
                    popupMenu.getMenu().add(0, 3, 1, R.string.timer);
                }
                popupMenu.getMenu().add(0, 6, 1, R.string.volume_boost);
                if (!modernLayout) {
                    popupMenu.getMenu().add(0, 5, 1, R.string.playback_speed);
                }
                popupMenu.getMenu().add(0, 8, 1, R.string.skip_silence);
                popupMenu.getMenu().findItem(8).setCheckable(true).setChecked(skipSilence);
                popupMenu.setOnMenuItemClickListener(this);
                popupMenu.show();
                break;
            case R.id.bookmarks:
                showBookmarksDialog();
                break;
            case R.id.chapterTextView:
                showChaptersDialog();
                break;
        }
    }

    /**
     * Order matters here. The layout flag is chosen before setContentView, the cover is bound and
     * the enter transition postponed before the views are set up, and ads are set up once the
     * views exist.
     */
    @SuppressLint("UnspecifiedRegisterReceiverFlag")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Back removes the video fragment first.
        addBackHandler(() -> {
            removeVideoFragment();
            return false; // still shut down the activity afterwards
        });
        long startTime = Debug.threadCpuTimeNanos();
        userDataManager = UserDataManager.getUniqueInstance(this);
        playerController = PlayerController.getInstance();
        // Paired with release in onDestroy.
        playerController.connect(this);
        restoredFromState = savedInstanceState != null;
        KLog.i();
        CommonOperations.crashLog("PlayerActivity - onCreate");
        connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        networkCallback = new NetworkChangeCallback(this);
        // Unregistered in onDestroy.
        connectivityManager.registerDefaultNetworkCallback(networkCallback);
        modernLayout = choosePlayerLayout();
        setContentView(modernLayout ? R.layout.player_activity_modern : R.layout.player_activity);
        isSeeking = false;
        // Assumed playing until the service reports otherwise.
        isPlaying = true;
        coverView = findViewById(R.id.cover);
        // Uses the same name as the launch transitions, so the shared cover lands on this view.
        ViewCompat.setTransitionName(coverView, EXTRA_IMAGE);
        // Postponed until the cover has its image, or for at most 1 s; see
        // startTransitionWhenReady.
        ActivityCompat.postponeEnterTransition(this);
        // The launching screen can leave its cover bitmap in the static field. It is shown at
        // once, the field is cleared so it is used only once, and the transition starts on the
        // next pre-draw. The listener removes itself so it runs only once.
        if (pendingCoverBitmap != null) {
            coverView.setImageBitmap(pendingCoverBitmap);
            pendingCoverBitmap = null;
            coverBitmapPending = true;
            coverView.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {
                    coverView.getViewTreeObserver().removeOnPreDrawListener(this);
                    // Bitmap handoff has landed; safe to start the transition in this same frame.
                    startTransitionWhenReady();
                    return true;
                }
            });
        } else {
            // No handoff bitmap: start the transition after a timeout so it never waits forever.
            handler.postDelayed(this::startTransitionWhenReady, 1000);
        }
        MediaRouteButton mediaRouteButton = findViewById(R.id.media_route_button);
        // On Wi-Fi the cast button is shown before the cast context arrives; setupCastButton
        // adjusts it later.
        if (isOnWifi()) {
            mediaRouteButton.setVisibility(View.VISIBLE);
        }
        setupCastButton(mediaRouteButton);
        // These fields are null on a fresh create, so the views are set up here.
        if (episodeTitleView == null || coverView == null) {
            initViews();
        }
        setupAds();
        activityManager = ContextCompat.getSystemService(this, ActivityManager.class);
        long finishTime = Debug.threadCpuTimeNanos();
        // Thread CPU time in nanoseconds, divided by 1,000,000 to log milliseconds.
        KLog.d("ExecutionTime", "Execution time: " + (finishTime - startTime) / 1000000 + " ms");
    }

    /**
     * Releases what onCreate acquired: the ads, the player controller, the database instance, the
     * cast listener and the network callback. Each field is set to null after release.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (bannerAdView != null) {
            bannerAdView.destroy();
            bannerAdView = null;
        }
        if (coverAdView != null) {
            coverAdView.destroy();
            coverAdView = null;
        }
        playerController.release();
        userDataManager.finishUniqueRealm();
        if (castContext != null && castStateListener != null) {
            castContext.removeCastStateListener(castStateListener);
            castContext = null;
        }
        if (connectivityManager != null && networkCallback != null) {
            connectivityManager.unregisterNetworkCallback(networkCallback);
            networkCallback = null;
        }
    }

    /**
     * Menu ids: 1 description, 2 episodes, 3 timer, 4 no action, 5 speed, 6 volume boost, 7
     * download, 8 skip silence, 9 share.
     */
    @Override
    public boolean onMenuItemClick(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case 1:
                CommonOperations.showDescriptionDialog(this, currentEpisode);
                return true;
            case 2:
                openPodcastDetails();
                return true;
            case 3:
                showSleepTimerDialog();
                return true;
            case 4:
                return true;
            case 5:
                showSpeedDialog();
                return true;
            case 6:
                showVolumeBoostDialog();
                return true;
            case 7:
                // The download service gets a detached copy, and the chapters are refreshed from
                // it.
                if (currentEpisode.isManaged()) {
                    currentEpisode = userDataManager.copyFromRealm(currentEpisode);
                }
                if (currentEpisode == null) {
                    return true;
                }
                chapters = currentEpisode.extractChapters();
                DownloadEpisodeService.startActionDownloadEpisode(this, currentEpisode, true);
                return true;
            case 8:
                // Sends the opposite of the state read when the menu opened.
                URLPlayerService.startActionSkipSilence(this, !skipSilence);
                return true;
            case 9:
                shareEpisode();
                return true;
        }
        return false;
    }

    @Override
    public void onNewIntent(Intent newIntent) {
        super.onNewIntent(newIntent);
        // setIntent comes first, because loadEpisodesFromIntent reads getIntent.
        setIntent(newIntent);
        loadEpisodesFromIntent();
        CommonOperations.crashLog("PlayerActivity - onNewIntent");
        CommonOperations.crashLog("onNewIntent action: " + newIntent.getAction());
    }

    /**
     * Pauses the ads, removes every observer so a paused screen stops reacting, interrupts a
     * running playlist worker, removes the video fragment and clears all handler callbacks,
     * including the pending cover ad and the seek flag resets.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (bannerAdView != null) bannerAdView.pause();
        if (coverAdView != null) coverAdView.pause();
        
        // Remove all observers registered in observeService()
        if (service != null) {
            service.getActualTime().removeObservers(PlayerActivity.this);
            service.getTotalTimeLiveData().removeObservers(PlayerActivity.this);
            service.getIsPlaying().removeObservers(PlayerActivity.this);
            service.getEpisodeNum().removeObservers(PlayerActivity.this);
            service.getHasVideo().removeObservers(PlayerActivity.this);
            service.getLoading().removeObservers(PlayerActivity.this);
            service.getError().removeObservers(PlayerActivity.this);
            service.getComplete().removeObservers(PlayerActivity.this);
            service.getDelete().removeObservers(PlayerActivity.this);
            service.getPlayerAction().removeObservers(PlayerActivity.this);
            service.getPlaybackInfo().removeObservers(PlayerActivity.this);
        }
        
        // Cancel playlist processing thread
        if (playlistThread != null && playlistThread.isAlive()) {
            playlistThread.interrupt();
        }
        
        removeVideoFragment();
        CommonOperations.crashLog("PlayerActivity - onPause");
        // Clear handler callbacks to prevent memory leaks
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * Loads the intent playlist again; loadedIntent and isSamePlaylist stop the same one from
     * reaching the service twice. Any exception while loading closes the screen. If the service is
     * already bound, the observers are registered again here.
     */
    @SuppressLint("UnspecifiedRegisterReceiverFlag")
    @Override
    protected void onResume() {
        super.onResume();
        CommonOperations.crashLog("PlayerActivity - onResume");
        try {
            loadEpisodesFromIntent();
        } catch (Exception e) {
            e.printStackTrace();
            finish();
            return;
        }
        if (!isFinishing()) {
            // A completion seen before the pause shows the rating dialog again.
            if (playbackComplete) {
                showFiveStarsDialog();
            }

            if (bannerAdView != null) bannerAdView.resume();

            if (coverAdView != null) {
                coverAdView.resume();
                // The cover ad is scheduled again here because onPause cleared the handler; an ad
                // already on screen is left in place.
                if (coverAdContainer != null && coverAdContainer.getVisibility() != View.VISIBLE) {
                    handler.removeCallbacks(showCoverAdRunnable);
                    handler.postDelayed(showCoverAdRunnable, getCoverAdDelay());
                }
            }
            
            if (isServiceBound && service != null) {

                observeService();
                syncWithService();
                service.broadcastCurrentState();
            }
            List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
            // The first entry of the running processes must have foreground importance before the
            // service is asked to broadcast its data.
            if (appProcesses != null && appProcesses.get(0).importance <= ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                URLPlayerService.startActionBroadcastServiceData(this);
            }
        }
    }

    /**
     * Runs when the service binds. It sets the media controller, handles a pending voice search
     * and registers the observers. If the screen has no episode yet, for example when it opens
     * without a playlist extra, it builds a detached playlist from the service's own.
     */
    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
        super.onServiceConnected(name, binder);

        if (isFinishing() || isDestroyed()) {
            Timber.w("onServiceConnected after Activity destroyed - ignoring");
            return;
        }

        // The database instance is reopened when it is closed, because the copies below need it.
        if (userDataManager == null || userDataManager.isClosed()) {
            Timber.w("onServiceConnected with closed Realm - reopening");
            userDataManager = UserDataManager.getUniqueInstance(this);
        }

        // The service reports tenths of a dB.
        volumeBoostDb = service.getVolumeBoostDb() / 10f;

        observeService();

        // The screen's media controller is the bound service's session.
        if (service.getSessionToken() != null) {
            MediaControllerCompat.setMediaController(this, new MediaControllerCompat(this,
                    MediaSessionCompat.Token.fromToken(service.getSessionToken())));
        }
        boolean handledVoiceCommand = handleVoiceCommand();
        // A voice search start is handed to the media session once; a later bind does not repeat it.
        if (handledVoiceCommand) {
            CommonOperations.crashLog("handleActionPlayFormSearch");
            // Clearing the action keeps a later bind from repeating the search.
            getIntent().setAction(null);
        }

        Boolean isServicePlaying = service.getIsPlaying().getValue();
        if (isServicePlaying != null && isServicePlaying) {
            setLoadingVisible(false);
        }

        // Without a service playlist there is nothing to show or sync.
        if (service.getPlaylist() == null) return;

        if (currentEpisode == null) {
            EpisodePlaylist servicePlaylist = service.getPlaylist();
            if (servicePlaylist == null || servicePlaylist.getEpisodes() == null || servicePlaylist.getEpisodes().isEmpty()) {
                Timber.w("Service episodes list is null or empty");
                finish();
                return;
            }

            List<Episode> detachedList = new ArrayList<>();
            for (Episode ep : servicePlaylist.getEpisodes()) {
                if (ep.isManaged()) {
                    if (ep.isValid()) {
                        Episode detached = userDataManager.copyFromRealm(ep);
                        if (detached != null) {
                            detachedList.add(detached);
                        }
                    }
                } else {
                    detachedList.add(ep);
                }
            }

            if (detachedList.isEmpty()) {
                Timber.w("All service episodes invalid after detach");
                finish();
                return;
            }

            // Keeps the service playlist's name and position for the detached list.
            playlist = new EpisodePlaylist(detachedList, servicePlaylist.getName(), servicePlaylist.getPosition());

            int num = service.getSectionNum();
            // An out-of-range section number falls back to the first episode.
            if (num < 0 || num >= detachedList.size()) {
                num = 0;
            }
            episodeIndex = num;

            currentEpisode = detachedList.get(episodeIndex);
            Timber.i("currentEpisode = " + currentEpisode.getTitle());
            chapters = currentEpisode.extractChapters();
            currentTime = service.getTime();
            updateViews();
        }

        syncWithService();

        service.broadcastCurrentState();
    }

    /**
     * Shows the title of the chapter that contains the given second, or of the first chapter when
     * the second comes before all of them. Without chapters the chapter row is hidden. With
     * chapters at 0 and 120, 150 gives the 120 chapter; with chapters at 30 and 120, 10 gives the
     * 30 chapter.
     */
    private void updateChapter(int currentSeconds) {
        if (chapters == null || chapters.isEmpty()) {
            if (chapterTextView != null && findViewById(R.id.chapterLayout).getVisibility() == View.VISIBLE) {
                findViewById(R.id.chapterLayout).setVisibility(View.GONE);
            }

            return;
        }
        Map.Entry entry = chapters.floorEntry(currentSeconds);

        if (entry == null)
            entry = chapters.ceilingEntry(currentSeconds);
        if (entry == null)
            return;

        String chapterTitle = (String) entry.getValue();

        // An unchanged title skips the view update, which otherwise would run on every position
        // tick.
        if (chapterTitle.equals(currentChapterTitle))
            return;

        currentChapterTitle = chapterTitle;

        findViewById(R.id.chapterLayout).setVisibility(View.VISIBLE);
        chapterTextView.setText(chapterTitle);
    }

    /**
     * The classic layout paints the top, bottom and dark areas and the system bars with the
     * podcast's dominant colours.
     */
    private void updateColors() {
        // Modern layout: only the scrim is recoloured with the episode palette.
        if (modernLayout) {
            applyScrimGradient();
            return;
        }
        View layoutTop = findViewById(R.id.main_container);
        View layoutBottom = findViewById(R.id.topLayout);
        if (layoutBottom == null || layoutTop == null) return;
        layoutBottom.setBackgroundColor(currentEpisode.getPodcast().getDominantColor());
        layoutTop.setBackgroundColor(currentEpisode.getPodcast().getDominantColorDark());
        ((LinearLayout) findViewById(R.id.darkBackLayout)).setBackgroundColor(currentEpisode.getPodcast().getDominantColorDark());
        getWindow().setNavigationBarColor(currentEpisode.getPodcast().getDominantColorDark());
        getWindow().setStatusBarColor(currentEpisode.getPodcast().getDominantColor());
    }

    /**
     * Tints the modern player's full-screen scrim from the current episode palette:
     * darkened dominant → darkened dark colour → near-black, top to bottom.
     */
    private void applyScrimGradient() {
        if (currentEpisode == null || currentEpisode.getPodcast() == null) return;
        final int CHROME = 0xFF0E0E0E;
        int dominant = currentEpisode.getPodcast().getDominantColor();
        int dark = currentEpisode.getPodcast().getDominantColorDark();
        // Zero colours are replaced with fixed greys.
        if (dominant == 0) dominant = 0xFF424242;
        if (dark == 0) dark = 0xFF212121;
        // Blend the top stops toward black.
        int top = ColorUtils.setAlphaComponent(ColorUtils.blendARGB(dominant, Color.BLACK, 0.30f), 0xD9);
        // The top stop is blended 30% toward black and the middle stop 45%, each with its own
        // fixed alpha.
        int mid = ColorUtils.setAlphaComponent(ColorUtils.blendARGB(dark, Color.BLACK, 0.45f), 0xF0);
        int[] gradientColors = new int[] { top, mid, CHROME };
        GradientDrawable scrim = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, gradientColors);
        View scrimView = findViewById(R.id.pmScrim);
        if (scrimView != null) scrimView.setBackground(scrim);
    }

    /**
     * Modern images also update the spoken description. Classic images use the plain drawables;
     * the pressed ones are set by the touch listeners.
     */
    private void updatePlayButton(boolean playing) {
        if (playButton == null) return;
        if (modernLayout) {
            playButton.setImageResource(playing ? R.drawable.pm_pause_button : R.drawable.pm_play_button);
            playButton.setContentDescription(getString(playing ? R.string.pause : R.string.play));
        } else {
            playButton.setImageResource(playing ? R.drawable.pause : R.drawable.play);
        }
    }

    // Shows or hides the loading ring around the play button. Null-safe.
    private void setLoadingVisible(boolean visible) {
        if (loadingRing == null) return;
        if (visible) loadingRing.show();
        else loadingRing.hide();
    }

    /**
     * Starts the shared element enter transition postponed in onCreate().
     */
    final void startTransitionWhenReady() {
        // Make sure the cover is opaque before the transition starts
        coverView.setAlpha(1.0f);
        ActivityCompat.startPostponedEnterTransition(this);
    }

    //If service is still running when UI is created, we sync with it
    private void syncWithService() {
        // Needs the views, so it returns when they are not set up yet. Position and duration are
        // copied only when the service has a player and a known total.
        if (service == null || playButton == null) return;
        isPlaying = service.isPlaying();
        updatePlayButton(isPlaying);
        if (service.getPlayer() != null && service.getTotalTime() > 0) {
            progressBar.setMax(service.getTotalTime() / 1000);
            progressBar.setProgress(service.getTime() / 1000);
            currentTimeView.setText(formatTime(service.getTime() / 1000));
            totalTimeView.setText(formatTime(service.getTotalTime() / 1000));
        }
    }

    /**
     * Undoes the video setup: removes the fragment, shows the cover again and lets the screen turn
     * off.
     */
    private void removeVideoFragment() {
        if (!videoShown || videoFragment == null) return;
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.remove(videoFragment);
        fragmentTransaction.commitAllowingStateLoss();
        videoShown = false;
        coverView.setVisibility(View.VISIBLE);
        videoFragment = null;
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * Shares the podcast name and episode title with a link built either from the feed URL and
     * guid or from the collection id and guid.
     */
    private void shareEpisode() {
        firebaseAnalytics.logEvent("share_episode", null);
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        Podcast p = currentEpisode.getPodcast();
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, p.getCollectionName());

        String subjectText = p.getCollectionName() + " - " + currentEpisode.getTitle();

        // The collection id path is used only for ids made of digits alone. Ids starting with http
        // or id, or with any non-digit, use the feed URL.
        if (p.getCollectionId().startsWith("http") || !CommonOperations.onlyContainsNumbers(p.getCollectionId())
                || p.getCollectionId().startsWith("id"))
            subjectText += " https://share-links.example/listen?rss=" + p.getFeedUrl() + "&guid=" + currentEpisode.getGuid();
        else
            subjectText += " https://share-links.example/listen/?appleid=" + p.getCollectionId() + "&guid=" + currentEpisode.getGuid();

        shareIntent.putExtra(Intent.EXTRA_TEXT, subjectText);
        startActivity(Intent.createChooser(shareIntent, getResources().getString(R.string.share)));
    }

    /**
     * Lists the current episode's bookmarks and lets the user add one at the position captured
     * when the dialog opened. An empty name uses the episode title.
     */
    private void showBookmarksDialog() {
        bookmarks = userDataManager.getBookmarks(currentEpisode);
        bookmarkAdapter = new BookmarkDataAdapter(this, bookmarks);

        // Captured now, so a bookmark saved later keeps the position from when the dialog opened.
        int time = currentSeconds;

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(PlayerActivity.this);
        LayoutInflater inflater = getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.bookmark_layout, null);
        dialogBuilder.setView(dialogView);
        dialogBuilder.setTitle(R.string.bookmarks);
        final EditText bookmarkName = dialogView.findViewById(R.id.bookmarkName);
        final ImageView addBookmarkButton = dialogView.findViewById(R.id.addBookmark);
        RecyclerView bookmarkRecyclerView = dialogView.findViewById(R.id.bookmarkRecyclerView);
        bookmarkRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        bookmarkRecyclerView.setAdapter(bookmarkAdapter);
        AlertDialog dialog = dialogBuilder.create();
        dialog.show();

        addBookmarkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String snippet = bookmarkName.getText().toString();
                if (snippet.equals(""))
                    snippet = currentEpisode.getTitle();

                Bookmark bookmarkItem = new Bookmark(currentEpisode, snippet, time);
                userDataManager.addBookmark(bookmarkItem);
                Toast.makeText(PlayerActivity.this, R.string.bookmark_added, Toast.LENGTH_SHORT).show();
                dialog.dismiss();
            }
        });
        bookmarkAdapter.setClickCallback(new BookmarkMenuClickListener(this, this, dialog));
    }

    /**
     * Lists the chapters in start order, highlights the playing one and scrolls near it. Choosing
     * a chapter seeks to its start second.
     */
    private void showChaptersDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle(R.string.chapters);

        List<Pair<Integer, String>> arrayAdapter = new ArrayList<>();
        List<Integer> chaptersSeconds = new ArrayList<>();
        for (Map.Entry entry : (Set<Map.Entry>) chapters.entrySet()) {
            chaptersSeconds.add((Integer) entry.getKey());
            arrayAdapter.add(new Pair<>((Integer) entry.getKey(), (String) entry.getValue()));
        }

        class ChapterListAdapter extends ArrayAdapter<Pair<Integer, String>> {
            private final Context context;
            private final List<Pair<Integer, String>> items;

            ChapterListAdapter(Context context, List<Pair<Integer, String>> items) {
                super(context, R.layout.item_chapter, items);
                this.context = context;
                this.items = items;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                if (convertView == null) {
                    convertView = LayoutInflater.from(context).inflate(R.layout.item_chapter, parent, false);
                }
                TextView nameView = convertView.findViewById(R.id.tvName);
                TextView timeView = convertView.findViewById(R.id.tvTime);
                // Index of the chapter that is playing now
                int currentIndex = items.size() - 1;
                for (int i = 0; i < items.size(); i++) {
                    if (items.get(i).first > currentSeconds) {
                        currentIndex = i - 1;
                        break;
                    }
                }
                if (currentIndex == position) {
                    timeView.setTextColor(context.getResources().getColor(R.color.colorAccent2));
                } else {
                    TypedValue typedValue = new TypedValue();
                    context.getTheme().resolveAttribute(R.attr.material_drawer_primary_text, typedValue, true);
                    timeView.setTextColor(typedValue.data);
                }
                Pair<Integer, String> chapter = items.get(position);
                timeView.setText(chapter.second);
                nameView.setText(formatTime(chapter.first));
                return convertView;
            }
        }

        ChapterListAdapter arrayChapterAdapter = new ChapterListAdapter(this, arrayAdapter);

        builder.setNegativeButton(R.string.cancel, (dialog, which) -> dialog.dismiss());

        builder.setAdapter(arrayChapterAdapter, (dialog, which) -> seekTo(chaptersSeconds.get(which)));

        AlertDialog chaptersDialog = builder.create();
        chaptersDialog.show();

        ListView chaptersListView = chaptersDialog.getListView();

        // Scrolls to the row before the first chapter that starts at or after now; at 150 s with
        // starts 0, 120 and 300, that is row 1.
        int nearestItem = 0;
        for (int i = 0; i < arrayAdapter.size(); i++) {
            if (arrayAdapter.get(i).first >= currentSeconds) {
                nearestItem = i - 1;
                break;
            }
        }

        if (nearestItem < arrayChapterAdapter.getCount()) {
            final int itemToScroll = nearestItem;
            chaptersListView.post(() -> chaptersListView.setSelection(itemToScroll));
        }
    }

    /**
     * Slides the loaded ad in from the right while the cover slides out to the left. With no ad
     * loaded yet, or a video on screen, it tries again in 30 s.
     */
    private void showCoverAd() {
        if (isFinishing()) return;
        if (coverAdContainer == null) return;
        if (!coverAdLoaded || videoShown) {
            handler.postDelayed(showCoverAdRunnable, 30_000);
            return;
        }
        coverAdContainer.setVisibility(View.VISIBLE);
        // Posted so the container has a width once it is visible; a zero width skips the
        // animation.
        coverAdContainer.post(() -> {
            int distance = coverAdContainer.getWidth();
            if (distance == 0 || coverAdGroup == null) return;
            coverAdGroup.setAlpha(1f);
            coverAdGroup.setTranslationX(distance);
            coverAdGroup.animate().translationX(0f).setDuration(350).start();
            coverView.animate().translationX(-distance).alpha(0f).setDuration(350).start();
        });
        firebaseAnalytics.logEvent("ad_cover_show", null);
    }

    /**
     * A choice sends the rate to the service and sets the label from the chosen text, for example
     * 1.25×.
     */
    private void showSpeedDialog() {
        String[] choice = {"0.5", "0.75", "1", "1.25", "1.5", "1.75", "2"};

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.playback_speed);

        builder.setItems(choice, (dialogInterface, i) -> {
            URLPlayerService.startActionSetSpeedRate(PlayerActivity.this, Float.parseFloat(choice[i]));
            if (speedTextView != null) speedTextView.setText(choice[i] + "×");
        });
        builder.create().show();
    }

    /**
     * Row 0 disables the timer and sends -1. Other rows send their minutes in milliseconds; for
     * example, 15 min is sent as 900000.
     */
    private void showSleepTimerDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.turn_off_after);

        ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(this, android.R.layout.select_dialog_singlechoice);
        arrayAdapter.add(getString(R.string.disabled));
        arrayAdapter.add("5 min");
        arrayAdapter.add("10 min");
        arrayAdapter.add("15 min");
        arrayAdapter.add("20 min");
        arrayAdapter.add("30 min");
        arrayAdapter.add("45 min");
        arrayAdapter.add("60 min");
        arrayAdapter.add("90 min");

        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        builder.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(PlayerActivity.this, URLPlayerService.class);
                intent.setAction("podcastgo.TIMER_ACTION");
                int min;
                switch (which) {
                    case 0:
                        min = -1;
                        break;
                    case 1:
                        min = 5;
                        break;
                    case 2:
                        min = 10;
                        break;
                    case 3:
                        min = 15;
                        break;
                    case 4:
                        min = 20;
                        break;
                    case 5:
                        min = 30;
                        break;
                    case 6:
                        min = 45;
                        break;
                    case 7:
                        min = 60;
                        break;
                    case 8:
                        min = 90;
                        break;
                    default:
                        min = 0;
                }
                // Only the rows after Disabled are converted to milliseconds.
                if (which > 0) {
                    min = min * 60 * 1000;
                    Toast.makeText(PlayerActivity.this, R.string.timer_set, Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(PlayerActivity.this, R.string.timer_disabled, Toast.LENGTH_SHORT).show();
                }
                intent.putExtra("podcastgo.TIMER_EXTRA", min);
                startService(intent);
            }
        });
        builder.show();
    }

    /**
     * The bar works in tenths of a dB: progress 35 shows 3.5 dB. The raw progress is sent to the
     * service on every change.
     */
    private void showVolumeBoostDialog() {
        View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_volume_boost, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(dialogView);

        builder.setTitle(R.string.volume_boost);

        TextView textView = dialogView.findViewById(R.id.tvDbSet);
        textView.setText(volumeBoostDb + " dB");

        SeekBar seekBar = dialogView.findViewById(R.id.seekBar);

        seekBar.setProgress((int) (volumeBoostDb * 10));
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {

                volumeBoostDb = i / 10f;
                textView.setText(volumeBoostDb + " dB");

                URLPlayerService.startActionEnhanceLoudness(PlayerActivity.this, seekBar.getProgress());
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        builder.show();
    }

    /**
     * Builds the cover ad in code: a swipe layout holding the ad and a close button fills the
     * container. Nothing is built without a container or a unit id. The ad size is chosen after
     * layout, and the first showing is scheduled.
     */
    private void setupCoverAd() {
        coverAdContainer = findViewById(R.id.coverAdContainer);
        if (coverAdContainer == null) return;

        String unitId = firebaseRemoteConfig.getString("player_cover_ad_unit_id");
        if (unitId.isEmpty()) return;

        SwipeDismissLayout swipeLayout = new SwipeDismissLayout(this);
        coverAdGroup = swipeLayout;
        coverAdContainer.addView(swipeLayout, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        coverAdView = new AdView(this);
        coverAdView.setAdUnitId(unitId);
        coverAdView.setAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(LoadAdError error) {
                KLog.w("cover ad failed to load " + error);
                coverAdLoaded = false;
            }

            @Override
            public void onAdLoaded() {
                coverAdLoaded = true;
            }
        });
        swipeLayout.addView(coverAdView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.CENTER));

        TextView closeButton = new TextView(this);
        closeButton.setText("✕");
        closeButton.setTextColor(Color.WHITE);
        closeButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        // 8 dp converted to pixels; at density 3 that is 24 px.
        int padding = (int) (8 * getResources().getDisplayMetrics().density);
        closeButton.setPadding(padding, padding, padding, padding);
        closeButton.setBackgroundColor(0x66000000);
        closeButton.setOnClickListener(v -> hideCoverAd());
        swipeLayout.addView(closeButton, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.TOP | Gravity.END));

        // Uses a medium rectangle when the space allows, otherwise an inline adaptive size at the
        // cover height, at least 100 dp. Example: a 280 dp width is narrower than the rectangle's
        // 300 dp, so an adaptive 280 dp wide size is used.
        coverView.post(() -> {
            if (isFinishing() || coverAdView == null) return;
            float density = getResources().getDisplayMetrics().density;
            int availableDp = (int) (((View) coverAdContainer.getParent()).getWidth() / density);
            int coverHeightDp = (int) (coverView.getHeight() / density);
            if (availableDp > 0) {
                AdSize adSize = AdSize.MEDIUM_RECTANGLE;
                if (availableDp < adSize.getWidth() || coverHeightDp < adSize.getHeight()) {
                    adSize = AdSize.getInlineAdaptiveBannerAdSize(availableDp, Math.max(coverHeightDp, 100));
                }
                coverAdView.setAdSize(adSize);
                coverAdView.loadAd(new AdRequest.Builder().build());
            }
        });

        handler.postDelayed(showCoverAdRunnable, getCoverAdDelay());
    }

    /**
     * Premium users get no ads. The placement value banner or cover selects one kind, and any
     * other value shows none.
     */
    private void setupAds() {
        if (PreferenceDataManager.isPremium(this)) return;
        String placement = firebaseRemoteConfig.getString("player_ad_placement");
        if (placement.equals("banner")) {
            setupBannerAd();
        } else if (placement.equals("cover")) {
            setupCoverAd();
        }
    }

    /**
     * Uses an anchored adaptive banner at the screen width in dp; for example, 1080 px at density
     * 2.625 gives 411 dp. The container becomes visible when an ad loads and is hidden again if
     * loading fails.
     */
    private void setupBannerAd() {
        FrameLayout container = findViewById(R.id.playerAdContainer);
        if (container == null) return;

        String unitId = firebaseRemoteConfig.getString("player_banner_ad_unit_id");
        // Hidden when no unit id is configured or the flag is off.
        if (unitId.isEmpty() || !firebaseRemoteConfig.getBoolean("show_player_banner")) {
            container.setVisibility(View.GONE);
            return;
        }

        // Pad the container by the system bar inset so the ad isn't covered by the navigation bar.
        ViewCompat.setOnApplyWindowInsetsListener(container, (v, insets) -> {
            Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(0, 0, 0, bars.bottom);
            return insets;
        });

        bannerAdView = new AdView(this);
        bannerAdView.setAdUnitId(unitId);

        int deviceWidth = (int) (getResources().getDisplayMetrics().widthPixels
                / getResources().getDisplayMetrics().density);
        AdSize adSize = AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, deviceWidth);
        bannerAdView.setAdSize(adSize);

        bannerAdView.setAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(LoadAdError error) {
                KLog.w("player banner failed to load " + error);
                container.setVisibility(View.GONE);
                if (modernLayout) ViewCompat.requestApplyInsets(container.getRootView());
            }

            @Override
            public void onAdLoaded() {
                container.setVisibility(View.VISIBLE);
                if (modernLayout) ViewCompat.requestApplyInsets(container.getRootView());
                firebaseAnalytics.logEvent("ad_player_banner_loaded", null);
            }
        });

        container.addView(bannerAdView);
        bannerAdView.loadAd(new AdRequest.Builder().build());
    }

    /**
     * Frame that lets the user swipe the cover ad away. While the user drags, the ad follows the
     * finger and fades, and the cover moves in from the other side. Releasing past a third of the
     * width dismisses the ad.
     */
    private class SwipeDismissLayout extends FrameLayout {
        private final int touchSlop;
        private float downX;
        private float downY;
        private boolean swiping;

        SwipeDismissLayout(Context context) {
            super(context);
            touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        }

        /**
         * Takes the gesture from children such as the ad only once a move is clearly horizontal:
         * past the touch slop and more than twice the vertical distance. With a slop of 16, dx 30
         * and dy 10 start a swipe, while dx 30 and dy 20 do not.
         */
        @Override
        public boolean onInterceptTouchEvent(MotionEvent ev) {
            switch (ev.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    downX = ev.getX();
                    downY = ev.getY();
                    swiping = false;
                    break;
                case MotionEvent.ACTION_MOVE:
                    float dx = ev.getX() - downX;
                    float dy = ev.getY() - downY;
                    if (Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(dy) * 2f) {
                        swiping = true;
                    }
                    break;
            }
            return swiping;
        }

        @Override
        public boolean onTouchEvent(MotionEvent ev) {
            switch (ev.getActionMasked()) {
                case MotionEvent.ACTION_MOVE: {
                    float dx = ev.getX() - downX;
                    if (!swiping && Math.abs(dx) > touchSlop) {
                        swiping = true;
                    }
                    if (swiping) {
                        // Progress is the dragged share of the width, capped at 1. For example,
                        // 300 px on a 900 px layout is 1/3, giving the ad an alpha of 2/3 and the
                        // cover 1/3. The cover stays one width behind the ad, on the side it came
                        // from.
                        float progress = Math.min(1f, Math.abs(dx) / getWidth());
                        setTranslationX(dx);
                        setAlpha(1f - progress);
                        coverView.setTranslationX(dx - Math.signum(dx) * getWidth());
                        coverView.setAlpha(progress);
                    }
                    return true;
                }
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    float direction = Math.signum(getTranslationX());
                    // Past a third of the width, the ad flies out in the drag direction and the
                    // dismissal runs. A shorter drag snaps back and pushes the cover out again.
                    if (swiping && Math.abs(getTranslationX()) > getWidth() / 3f) {
                        animate().translationX(direction * getWidth()).alpha(0f).setDuration(150)
                                .withEndAction(() -> PlayerActivity.this.onCoverAdDismissed())
                                .start();
                        coverView.animate().translationX(0f).alpha(1f).setDuration(150).start();
                    } else {
                        animate().translationX(0f).alpha(1f).setDuration(150).start();
                        if (direction != 0f) {
                            coverView.animate().translationX(-direction * getWidth()).alpha(0f).setDuration(150).start();
                        }
                    }
                    swiping = false;
                    return true;
            }
            // All other events are consumed as well.
            return true;
        }
    }

}
