package sanity.podcast.freak.services.player;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ServiceInfo;
import android.media.AudioManager;
import android.media.audiofx.LoudnessEnhancer;
import android.net.Uri;
import android.os.BaseBundle;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.OptIn;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.media3.common.AudioAttributes;
import androidx.media3.common.C;
import androidx.media3.common.ForwardingPlayer;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MediaMetadata;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.PlaybackParameters;
import androidx.media3.common.Player;
import androidx.media3.common.util.UnstableApi;
import androidx.media3.datasource.HttpDataSource;
import androidx.media3.exoplayer.upstream.DefaultLoadErrorHandlingPolicy;
import androidx.media3.exoplayer.upstream.LoadErrorHandlingPolicy;
import androidx.media3.session.CommandButton;
import androidx.media3.session.DefaultMediaNotificationProvider;
import androidx.media3.session.LibraryResult;
import androidx.media3.session.MediaLibraryService;
import androidx.media3.session.MediaSession;
import androidx.media3.session.MediaSessionService;
import androidx.media3.session.SessionCommand;
import androidx.media3.session.SessionCommands;
import androidx.media3.session.SessionResult;

import com.google.android.gms.cast.framework.CastContext;
import com.google.common.collect.ImmutableList;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.socks.library.KLog;
import com.squareup.picasso.Picasso;

import zenvera.ExoMediaPlayer;
import zenvera.ZenveRa;

import io.realm.Realm;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import kotlin.Unit;

import sanity.itunespodcastcollector.podcast.data.Episode;
import sanity.itunespodcastcollector.podcast.data.EpisodePlaylist;
import sanity.itunespodcastcollector.podcast.data.Podcast;
import sanity.itunespodcastcollector.podcast.data.PodcastDetails;
import sanity.itunespodcastcollector.podcast.data.UserEpisodeData;
import sanity.podcast.freak.CommonConstants;
import sanity.podcast.freak.CommonOperations;
import sanity.podcast.freak.PreferenceDataManager;
import sanity.podcast.freak.R;
import sanity.podcast.freak.UserDataManager;
import sanity.podcast.freak.activities.MenuActivity;
import sanity.podcast.freak.activities.PlayerActivity;
import sanity.podcast.freak.my.server.RetrofitHandler;
import sanity.podcast.freak.services.player.notification.PodcastNotificationProvider;
import sanity.podcast.freak.services.player.notification.SafeBitmapLoader;
import sanity.podcast.freak.utils.MusicProvider;
import sanity.podcast.freak.utils.PackageValidator;
import sanity.podcast.freak.workers.DeleteAfterTimeWorker;

import timber.log.Timber;

/**
 * Playback service for podcast episodes, exposed to controllers through a MediaLibrarySession.
 */
@OptIn(markerClass = UnstableApi.class)
public class URLPlayerService extends MediaLibraryService {

    /**
     * Media id of the browsable root item that onGetLibraryRoot hands to browsers the package
     * validator allows; the children below it are produced by MusicProvider from the parent id.
     */
    @SuppressWarnings("SpellCheckingInspection")
    public static final String MEDIA_ID_ROOT = "__ROOT__";

    @SuppressWarnings("SpellCheckingInspection")
    public static final String MEDIA_ID_EMPTY_ROOT = "__EMPTY_ROOT__";

    @SuppressWarnings("SpellCheckingInspection")
    public static final String MEDIA_ID_RECENT = "__RECENT__";

    /**
     * Channel id shared by the minimal foreground notification, the fuller playback notification
     * and the session's notification provider, so every notification posted here lands in one
     * low-importance channel.
     */
    public static final String MEDIA_PLAYBACK_CHANNEL = "media_playback_channel";
    /**
     * Both promoteToForeground and showNotification call startForeground with this id, so a later
     * call replaces the earlier notification instead of adding a second one.
     */
    public static final int NOTIFICATION_ID = 1001;

    // Actions that do not require promoting the service to foreground
    private static final Set<String> SERVICE_ACTIONS = new HashSet<>(Arrays.asList(
            "SET_SPEED_ACTION",
            "ACTION_SET_LOUDNESS",
            "ACTION_SET_SKIP_SILENCE",
            "STOP_SERVICE_ACTION",

            "podcastgo.GET_DATA_ACTION",
            "podcastgo.SET_TIME_ACTION",
            "podcastgo.TIMER_ACTION",
            "podcastgo.PLAY_ACTION",
            "podcastgo.PAUSE_ACTION",
            "podcastgo.NEXT_ACTION",
            "podcastgo.NEXT_CHAPTER_ACTION",
            "podcastgo.PREVIOUS_ACTION",
            "podcastgo.PREVIOUS_CHAPTER_ACTION",
            "podcastgo.PLUS_TIME_ACTION",
            "podcastgo.MINUS_TIME_ACTION",
            "podcastgo.DELETE_ACTION"
    ));
    /**
     * Library database opened by initRealm; play, createPlayer and handleSetPlaylist reopen it
     * when they find it closed, and onDestroy closes it.
     */
    public Realm realm;
    private FirebaseAnalytics analytics;
    /**
     * Gain in dB last applied by setLoudness; 0 means no enhancer is active. It is kept so the
     * gain can be reapplied when the player reports a new audio session id.
     */
    private float volumeBoostDb;
    private PackageValidator packageValidator;
    private MusicProvider musicProvider;
    /**
     * At most one sleep timer runs: setTimer cancels the previous one before scheduling the next.
     */
    private Timer sleepTimer;
    /**
     * Main-looper handler; the progress ticker, delayed loading checks, delayed session attachment
     * and the final loadSources step of setSources all run through it, so player calls stay on the
     * main thread.
     */
    Handler handler;
    /**
     * Start position in milliseconds for the next load or the pending seek; setSources reads it
     * only when the built items reach the main thread, not when the load begins.
     */
    public int time = 0;
    private boolean skipSilence;
    /**
     * Enhancer bound to the ExoPlayer audio session id; it is released and rebuilt whenever that
     * id changes.
     */
    private LoudnessEnhancer loudnessEnhancer;
    private ExoMediaPlayer player;
    /**
     * The player handed to the media session. It wraps whatever player.getCurrentPlayer() returned
     * when it was built, so it is rebuilt whenever the active player switches between local and
     * cast.
     */
    private ForwardingPlayer forwardingPlayer;
    /**
     * One listener instance for the cast player, so a repeated cast connection can remove it
     * before adding it and never registers it twice.
     */
    private PlayerEventListener castPlayerListener;
    private AudioJackReceiver audioJackReceiver;
    private ScreenStateReceiver screenStateReceiver;
    private DownloadedStateChangedReceiver downloadedStateReceiver;
    private MediaLibraryService.MediaLibrarySession mediaSession;
    /**
     * Returned from onBind for intents the Media3 base class does not serve, giving bound
     * activities direct access to the service and its LiveData.
     */
    private final URLPlayerBinder binder = new URLPlayerBinder();
    private ArtworkLoader artworkLoader;
    /**
     * Two worker threads that build MediaItem lists off the main thread; onDestroy shuts them
     * down, waiting up to one second.
     */
    private final ExecutorService executor = Executors.newFixedThreadPool(2);
    // ---- Thread safety ----
    private final AtomicBoolean sourceLoading = new AtomicBoolean(false);
    /**
     * Incremented by every setSources call; a list built on the executor is loaded only if its
     * generation is still the latest, so a slow build for an older playlist cannot overwrite a
     * newer one.
     */
    private volatile int sourceGeneration = 0;
    /**
     * Serializes the construction step of createPlayer; the re-check inside the lock stops two
     * callers from both building a player.
     */
    private final Object playerLock = new Object();
    /**
     * Set while createPlayer is building, so a second caller returns at once instead of waiting on
     * the lock.
     */
    private final AtomicBoolean creatingPlayer = new AtomicBoolean(false);
    /**
     * Episode being played, normally a detached copy so it stays readable after the Realm it came
     * from closes.
     */
    public Episode currentEpisode;
    public EpisodePlaylist playlist;
    /**
     * Index of currentEpisode in playlist's episodes, kept equal to the player's current window by
     * updateLoadedEpisode and onTrackChanged.
     */
    public int sectionNum;
    /**
     * Whether playback is wanted. setSources snapshots it to decide whether to start after
     * loading, updateLoadedEpisode starts play when it is true, and buffering is reported as
     * playing while it is set.
     */
    public boolean shouldPlay = false;
    /**
     * Position in milliseconds past which an episode counts as complete; -1 until
     * updateCompleteThreshold sees a positive duration, and reset to -1 each time
     * updateLoadedEpisode runs.
     */
    private int completeThresholdMs = -1;
    /**
     * Chooses the ticker cadence: 250 ms position updates with the screen on, 5 s chapter checks
     * with it off.
     */
    private boolean screenOn = true;
    /**
     * Once set, saveEpisodeToHistory stops writing positions, so the bookmark removed by
     * markEpisodeComplete is not written back; it is cleared when play starts or another episode
     * loads.
     */
    private boolean episodeCompleted;
    private final IntentFilter noisyFilter = new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
    /**
     * Last chapter title pushed into media metadata; updateChapterMetadata returns early when the
     * title is unchanged, and it is cleared whenever a new episode starts loading.
     */
    private String lastChapterName = null;
    /**
     * True between a successful startForeground call and stopForegroundService; it decides whether
     * showNotification still has to promote the service.
     */
    private boolean foregroundStarted = false;
    CastContext castContext;
    /**
     * Allows setupPlayerListeners to call createPlayer again once, and only once, when it finds no
     * player.
     */
    private boolean retryCreate = true;
    /**
     * Set at the start of onDestroy; delayed runnables and artwork callbacks check it so they do
     * nothing after teardown has begun.
     */
    boolean destroyed = false;

    // ---- Broadcast state ----
    private final MutableLiveData<PlaybackInfo> playbackInfoLive = new MutableLiveData<>();
    /**
     * Every LiveData here is written with postValue, so it may be set from the executor or other
     * threads; when several posts arrive before the main thread runs, observers see only the last
     * value.
     */
    private final MutableLiveData<Boolean> isPlayingLive = new MutableLiveData<>(false);
    private final MutableLiveData<Integer> actualTimeLive = new MutableLiveData<>();
    private final MutableLiveData<Integer> durationLive = new MutableLiveData<>();
    private final MutableLiveData<Integer> episodeNumLive = new MutableLiveData<>();
    private final MutableLiveData<Boolean> loadingLive = new MutableLiveData<>();
    private final MutableLiveData<Boolean> errorLive = new MutableLiveData<>();
    private final MutableLiveData<Boolean> completeLive = new MutableLiveData<>();
    private final MutableLiveData<Boolean> deleteLive = new MutableLiveData<>();
    private final MutableLiveData<Boolean> castingLive = new MutableLiveData<>();
    private final MutableLiveData<PlayerAction> playerActionLive = new MutableLiveData<>();
    private final MutableLiveData<Boolean> hasVideoLive = new MutableLiveData<>();

    // ---- Progress tracking ----
    private Runnable progressRunnable;
    /**
     * Load error policy passed to ExoMediaPlayer: HTTP data source failures are retried after a
     * fixed 3 s, and media loads are retried up to 100 times, so a lost connection keeps retrying
     * for up to about 100 × 3 s = 300 s before the error reaches the player.
     */
    private final DefaultLoadErrorHandlingPolicy loadErrorPolicy = new DefaultLoadErrorHandlingPolicy() {
        @Override
        public long getRetryDelayMsFor(LoadErrorHandlingPolicy.LoadErrorInfo loadErrorInfo) {
            Timber.w("getRetryDelayMsFor");
            if (loadErrorInfo.exception instanceof HttpDataSource.HttpDataSourceException) {
                return 3000L;
            }
            // Failures other than HTTP data source errors keep the default retry delay.
            return super.getRetryDelayMsFor(loadErrorInfo);
        }

        @Override
        public int getMinimumLoadableRetryCount(int dataType) {
            if (dataType == C.DATA_TYPE_MEDIA) {
                return 100;
            }
            // Non-media loads, such as manifests, give up after 3 attempts.
            return 3;
        }
    };

    // ================================================
    // Unified progress ticker
    // ================================================
    private final Runnable progressTicker = new Runnable() {
        // Counts 250 ms ticks while the screen is on; it survives between runs because the same
        // Runnable instance is reposted.
        private int tickCount = 0;

        @Override
        public void run() {
            // The ticker stops itself by not reposting once playback stops; startProgressUpdates
            // has to restart it.
            if (player == null || !player.isPlaying()) return;

            if (screenOn) {
                // At 250 ms per tick, 300 ticks are 75 s, so progress is written to history about
                // every 75 seconds of foreground playback.
                if (++tickCount >= 300) {
                    tickCount = 0;
                    saveEpisodeToHistory();
                }
                // Every 10 ticks (2.5 s), including the tick that has just reset the counter after
                // a save, the chapter title is re-checked.
                if (tickCount % 10 == 0) {
                    updateChapterMetadata();
                }
                actualTimeLive.postValue((int) player.getCurrentPosition());
                handler.postDelayed(this, 250);
            } else {
                // With the screen off, nothing posts the position and nothing is saved from here;
                // only the chapter metadata, which the lock screen and notification show, is
                // refreshed every 5 s.
                updateChapterMetadata();
                handler.postDelayed(this, 5000);
            }
        }
    };

    /**
     * Immutable snapshot posted to playbackInfoLive; callers pass the episode title as trackName,
     * the podcast's collection name as title and the episode image URL as coverUrl.
     */
    public static class PlaybackInfo {
        public final String trackName;
        public final String title;
        public final String coverUrl;

        public PlaybackInfo(String trackName, String title, String coverUrl) {
            this.trackName = trackName;
            this.title = title;
            this.coverUrl = coverUrl;
        }
    }

    /**
     * Posted on playerActionLive by play, pause and the episode skip methods.
     */
    public enum PlayerAction {
        NEXT, PREVIOUS, PLAY, PAUSE
    }

    /**
     * GET_DATA_ACTION is listed in SERVICE_ACTIONS, so this plain startService intent does not
     * promote the service; handleServiceAction answers it with a full updatePlaybackState.
     */
    public static void startActionBroadcastServiceData(Context context) {
        Intent intent = new Intent(context, URLPlayerService.class);
        intent.setAction("podcastgo.GET_DATA_ACTION");
        context.startService(intent);
    }

    /**
     * newTime is in seconds and is sent in milliseconds, e.g. 90 becomes 90000;
     * handleServiceAction stores it in time and seeks there.
     */
    public static void startActionSetTime(Context context, int newTime) {
        KLog.d("startActionSetTime");
        Intent intent = new Intent(context, URLPlayerService.class);
        intent.setAction("podcastgo.SET_TIME_ACTION");
        intent.putExtra("podcastgo.TIME_NUM_EXTRA", newTime * 1000);
        context.startService(intent);
    }

    /**
     * The value reaches setLoudness unchanged; 0 removes the enhancer and any other value is
     * applied as a target gain.
     */
    public static void startActionEnhanceLoudness(Context context, int dB) {
        Intent intent = new Intent(context, URLPlayerService.class);
        intent.setAction("ACTION_SET_LOUDNESS");
        intent.putExtra("EXTRA_PARAM1", dB);
        context.startService(intent);
    }

    public static void startActionSetSpeedRate(Context context, float rate) {
        // A null context is ignored here only; the other helpers would fail on it.
        if (context == null) return;
        Intent intent = new Intent(context, URLPlayerService.class);
        intent.setAction("SET_SPEED_ACTION");
        intent.putExtra("EXTRA_PARAM1", rate);
        context.startService(intent);
    }

    public static void startActionSkipSilence(Context context, boolean enabled) {
        Intent intent = new Intent(context, URLPlayerService.class);
        intent.setAction("ACTION_SET_SKIP_SILENCE");
        intent.putExtra("EXTRA_PARAM1", enabled);
        context.startService(intent);
    }

    /**
     * STOP_SERVICE_ACTION is handled in onStartCommand before any playlist check, so it works even
     * when nothing is loaded.
     */
    public static void startActionStopService(Context context) {
        KLog.d("startActionStopService");
        Intent intent = new Intent(context, URLPlayerService.class);
        intent.setAction("STOP_SERVICE_ACTION");
        context.startService(intent);
    }

    public static void startActionSetPlaylist(Context context, EpisodePlaylist playlist, int episodeNum,
                                              boolean isPlaying) {
        // A managed playlist is copied out of Realm so it can be trimmed and put into the intent
        // without a write transaction.
        if (playlist.isManaged() && playlist.getRealm() != null && playlist.isValid()) {
            playlist = playlist.getRealm().copyFromRealm(playlist);
        }
        // Large playlists are trimmed to a window around the selected episode
        if (playlist.getEpisodes().size() > 35) {
            // Example with 100 episodes and episodeNum 50: from is 40 and to is 75, so 35 episodes
            // are kept and the selected one moves to index 10. With episodeNum 3: from 0, to 28,
            // index 3. The new index is found with indexOf, so it depends on Episode equality.
            Episode selected = playlist.getEpisodes().get(episodeNum);
            int from = Math.max(episodeNum - 10, 0);
            int to = Math.min(episodeNum + 25, playlist.getEpisodes().size());
            playlist.setEpisodes(playlist.getEpisodes().subList(from, to));
            episodeNum = playlist.getEpisodes().indexOf(selected);
            playlist.setPosition(episodeNum);
        }
        // Episodes are detached again after trimming, so every entry sent is a plain object
        // whatever the source list held.
        playlist.setEpisodes(detachEpisodes(playlist.getEpisodes()));

        // The application context is used so the intent does not tie the service start to a
        // short-lived activity context.
        Intent intent = new Intent(context.getApplicationContext(), URLPlayerService.class);
        intent.setAction("podcastgo.SET_EPISODE_ACTION");
        intent.putExtra("podcastgo.EPISODES_EXTRA", playlist);
        intent.putExtra("podcastgo.EPISODE_NUM_EXTRA", episodeNum);
        intent.putExtra("podcastgo.IS_PLAYING_EXTRA", isPlaying);
        // This extra makes shouldStartForeground return true, so onStartCommand calls
        // startForeground right away, as a service started with startForegroundService must do
        // soon after starting.
        intent.putExtra("EXTRA_STARTED_AS_FOREGROUND", true);
        // startForegroundService can throw when the app is not allowed to start a foreground
        // service from the background; the failure is logged and the playlist is not delivered.
        try {
            ContextCompat.startForegroundService(context, intent);
        } catch (Exception e) {
            Timber.w(e, "Cannot start service from background");
            CommonOperations.crashLog(e);
        }
    }

    /**
     * Follows either the ExoPlayer or the cast player; each instance keeps its own copy of the
     * last playback state and play-when-ready flag, so transitions are tracked per player.
     */
    private class PlayerEventListener implements Player.Listener {
        @Override
        public void onIsPlayingChanged(boolean isPlaying) {
            // Reaching the playing state ends any loading indicator.
            isPlayingLive.postValue(isPlaying);
            if (isPlaying) {
                postLoading(false);
            }
        }

        /**
         * Initial state, so the first real transition is never treated as a repeat.
         */
        int playbackState = Player.STATE_IDLE;
        boolean playWhenReady = false;

        @Override
        public void onPlayWhenReadyChanged(boolean playWhenReady, int reason) {
            if (player == null) return;
            // Progress is saved on the true-to-false edge of play-when-ready, which covers a pause
            // coming from any controller, not only from this service's pause method.
            if (!playWhenReady && this.playWhenReady) {
                saveEpisodeToHistory();
            }
            this.playWhenReady = playWhenReady;
        }

        @Override
        public void onPlaybackStateChanged(int state) {
            // Repeated reports of the same state are ignored, so each branch runs once per
            // transition.
            if (state != playbackState) {
                int prev = playbackState;
                playbackState = state;
                if (state == Player.STATE_BUFFERING) {
                    // Buffering shorter than 200 ms shows no spinner; if it lasts and playback is
                    // wanted, scheduleLoadingCheck decides again 300 ms later, so loading appears
                    // after about half a second of stalling.
                    handler.postDelayed(() -> {
                        if (playbackState == Player.STATE_BUFFERING && shouldPlay) {
                            scheduleLoadingCheck();
                        }
                    }, 200);
                } else if (state == Player.STATE_ENDED) {
                    // Completion is recorded only once the threshold is known; the episode is then
                    // paused and rewound to its start rather than left at the end.
                    if (completeThresholdMs > 0) {
                        markEpisodeComplete();
                    }
                    pause();
                    seekTo(0);
                } else if (state == Player.STATE_READY) {
                    // READY is the first point where the duration is known, so the completion
                    // threshold is computed here.
                    postLoading(false);
                    updateCompleteThreshold();
                    // Reload cover after network recovery
                    if (prev == Player.STATE_BUFFERING &&
                            artworkLoader.getNotificationCover() == null) {
                        // A missing cover after buffering ends means the first artwork load failed
                        // while offline, so it is requested again.
                        Timber.d("Network recovered, reloading cover");
                        artworkLoader.loadArtwork(currentEpisode);
                    }
                    // The ticker is restarted only if the player is actually playing, not merely
                    // ready.
                    if (player != null && player.isPlaying()) {
                        startProgressUpdates();
                    }
                }
            }
        }

        @Override
        public void onMediaItemTransition(@Nullable MediaItem mediaItem, int reason) {
            // updateLoadedEpisode runs first because it syncs sectionNum and currentEpisode with
            // the new window, which the state posts and the next-button check then read.
            KLog.d("onMediaItemTransition");
            updateLoadedEpisode();
            updatePlaybackState(true);
            updateCustomLayout();
        }

        @Override
        public void onPlayerError(@NonNull PlaybackException error) {
        }

        @Override
        public void onPositionDiscontinuity(@NonNull Player.PositionInfo oldPosition,
                                            @NonNull Player.PositionInfo newPosition, int reason) {
            // A seek can cross a chapter boundary, so the next-button visibility and the chapter
            // title are both refreshed.
            KLog.d("onPositionDiscontinuity");
            if (player == null) return;
            updateCustomLayout();
            updateChapterMetadata();
        }
    }

    public final class AudioJackReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // ACTION_AUDIO_BECOMING_NOISY is sent when audio output is about to move to the
            // speaker, for example when headphones are unplugged; pause may also rewind 2 s when
            // auto-rewind is on.
            if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intent.getAction())) {
                pause();
            }
        }
    }

    /**
     * When a download finishes or is removed, the matching playlist entry is replaced with a fresh
     * copy from the database; if it is the playing episode, its source is swapped so playback
     * moves between stream and local file at the same position.
     */
    public final class DownloadedStateChangedReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Nothing is done without a loaded playlist or an episode id extra.
            if (playlist == null || playlist.getEpisodes() == null ||
                    !intent.hasExtra("sanoty.podcastgo.EPISODE_ID_EXTRA")) {
                return;
            }

            // Broadcasts whose state extra equals 1 are ignored; a missing state extra reads as 0
            // and is processed.
            int state = intent.getIntExtra("sanoty.podcastgo.EPISODE_STATE_EXTRA", 0);
            if (state == 1) return;

            String episodeId = intent.getStringExtra("sanoty.podcastgo.EPISODE_ID_EXTRA");
            if (episodeId == null) return;

            Episode updatedEpisode = UserDataManager.getInstance(context).getEpisodeDataByID(episodeId);
            if (updatedEpisode == null || !updatedEpisode.isValid()) return;

            // Detach once for this broadcast
            Episode detached = URLPlayerService.detachEpisode(updatedEpisode);
            // The same detached instance becomes both the playlist entry and currentEpisode, so
            // the two stay one object.
            if (detached == null) return;

            // Only the first entry with the matching id is replaced.
            for (int i = 0; i < playlist.getEpisodes().size(); i++) {
                String existingId = episodeId(playlist.getEpisodes().get(i));
                if (existingId != null && existingId.equals(detached.realmGet$id())) {
                    playlist.getEpisodes().set(i, detached);
                    if (currentEpisode != null && currentEpisode.realmGet$id().equals(detached.realmGet$id())) {
                        currentEpisode = detached;
                        swapCurrentSource();
                    }
                    break;
                }
            }
        }
    }

    private final class ScreenStateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction() == null) return;
            // Restarting the ticker on either edge makes the new cadence take effect at once
            // instead of after the pending 5 s delay.
            if (Intent.ACTION_SCREEN_ON.equals(intent.getAction())) {
                screenOn = true;
                if (player != null && player.isPlaying()) {
                    startProgressUpdates();
                }
            } else if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
                // With the screen off and nothing playing, the ticker is stopped outright.
                screenOn = false;
                if (player != null && player.isPlaying()) {
                    startProgressUpdates();
                } else {
                    stopProgressUpdates();
                }
            }
        }
    }

    private class MediaSessionCallback implements MediaLibrarySession.Callback {
        /**
         * Library ids that playlistFromSearch maps a spoken list name to; episodesForMediaId turns
         * each into a list from UserDataManager.
         */
        private static final String MEDIA_ID_DOWNLOADED = "__MEDIA_ID_DOWNLOADED__";
        private static final String MEDIA_ID_CONTINUE = "__MEDIA_ID_CONTINUE__";
        private static final String MEDIA_ID_NEW = "__MEDIA_ID_NEW__";
        private static final String MEDIA_ID_MY_PLAYLIST = "__MEDIA_ID_MY_PLAYLIST__";

        /**
         * Without a package validator every controller is accepted; with one, callers it rejects
         * get no session. Accepted controllers gain the custom session commands and lose the
         * standard skip commands, so skipping reaches the service only as the custom NEXT and
         * PREVIOUS commands, which move between chapters.
         */
        @Override
        public MediaSession.ConnectionResult onConnect(MediaSession session, MediaSession.ControllerInfo controller) {
            Timber.d("onConnect " + session);
            KLog.d("controller.getPackageName() = " + controller.getPackageName());
            if (packageValidator == null) {
                Timber.tag("MediaSession").e("PackageValidator is NULL - accepting connection");
            } else if (!packageValidator.isCallerAllowed(URLPlayerService.this,
                    controller.getPackageName(), controller.getUid())) {
                Timber.tag("MediaSession").e("Connection REJECTED");
                return MediaSession.ConnectionResult.reject();
            }

            // The default result supplies the base command sets that are then extended and
            // trimmed.
            MediaSession.ConnectionResult baseResult = MediaLibrarySession.Callback.super.onConnect(session, controller);

            // Add custom session commands
            SessionCommands.Builder sessionCommands = baseResult.availableSessionCommands.buildUpon();
            Player.Commands.Builder playerCommands = baseResult.availablePlayerCommands.buildUpon();

            sessionCommands.add(new SessionCommand("REWIND", new Bundle()));
            sessionCommands.add(new SessionCommand("FAST_FORWARD", new Bundle()));
            sessionCommands.add(new SessionCommand("PLAY", new Bundle()));
            sessionCommands.add(new SessionCommand("PAUSE", new Bundle()));
            sessionCommands.add(new SessionCommand("DELETE", new Bundle()));
            sessionCommands.add(new SessionCommand("PREVIOUS", new Bundle()));
            sessionCommands.add(new SessionCommand("NEXT", new Bundle()));

            // Disable standard player commands that conflict with custom controls
            playerCommands.remove(Player.COMMAND_SEEK_TO_NEXT_MEDIA_ITEM)
                    .remove(Player.COMMAND_SEEK_TO_PREVIOUS_MEDIA_ITEM);
            // Removing both the media-item and the generic skip commands means no controller can
            // bypass the chapter-based handling with a plain skip.
            playerCommands.remove(Player.COMMAND_SEEK_TO_NEXT)
                    .remove(Player.COMMAND_SEEK_TO_PREVIOUS);

            // Request button space in compact view
            android.os.Bundle extras = new android.os.Bundle();
            // Asks system UIs to keep the skip slots reserved, so the compact layout does not
            // shift when the custom next button is left out.
            extras.putBoolean("android.media.playback.ALWAYS_RESERVE_SPACE_FOR.ACTION_SKIP_TO_NEXT", true);
            extras.putBoolean("android.media.playback.ALWAYS_RESERVE_SPACE_FOR.ACTION_SKIP_TO_PREVIOUS", true);
            session.setSessionExtras(controller, extras);

            return MediaSession.ConnectionResult.accept(
                    sessionCommands.build(),
                    playerCommands.build());
        }

        @Override
        public ListenableFuture<SessionResult> onCustomCommand(MediaSession session, MediaSession.ControllerInfo controller, SessionCommand customCommand, Bundle args) {
            KLog.d(customCommand.customAction);

            // Only the four navigation actions have a case; any other action is acknowledged with
            // success and has no effect.
            switch (customCommand.customAction) {
                case "REWIND":
                    seekBack();
                    break;
                case "FAST_FORWARD":
                    fastForward();
                    break;
                case "PREVIOUS":
                    seekToPreviousChapter();
                    break;
                case "NEXT":
                    seekToNextChapter();
                    break;
            }

            return Futures.immediateFuture(new SessionResult(SessionResult.RESULT_SUCCESS));
        }

        @Override
        public void onPostConnect(MediaSession session, MediaSession.ControllerInfo controller) {
            MediaLibrarySession.Callback.super.onPostConnect(session, controller);
            // Each newly connected controller gets the current custom button layout straight away.
            updateCustomLayout();
        }

        @Override
        public boolean onMediaButtonEvent(MediaSession session, MediaSession.ControllerInfo controllerInfo, Intent intent) {
            // Next and previous media keys arriving through the session seek by the fixed skip
            // amounts instead of changing episode, acting on key down; the same keys arriving as a
            // MEDIA_BUTTON start intent are handled by handleKeyCode instead, which changes
            // episode.
            KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
            if (event != null && event.getAction() == KeyEvent.ACTION_DOWN) {
                int keyCode = event.getKeyCode();
                if (keyCode == KeyEvent.KEYCODE_MEDIA_NEXT) {
                    fastForward();
                    return true;
                } else if (keyCode == KeyEvent.KEYCODE_MEDIA_PREVIOUS) {
                    seekBack();
                    return true;
                }
            }
            // Every other key, including play and pause, goes to the default session handling.
            return MediaLibrarySession.Callback.super.onMediaButtonEvent(session, controllerInfo, intent);
        }

        @NonNull
        @Override
        public ListenableFuture<LibraryResult<MediaItem>> onGetLibraryRoot(@NonNull MediaLibrarySession session, @NonNull MediaSession.ControllerInfo browser, LibraryParams params) {
            // Unlike onConnect, a missing validator denies browsing here, so the library root is
            // only returned when a validator exists and allows the caller.
            if (packageValidator != null && packageValidator.isCallerAllowed(URLPlayerService.this, browser.getPackageName(), browser.getUid())) {

                MediaMetadata rootMetadata = new MediaMetadata.Builder()
                        .setIsPlayable(false)
                        .setIsBrowsable(true)
                        .setMediaType(MediaMetadata.MEDIA_TYPE_FOLDER_MIXED)
                        .build();

                MediaItem root = new MediaItem.Builder()
                        .setMediaId(MEDIA_ID_ROOT)
                        .setMediaMetadata(rootMetadata)
                        .build();

                return Futures.immediateFuture(LibraryResult.ofItem(root, params));

            } else {
                return Futures.immediateFuture(LibraryResult.ofError(LibraryResult.RESULT_ERROR_PERMISSION_DENIED));
            }
        }

        @NonNull
        @Override
        public ListenableFuture<LibraryResult<ImmutableList<MediaItem>>> onGetChildren(@NonNull MediaLibrarySession session, @NonNull MediaSession.ControllerInfo browser, @NonNull String parentId, int page, int pageSize, LibraryParams params) {
            // The whole child list is returned at once; page and pageSize are not used to slice
            // it.
            List<MediaItem> children = musicProvider.getChildren(parentId, URLPlayerService.this);
            return Futures.immediateFuture(LibraryResult.ofItemList(children, params));
        }

        @SuppressWarnings("UnstableApiUsage")
        @Override
        public ListenableFuture<LibraryResult<MediaItem>> onGetItem(MediaLibrarySession session, MediaSession.ControllerInfo browser, String mediaId) {
            // Only the current playlist is searched; ids outside it, or a matching episode that
            // can no longer be detached, give a bad-value error.
            if (playlist != null && playlist.getEpisodes() != null) {
                for (Episode episode : playlist.getEpisodes()) {
                    String id = episodeId(episode);
                    if (id != null && id.equals(mediaId)) {
                        MediaItem item = buildMediaItem(episode);
                        if (item != null) {
                            return Futures.immediateFuture(LibraryResult.ofItem(item, null));
                        }
                        break; // match found but episode detached → fall through to error
                    }
                }
                return Futures.immediateFuture(LibraryResult.ofError(LibraryResult.RESULT_ERROR_BAD_VALUE));
            }
            return Futures.immediateFuture(LibraryResult.ofError(LibraryResult.RESULT_ERROR_BAD_VALUE));
        }

        @SuppressWarnings("UnstableApiUsage")
        @NonNull
        @Override
        public ListenableFuture<List<MediaItem>> onAddMediaItems(@NonNull MediaSession mediaSession, @NonNull MediaSession.ControllerInfo controller, @NonNull List<MediaItem> mediaItems) {

            // Incoming items carry only a media id; each is resolved to an episode from the
            // playlist or database and rebuilt in full, unresolvable ids are dropped, and an empty
            // result fails the request.
            List<MediaItem> resolved = new ArrayList<>();
            for (MediaItem stub : mediaItems) {
                Episode episode = findEpisodeById(stub.mediaId);
                if (episode != null) {
                    MediaItem full = buildMediaItem(episode);
                    if (full != null) resolved.add(full);
                }
            }

            if (resolved.isEmpty()) {
                return Futures.immediateFailedFuture(
                        new IllegalArgumentException("Could not resolve media items"));
            }
            return Futures.immediateFuture(resolved);
        }

        @NonNull
        @Override
        public ListenableFuture<MediaSession.MediaItemsWithStartPosition> onPlaybackResumption(
                @NonNull MediaSession mediaSession,
                @NonNull MediaSession.ControllerInfo controller,
                boolean resumptionRequest) {
            Timber.d("onPlaybackResumption called");

            // With nothing loaded, restorePlaylist brings back the saved playlist, or unfinished
            // episodes, and sets sectionNum, currentEpisode and time as a side effect.
            if (currentEpisode == null || playlist == null) {
                playlist = restorePlaylist();
                if (playlist == null || playlist.getEpisodes().isEmpty()) {
                    return Futures.immediateFailedFuture(
                            new UnsupportedOperationException("No recent media available"));
                }
                // currentEpisode and time are read again from the restored position, so they match
                // sectionNum even when restorePlaylist fell back to the unfinished list.
                currentEpisode = playlist.getEpisodes().get(sectionNum);
                time = UserDataManager.getInstance(URLPlayerService.this)
                        .getUserEpisodeDataTime(currentEpisode);
            }

            // The player is loaded here directly as well, and the same episodes are returned for
            // the session, so playback can start even if the controller does not apply the
            // returned list.
            shouldPlay = true;
            setSources();
            artworkLoader.loadArtwork(currentEpisode);

            // Episodes that cannot be detached are skipped, so the item list can be shorter than
            // the playlist.
            List<MediaItem> items = new ArrayList<>();
            for (Episode episode : playlist.getEpisodes()) {
                MediaItem item = buildMediaItem(episode);
                if (item != null) {
                    items.add(item);
                }
            }

            if (items.isEmpty()) {
                return Futures.immediateFailedFuture(
                        new UnsupportedOperationException("No valid media items"));
            }

            // Show notification if not already active
            handler.postDelayed(() -> {
                // The notification is posted half a second later only if nothing has made the
                // service foreground by then and it has not been destroyed.
                if (!foregroundStarted && currentEpisode != null && !destroyed) {
                    showNotification();
                }
            }, 500);

            // The start index is matched by episode id, and the start position is the saved
            // bookmark.
            int startIndex = findStartIndex(items, sectionNum);
            return Futures.immediateFuture(
                    new MediaSession.MediaItemsWithStartPosition(items, startIndex, time));
        }

        @NonNull
        @Override
        public ListenableFuture<MediaSession.MediaItemsWithStartPosition> onSetMediaItems(
                @NonNull MediaSession mediaSession,
                @NonNull MediaSession.ControllerInfo controller,
                @NonNull List<MediaItem> mediaItems,
                int startIndex,
                long startPositionMs) {
            // A negative start index from the controller is treated as the first item.
            if (startIndex < 0) {
                startIndex = 0;
            }

            // The playlist comes from the provider for the start item, or from the search for a
            // search item (a voice search's query, no media id), and its own position decides
            // the episode.
            String query = mediaItems.get(startIndex).requestMetadata.searchQuery;
            // With a search query, the playlist comes from playlistFromSearch; otherwise
            // MusicProvider builds the playlist the chosen item belongs to.
            playlist = query != null ? playlistFromSearch(query)
                    : musicProvider.getPlaylist(mediaItems.get(startIndex), URLPlayerService.this);
            // The playlist's own position decides which episode plays, not the controller's start
            // index.
            sectionNum = playlist.getPosition();

            // The request fails when the playlist is empty, shorter than the controller's start
            // index, or its position is out of range.
            if (playlist.getEpisodes().isEmpty() || playlist.getEpisodes().size() <= startIndex
                    || sectionNum < 0 || sectionNum >= playlist.getEpisodes().size()) {
                return Futures.immediateFailedFuture(
                        new IllegalArgumentException("No media items provided"));
            }

            // The bookmark of the chosen episode becomes the start position.
            currentEpisode = playlist.getEpisodes().get(sectionNum);
            time = UserDataManager.getInstance(URLPlayerService.this)
                    .getUserEpisodeDataTime(currentEpisode);

            // Artwork state is reset before the new cover is requested, so the previous episode's
            // cover is not reused.
            artworkLoader.reset();
            lastChapterName = null;
            artworkLoader.loadArtwork(currentEpisode);

            // Unlike onPlaybackResumption, nothing is loaded into the player here; the returned
            // list is what the session sets on it.
            List<MediaItem> items = new ArrayList<>();
            for (Episode episode : playlist.getEpisodes()) {
                MediaItem item = buildMediaItem(episode);
                if (item != null) {
                    items.add(item);
                }
            }

            if (items.isEmpty()) {
                return Futures.immediateFailedFuture(
                        new IllegalArgumentException("No valid media items"));
            }

            // Skipped episodes shift indices, so the start index is found by the current episode's
            // id.
            int effectiveStartIndex = findStartIndex(items, sectionNum);
            return Futures.immediateFuture(
                    new MediaSession.MediaItemsWithStartPosition(
                            items, effectiveStartIndex, time));
        }

        /**
         * The playlist a search query names (a voice search's "play ..."): new, downloaded, last
         * listened or my playlist episodes when the query names that list, else the episodes
         * searchEpisodes finds; new episodes when nothing matches.
         */
        private EpisodePlaylist playlistFromSearch(String query) {
            // Matching is case-insensitive: the query and each localized list name are lowercased
            // before comparison.
            KLog.d("voice command");
            if (query != null) {
                query = query.toLowerCase();
            }
            List<Episode> episodes = null;
            if (!query.isEmpty()) {
                 // List names are checked in a fixed order (new, downloaded, last listened, my
                 // playlist) and the first name contained in the query wins; any other non-empty
                 // query goes to searchEpisodes.
                 if (query.contains(URLPlayerService.this.getResources().getString(R.string.newSubTitle).toLowerCase())) {
                    episodes = episodesForMediaId(MEDIA_ID_NEW);
                } else if (query.contains(URLPlayerService.this.getResources().getString(R.string.autocompleteDownloadedTitle).toLowerCase())) { // pobrane
                    episodes = episodesForMediaId(MEDIA_ID_DOWNLOADED);
                } else if (query.contains(URLPlayerService.this.getResources().getString(R.string.lastListenedTitle).toLowerCase())) {  // kontynuuj ostatnie
                    episodes = episodesForMediaId(MEDIA_ID_CONTINUE);
                } else if (query.contains(URLPlayerService.this.getResources().getString(R.string.myPlaylist).toLowerCase())) {  // moja playlista
                    episodes = episodesForMediaId(MEDIA_ID_MY_PLAYLIST);
                } else {
                    episodes = searchEpisodes(query);
                }
            } else {
                episodes = episodesForMediaId(MEDIA_ID_NEW);
            }


            // When nothing matches, the new subscribed episodes are used, so a voice request
            // always gets something to play if that list is not empty.
            if (episodes == null || episodes.size() == 0) {
                episodes = episodesForMediaId(MEDIA_ID_NEW);
            }

            // The first episode found plays, in a playlist trimmed around it.
            PodcastDetails details = new PodcastDetails();
            details.setEpisodes(episodes);
            return new EpisodePlaylist(detachEpisodes(details.getTrimmedEpisodes(0)));
        }

        /**
         * Builds a ranked list from four sources (downloaded, new, unfinished and my playlist),
         * deduplicated in a set, in passes: exact podcast or artist name, exact title, name
         * containment either way, title containment either way, then per-word hit counts. Every
         * add is guarded by contains, so an episode keeps the rank of the earliest pass it
         * matched; within a pass, order follows the set's iteration order.
         */
        private List<Episode> searchEpisodes(String query) {
            List<Episode> searchResult = new ArrayList<>();
            Set<Episode> episodes = new HashSet<>();
            episodes.addAll(UserDataManager.getInstance(URLPlayerService.this).getDownloadedEpisodesData());
            episodes.addAll(UserDataManager.getInstance(URLPlayerService.this).getNewSubscribedEpisodes());
            episodes.addAll(UserDataManager.getInstance(URLPlayerService.this).getUnfinishedEpisodesData());
            episodes.addAll(UserDataManager.getInstance(URLPlayerService.this).getPlaylist(CommonConstants.MY_PLAYLIST).getEpisodes());

            // First pass: the whole query equals the podcast's collection name or artist name.
            for (Episode episode : episodes) {
                if (episode.getPodcast().getCollectionName().toLowerCase().equals(query) && !searchResult.contains(episode)) {
                    searchResult.add(episode);
                }
                if (episode.getPodcast().getArtistName().toLowerCase().equals(query)) {
                    if (!searchResult.contains(episode)) {
                        searchResult.add(episode);
                    }
                }
            }

            // Second pass: the whole query equals the episode title.
            for (Episode episode : episodes) {
                if (episode.getTitle().toLowerCase().equals(query) && !searchResult.contains(episode)) {
                    searchResult.add(episode);
                }
                if (episode.getTitle().toLowerCase().equals(query) && !searchResult.contains(episode)) {
                    searchResult.add(episode);
                }
            }

            // Third pass: the query appears inside a podcast or artist name, or such a name
            // appears inside the query.
            for (Episode episode : episodes) {
                if (episode.getPodcast().getCollectionName().toLowerCase().contains(query) && !searchResult.contains(episode)) {
                    searchResult.add(episode);
                }
                if (episode.getPodcast().getArtistName().toLowerCase().contains(query)) {
                    if (!searchResult.contains(episode)) {
                        searchResult.add(episode);
                    }
                }

                // Names equal to podcast would be contained in almost any spoken request, so the
                // reverse containment check is skipped for them.
                if(episode.getPodcast().getCollectionName().toLowerCase().equals("podcast") || episode.getPodcast().getArtistName().toLowerCase().equals("podcast")) {
                    KLog.w(episode);
                } else {
                    if (query.contains(episode.getPodcast().getCollectionName().toLowerCase()) && !searchResult.contains(episode)) {
                        searchResult.add(episode);
                    }
                    if (query.contains(episode.getPodcast().getArtistName().toLowerCase()) && !searchResult.contains(episode)) {
                        searchResult.add(episode);
                    }
                }
            }

            // Fourth pass: title contains the query, or the query contains the whole title.
            for (Episode episode : episodes) {
                if (episode.getTitle().toLowerCase().contains(query) && !searchResult.contains(episode)) {
                    searchResult.add(episode);
                }
                if (query.contains(episode.getTitle().toLowerCase()) && !searchResult.contains(episode)) {
                    searchResult.add(episode);
                }
            }


            Map<Episode, Integer> hits = new HashMap<>();

            // Per-word scoring: each whitespace-separated word counts one hit per episode if any
            // of collection name, title or artist contains it. For the query daily tech news, an
            // episode whose title has tech and whose collection has news scores 2.
            String[] queryWords = query.split("\\s+");
            for (String queryElement : queryWords) {
                // The word podcast is skipped for the same reason as in the reverse containment
                // check.
                if(queryElement.equals("podcast")) {
                    continue;
                }

                for (Episode episode : episodes) {
                    if (episode.getPodcast().getCollectionName().toLowerCase().contains(queryElement) ||
                            episode.getTitle().toLowerCase().contains(queryElement) ||
                            episode.getPodcast().getArtistName().toLowerCase().contains(queryElement)) {
                        KLog.w(queryElement + " - " + episode);
                        if (hits.containsKey(episode)) {
                            hits.put(episode, hits.get(episode) + 1);
                        } else {
                            hits.put(episode, 1);

                        }
                    }
                }
            }


            // episodes matching more query words come first
            for (int i = queryWords.length; i > 0; i--) {
                // Counts run from the number of query words down to 1, so episodes matching every
                // word come before those matching fewer; episodes with no hits never entered the
                // map and are not added.
                for (Episode episode : hits.keySet()) {
                    if (hits.get(episode) == i) {
                        KLog.d(i + "- " + episode.getTitle());
                        if(!searchResult.contains(episode)) {
                            searchResult.add(episode);
                        }
                    }
                }
            }


            return searchResult;
        }

        private List<Episode> episodesForMediaId(String mediaId) {

            // An unknown id gives an empty list rather than null.
            switch (mediaId) {
                case MEDIA_ID_DOWNLOADED:
                    return UserDataManager.getInstance(URLPlayerService.this).getDownloadedEpisodesData();
                case MEDIA_ID_CONTINUE:
                    return UserDataManager.getInstance(URLPlayerService.this).getUnfinishedEpisodesData();
                case MEDIA_ID_NEW:
                    return UserDataManager.getInstance(URLPlayerService.this).getNewSubscribedEpisodes();
                case MEDIA_ID_MY_PLAYLIST:
                    return UserDataManager.getInstance(URLPlayerService.this).getPlaylist(CommonConstants.MY_PLAYLIST).getEpisodes();
                default:
                    return new ArrayList<>();
            }
        }

        /**
         * Index of the current episode in the given items, else the fallback index if valid, else 0.
         */
        private int findStartIndex(List<MediaItem> items, int fallbackIndex) {
            // Items can be shorter than the playlist because buildMediaItem drops episodes it
            // cannot detach, so the id is matched first; e.g. if the second of five episodes
            // drops, the fourth episode sits at item index 2, not 3.
            String currentId = episodeId(currentEpisode);
            if (currentId != null) {
                for (int i = 0; i < items.size(); i++) {
                    if (currentId.equals(items.get(i).mediaId)) {
                        return i;
                    }
                }
            }
            if (fallbackIndex >= 0 && fallbackIndex < items.size()) {
                return fallbackIndex;
            }
            return 0;
        }
    }

    // ================================================
    // Lifecycle
    // ================================================

    @Override
    public void onCreate() {
        // Order matters here: the handler must exist before anything posts to it, and createPlayer
        // must run before initMediaSession, because the session is built around the forwarding
        // player and is skipped when no player exists.
        super.onCreate();
        CommonOperations.crashLog("URLPlayerService onCreate");
        Timber.d("URLPlayerService onCreate");

        handler = new Handler(Looper.getMainLooper());
        packageValidator = new PackageValidator(this);
        musicProvider = new MusicProvider();

        // The database is opened before the player so createPlayer finds an open Realm.
        initRealm();
        analytics = FirebaseAnalytics.getInstance(this);
        analytics.logEvent("service_created", null);
        analytics.logEvent("play_episode", null);

        // Register receivers
        registerReceivers();

        // Create player + media session
        createPlayer();
        // A failed creation leaves player null, and initMediaSession then returns without a
        // session.
        Timber.d("After createPlayer, player=%s", player);

        initMediaSession();
        Timber.d("After initMediaSession, session=%s", mediaSession);

        // Register Android 12+ foreground service error listener
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
            // From Android 12, Media3 reports through this listener when the system refuses to
            // start the foreground service; the refusal is only logged.
            setListener(new MediaSessionService.Listener() {
                @Override
                public void onForegroundServiceStartNotAllowedException() {
                    Timber.w("Foreground service start not allowed by system");
                    CommonOperations.crashLog("onForegroundServiceStartNotAllowedException");
                }
            });
        }

        // Created last; the session's bitmap loader checks artworkLoader for null, and
        // createPlayer in this method does not reach setSources because no playlist is loaded yet.
        // The loader reads the current episode and destroyed flag through suppliers at completion
        // time and hands finished artwork to updateArtwork.
        artworkLoader = new ArtworkLoader(this, executor, handler, () -> URLPlayerService.this.currentEpisode, () -> URLPlayerService.this.destroyed, artwork -> {
            URLPlayerService.this.updateArtwork(artwork);
            return Unit.INSTANCE;
        });
    }

    /**
     * Decides whether onStartCommand must promote the service to foreground
     * before handling the intent.
     */
    private boolean shouldStartForeground(@Nullable Intent intent) {
        // No intent, as on a sticky restart, never promotes.
        if (intent == null) return false;

        // Explicit opt-in from the caller
        if (intent.getBooleanExtra("EXTRA_STARTED_AS_FOREGROUND", false)) {
            // Set by startActionSetPlaylist, which uses startForegroundService.
            return true;
        }

        // Hardware media button
        if (Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction())) {
            return true;
        }

        String action = intent.getAction();
        // An intent with no action still promotes, because it cannot be shown to be one of the
        // plain service actions.
        if (action == null) return true;

        // Only actions listed in SERVICE_ACTIONS skip promotion; any other action, including the
        // playlist action, promotes first.
        return !SERVICE_ACTIONS.contains(action);
    }

    /**
     * Starts the service in foreground with a minimal media notification.
     * Stops the service if startForeground() fails.
     */
    private void promoteToForeground() {
        // Below Android 8 the service is not promoted here.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;

        // The channel must exist before a notification can be posted to it on Android 8 and later.
        ensureNotificationChannel();

        Notification.Builder builder =
                new Notification.Builder(this, MEDIA_PLAYBACK_CHANNEL)
                        .setSmallIcon(R.drawable.notification);

        // Before any episode or session exists, a bare loading notification is enough to satisfy
        // the foreground requirement; the full notification replaces it later under the same id.
        if (currentEpisode != null && mediaSession != null) {
            builder.setContentTitle(currentEpisode.getTitle())
                    .setContentText(currentEpisode.getPodcast() != null
                            ? currentEpisode.getPodcast().getArtistName() : "")
                    .setStyle(new Notification.MediaStyle()
                            .setMediaSession(mediaSession.getPlatformToken()));
            // The large icon is added only if a cover has already been loaded.
            if (artworkLoader != null && artworkLoader.getNotificationCover() != null) {
                builder.setLargeIcon(artworkLoader.getNotificationCover());
            }
        } else {
            builder.setContentTitle(getString(R.string.loading));
        }

        try {
            // From Android 14 the media playback foreground type must be passed explicitly.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                startForeground(NOTIFICATION_ID, builder.build(),
                        ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
            } else {
                startForeground(NOTIFICATION_ID, builder.build());
            }
            foregroundStarted = true;
        } catch (Exception e) {
            Timber.w(e, "promoteToForeground failed - stopping service to honor FGS contract");
            CommonOperations.crashLog(e);
            // If the promotion fails, the service stops itself instead of running unpromoted after
            // a foreground start.
            stopSelf();
        }
    }

    private void ensureNotificationChannel() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager nm = getSystemService(NotificationManager.class);
        // The channel is created only when it does not already exist.
        if (nm != null && nm.getNotificationChannel(MEDIA_PLAYBACK_CHANNEL) == null) {
            NotificationChannel ch = new NotificationChannel(
                    MEDIA_PLAYBACK_CHANNEL,
                    "Podcast Playback",
                    NotificationManager.IMPORTANCE_LOW);
            ch.setDescription("Playback controls");
            nm.createNotificationChannel(ch);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Promote to foreground first when the intent may come from startForegroundService()
        if (shouldStartForeground(intent)) {
            // Promotion comes before any other work, so a foreground start is honoured even when
            // handling later fails or stops the service.
            promoteToForeground();
        }

        // Media3's own start handling runs after promotion and before this service's dispatch.
        super.onStartCommand(intent, flags, startId);

        CommonOperations.crashLog("onStartCommand - " + intent);
        CommonOperations.crashLog("isForegroundService - " + foregroundStarted);
        KLog.d("onStartCommand - " + intent);

        // A null intent comes from a sticky restart; instead of restoring playback, the service
        // leaves the foreground and stops.
        if (intent == null) {
            stopForegroundService();
            stopSelf();
            return START_STICKY_COMPATIBILITY;
        }
        KLog.d("onStartCommand action - " + intent.getAction());
        CommonOperations.crashLog("onStartCommand action - " + intent.getAction());

        // Dispatch order: media buttons, then stop, then a new playlist, then the plain actions;
        // stop is checked before the playlist extra so it always wins.
        if (Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction())) {
            return handleMediaButton(intent);
        }

        if ("STOP_SERVICE_ACTION".equals(intent.getAction())) {
            return handleStopService();
        }

        if (intent.hasExtra("podcastgo.EPISODES_EXTRA")) {
            return handleSetPlaylist(intent);
        }

        UserDataManager.getInstance(this).getAllPodcasts();
        return handleServiceAction(intent);
    }

    @Override
    public void onTaskRemoved(@Nullable Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        Timber.e("onTaskRemoved");
        // While playing, the service keeps running after its task is swiped away; otherwise
        // progress is saved and everything is torn down.
        if (player != null && player.isPlaying()) {
            return;
        }
        // Progress must be saved before releasePlayer, since saving reads the player's position.
        saveEpisodeToHistory();
        releasePlayer();
        if (mediaSession != null) {
            mediaSession.release();
            mediaSession = null;
        }
        stopForegroundService();
        stopSelf();
    }

    private int handleStopService() {
        pause();
        stopForegroundService();
        KLog.d("stopForeground");
        stopSelf();
        return START_NOT_STICKY;
    }

    private void stopForegroundService() {
        // Without a prior promotion there is nothing to stop.
        if (!foregroundStarted) return;
        Timber.w("stopForeground");
        foregroundStarted = false;
        // STOP_FOREGROUND_DETACH removes foreground status but leaves the notification shown,
        // detached from the service.
        stopForeground(STOP_FOREGROUND_DETACH);
    }

    private int handleSetPlaylist(Intent intent) {
        KLog.d("intent.hasExtra(CommonConstants.EPISODES_EXTRA)");

        // Re-initialize Realm if it was closed
        if (realm != null && realm.isClosed()) {
            // The playlist refresh and database lookups below need an open Realm.
            initRealm();
        }

        BaseBundle extras = intent.getExtras();
        // Without extras there is no playlist to load, so the service leaves the foreground and
        // stops.
        if (extras == null) {
            Timber.w("handleSetPlaylist: intent has no extras");
            stopForegroundService();
            stopSelf();
            return START_NOT_STICKY;
        }

        // Re-sending the playlist that is already loaded, with the same episode selected, only
        // republishes state and saves progress, so tapping the playing episode again does not
        // restart it.
        if (isSamePlaylist(intent)) {
            postActualTime(time);
            updatePlaybackState(false);

            // currentEpisode can be null here while the playlist is loaded, so it is taken from
            // the playlist before refreshing from the database.
            if (currentEpisode == null) {
                currentEpisode = playlist.getEpisodes().get(sectionNum);
            }
            updateCurrentEpisodeFromDB();
            saveEpisodeToHistory();

            return START_NOT_STICKY;
        }

        // An empty or missing playlist stops the service rather than leaving it foreground with
        // nothing to play.
        EpisodePlaylist incoming = (EpisodePlaylist) extras.get("podcastgo.EPISODES_EXTRA");
        if (incoming == null || incoming.getEpisodes() == null || incoming.getEpisodes().isEmpty()) {
            Timber.w("handleSetPlaylist: empty or null playlist");
            stopForegroundService();
            stopSelf();
            return START_NOT_STICKY;
        }

        // Episodes are detached again, because the service keeps its own plain copies.
        playlist = incoming;
        playlist.setEpisodes(detachEpisodes(playlist.getEpisodes()));
        // An index outside the list falls back to the first episode, not the last: with 5
        // episodes, index 7 becomes 0.
        sectionNum = intent.getIntExtra("podcastgo.EPISODE_NUM_EXTRA", 0);
        if (sectionNum < 0) sectionNum = 0;
        if (sectionNum >= playlist.getEpisodes().size()) sectionNum = 0;
        playlist.setPosition(sectionNum);

        // Download states are copied from the database so resolveSourceUri picks a local file for
        // episodes downloaded since the intent was built.
        refreshDownloadStates();
        CommonOperations.crashLog("playlist.size - " + playlist.getEpisodes().size());

        episodeCompleted = false;

        // The outgoing episode's progress is saved only while it is playing, and before
        // currentEpisode is replaced, because saving reads the current player position.
        if (currentEpisode != null && player != null && player.isPlaying()) {
            saveEpisodeToHistory();
        }
        currentEpisode = playlist.getEpisodes().get(sectionNum);
        updateCurrentEpisodeFromDB();
        CommonOperations.crashLog("currentEpisode - " + currentEpisode);

        // The stored bookmark is the start position unless the intent carries an explicit time,
        // which wins.
        time = UserDataManager.getInstance(this).getUserEpisodeDataTime(currentEpisode);
        if (intent.hasExtra("podcastgo.TIME_NUM_EXTRA")) {
            time = intent.getIntExtra("podcastgo.TIME_NUM_EXTRA", time);
        }

        // State is posted before loading so observers show the new episode at once instead of
        // waiting for the player.
        actualTimeLive.postValue(time);
        if (currentEpisode.getDurationTime() > 0) {
            durationLive.postValue((int) currentEpisode.getDurationTime());
        }
        playbackInfoLive.postValue(new PlaybackInfo(
                currentEpisode.getTitle(),
                currentEpisode.getPodcast().getCollectionName(),
                currentEpisode.getImageUrl()));
        episodeNumLive.postValue(sectionNum);

        // Without the extra, the new playlist starts playing.
        shouldPlay = intent.getBooleanExtra("podcastgo.IS_PLAYING_EXTRA", true);

        // Artwork is reset before setSources and reloaded after it, so the items are built without
        // the previous cover and updateArtwork fills in the new one when it arrives.
        artworkLoader.reset();
        lastChapterName = null;
        setSources();
        artworkLoader.loadArtwork(currentEpisode);

        // The full notification is shown only if the service is not yet foreground; otherwise the
        // existing one stays.
        if (!foregroundStarted) {
            showNotification();
        }
        return START_STICKY_COMPATIBILITY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Set first, so delayed runnables and artwork callbacks that are already queued do
        // nothing.
        destroyed = true;
        CommonOperations.crashLog("service onDestroy");
        KLog.d("service onDestroy");

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
            clearListener();
        }

        // Pending ticker, loading checks and delayed session attachments are dropped.
        if (handler != null) handler.removeCallbacksAndMessages(null);
        if (artworkLoader != null) artworkLoader.destroy();
        Picasso.get().cancelTag(this);
        // Saving must precede releasePlayer, which clears the player that saveEpisodeToHistory
        // reads.
        saveEpisodeToHistory();
        releasePlayer();
        stopForegroundService();

        unregisterSafely(audioJackReceiver);
        unregisterSafely(screenStateReceiver);
        unregisterSafely(downloadedStateReceiver);

        if (mediaSession != null) {
            mediaSession.release();
            mediaSession = null;
        }

        // The session and player are released before the database is closed.
        if (realm != null) realm.close();
        UserDataManager.getInstance(this).finishInstance();

        if (loudnessEnhancer != null) {
            loudnessEnhancer.release();
            loudnessEnhancer = null;
        }

        if (executor != null) {
            executor.shutdown();
            try {
                // Workers get one second to finish building items before being interrupted.
                if (!executor.awaitTermination(1, TimeUnit.SECONDS)) {
                    executor.shutdownNow();
                }
            } catch (InterruptedException e) {
                executor.shutdownNow();
            }
        }
    }

    private void unregisterSafely(BroadcastReceiver receiver) {
        if (receiver != null) {
            try {
                // Unregistering a receiver that was never registered throws
                // IllegalArgumentException, which is logged and ignored.
                unregisterReceiver(receiver);
            } catch (IllegalArgumentException e) {
                KLog.w("Receiver not registered: " + receiver);
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Media3 returns its own binder for session and browser bind intents and null for others;
        // those other binds, such as the app's activities, get URLPlayerBinder.
        IBinder mediaBinder = super.onBind(intent);
        return mediaBinder != null ? mediaBinder : binder;
    }

    @Nullable
    @Override
    public MediaLibrarySession onGetSession(@NonNull MediaSession.ControllerInfo controllerInfo) {
        // Every controller receives the same session; null is returned once the session has been
        // released.
        Timber.d("onGetSession called from: %s, uid: %d",
                controllerInfo.getPackageName(), controllerInfo.getUid());
        Timber.d("mediaLibrarySession is: %s", mediaSession);
        return mediaSession;
    }

    /**
     * Main command dispatcher for service actions.
     *
     * @return START_NOT_STICKY
     */
    private int handleServiceAction(Intent intent) {
        if (intent.getAction() == null) return START_NOT_STICKY;

        // Restore the saved playlist if none is loaded
        if (playlist == null) {
            // A plain action arriving with nothing loaded restores the saved playlist first, which
            // also sets currentEpisode, sectionNum and time.
            playlist = restorePlaylist();
        }

        // No playlist — nothing to do
        if (playlist == null || playlist.getEpisodes().isEmpty()) {
            // With no playlist even after restoring, every action, including pause and speed
            // changes, is ignored.
            return START_NOT_STICKY;
        }

        String action = intent.getAction();
        switch (action) {
            // Delete: observers are told first, then playback pauses, progress is saved while the
            // player still exists, and the player is released before the service stops.
            case "podcastgo.DELETE_ACTION":
                postDeleteEvent();
                pause();
                saveEpisodeToHistory();
                releasePlayer();
                stopSelf();
                return START_NOT_STICKY;
            case "podcastgo.SET_TIME_ACTION":
                // The extra is already in milliseconds, as sent by startActionSetTime; a missing
                // extra seeks to 0.
                time = intent.getIntExtra("podcastgo.TIME_NUM_EXTRA", 0);
                seekTo(time);
                break;
            case "ACTION_SET_LOUDNESS":
                // A missing extra applies a 1 dB boost.
                int dB = intent.getIntExtra("EXTRA_PARAM1", 1);
                try {
                    setLoudness(dB);
                } catch (Exception | Error ignored) {
                }
                break;
            case "ACTION_SET_SKIP_SILENCE":
                skipSilence = intent.getBooleanExtra("EXTRA_PARAM1", false);
                setSkipSilence(skipSilence);
                break;
            case "SET_SPEED_ACTION":
                setPlaybackSpeed(intent.getFloatExtra("EXTRA_PARAM1", 1.0f));
                break;
            case "podcastgo.PAUSE_ACTION":
                pause();
                break;
            case "podcastgo.PLAY_ACTION":
                play();
                break;
            case "podcastgo.PREVIOUS_ACTION":
                skipToPreviousSection();
                break;
            case "podcastgo.NEXT_ACTION":
                skipToNextSection();
                break;
            case "podcastgo.PLUS_TIME_ACTION":
                fastForward();
                break;
            case "podcastgo.MINUS_TIME_ACTION":
                seekBack();
                break;
            case "podcastgo.PREVIOUS_CHAPTER_ACTION":
                seekToPreviousChapter();
                break;
            case "podcastgo.NEXT_CHAPTER_ACTION":
                seekToNextChapter();
                break;
            case "podcastgo.TIMER_ACTION":
                // A missing timer extra reads as -1, which only cancels the running timer.
                setTimer(intent.getIntExtra("podcastgo.TIMER_EXTRA", -1));
                break;
            case "podcastgo.GET_DATA_ACTION":
                // Republishes all state for a newly attached observer.
                updatePlaybackState(true);
                return START_NOT_STICKY;
        }

        return START_NOT_STICKY;
    }

    /**
     * Handles MEDIA_BUTTON intents (headphones, Bluetooth, lock screen).
     *
     * @return START_STICKY when a playlist is available, else START_NOT_STICKY
     */
    private int handleMediaButton(Intent intent) {
        KLog.d("ACTION_MEDIA_BUTTON received");

        // A media button can start the service from scratch, for example from a headset, so a
        // missing playlist is restored first.
        if (playlist == null || playlist.getEpisodes().isEmpty()) {
            playlist = restorePlaylist();
        }

        if (playlist == null || playlist.getEpisodes().isEmpty()) {
            KLog.w("No playlist for media button");
            stopSelf();
            return START_NOT_STICKY;
        }

        // An out-of-range saved index is reset to the first episode.
        if (currentEpisode == null) {
            if (sectionNum < 0 || sectionNum >= playlist.getEpisodes().size()) {
                sectionNum = 0;
            }
            currentEpisode = playlist.getEpisodes().get(sectionNum);
            time = UserDataManager.getInstance(this).getUserEpisodeDataTime(currentEpisode);
        }

        if (player == null) {
            createPlayer();
        }
        // A player with no windows has nothing loaded, so the current playlist is loaded before
        // the key is acted on.
        if (player != null && player.getWindowCount() == 0) {
            setSources();
        }
        // The notification is shown before the key is handled, so the service is foreground
        // whatever the key does.
        showNotification();

        KeyEvent keyEvent = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
        // Only key up is acted on, so one press, which delivers both down and up, triggers a
        // single action.
        if (keyEvent != null && keyEvent.getAction() == KeyEvent.ACTION_UP) {
            handleKeyCode(keyEvent.getKeyCode());
        }
        return START_STICKY;
    }

    /**
     * Handles KeyEvent from media button intents.
     */
    private void handleKeyCode(int keyCode) {
        KLog.d("KeyEvent: " + keyCode);

        // Play and play-pause set shouldPlay even while the player is still preparing;
        // updateLoadedEpisode starts playback once loading finishes.
        switch (keyCode) {
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
            case KeyEvent.KEYCODE_HEADSETHOOK:
                if (isPlaying()) {
                    pause();
                } else if (!isBootAutoPlaySuppressed()) {
                    shouldPlay = true;
                    if (playerPrepared) play();
                }
                break;
            case KeyEvent.KEYCODE_MEDIA_PLAY:
                if (!isBootAutoPlaySuppressed()) {
                    shouldPlay = true;
                    if (playerPrepared) play();
                }
                break;
            case KeyEvent.KEYCODE_MEDIA_PAUSE:
                pause();
                break;
            case KeyEvent.KEYCODE_MEDIA_NEXT:
                skipToNextSection();
                break;
            case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                skipToPreviousSection();
                break;
        }
    }

    /**
     * Prevents auto-play during the first 20 seconds after boot.
     */
    private boolean isBootAutoPlaySuppressed() {
        // elapsedRealtime counts milliseconds since boot, so play requests in the first 20 seconds
        // after boot are refused; pause and skips are not affected.
        boolean suppressed = SystemClock.elapsedRealtime() < 20_000;
        if (suppressed) {
            KLog.d("Suppressing auto-play right after boot (elapsedRealtime=" + SystemClock.elapsedRealtime() + "ms)");
            CommonOperations.crashLog("Boot auto-play suppressed");
        }
        return suppressed;
    }

    private void setLoudness(int dB) {
        // The enhancer needs the ExoPlayer audio session id, so nothing is done without a player.
        if (player == null || player.getCurrentPlayer() == null) return;

        // Created once per audio session; later calls only change its gain.
        if (loudnessEnhancer == null) {
            loudnessEnhancer = new LoudnessEnhancer(player.getExoPlayer().getAudioSessionId());
        }
        KLog.d("sessionid " + player.getExoPlayer().getAudioSessionId());
        // A gain of 0 removes the enhancer entirely: playback is paused while it is released and
        // resumed 200 ms later only if it was playing.
        if (dB == 0) {
            boolean isPlaying = player.isPlaying();
            player.pause();

            loudnessEnhancer.release();
            loudnessEnhancer = null;

            if (isPlaying) {
                handler.postDelayed(() -> {
                    if (player != null && !destroyed) {
                        player.play();
                    }
                }, 200);
            }

            volumeBoostDb = 0;
            return;
        }

        // The enhancer is enabled before the gain is set.
        loudnessEnhancer.setEnabled(true);
        try {
            // The gain is in millibels, so dB × 100 gives 6 dB → 600 mB. On failure the enhancer is
            // dropped and playback resumes after 200 ms.
            loudnessEnhancer.setTargetGain(dB * 100);
        } catch (Exception e) {
            CommonOperations.crashLog("dB = " + dB);
            player.pause();
            loudnessEnhancer.release();
            loudnessEnhancer = null;
            handler.postDelayed(() -> {
                if (player != null && !destroyed) {
                    player.play();
                }
            }, 200);
            volumeBoostDb = 0;
            return;
        }
        // Recorded only after the gain was applied, so a failed attempt leaves the boost at 0.
        volumeBoostDb = dB;
    }

    private void setSkipSilence(boolean enabled) {
        if (player != null && player.getExoPlayer() != null) {
            player.getExoPlayer().setSkipSilenceEnabled(enabled);
        }
    }

    public boolean getSkipSilence() {
        return skipSilence;
    }

    public float getVolumeBoostDb() {
        return volumeBoostDb;
    }

    private void setPlaybackSpeed(float playbackSpeed) {
        if (player == null) return;

        // Speed changes while pitch stays at 1.0; it is applied to whichever player is current,
        // local or cast.
        PlaybackParameters newPlaybackParameters = new PlaybackParameters(playbackSpeed, 1.0f);
        player.getCurrentPlayer().setPlaybackParameters(newPlaybackParameters);
        // Saved as speedRate so onPrepared applies it again to every newly loaded episode.
        getSharedPreferences("prefs", MODE_PRIVATE)
                .edit()
                .putFloat("speedRate", playbackSpeed)
                .apply();
    }

    private void setupPlayerListeners() {
        // The cast context arrives asynchronously and is attached only if a player still exists
        // then.
        CommonOperations.getCastContextAsync(this, context -> {
            if (player != null) {
                this.castContext = context;
                player.setCastContext(context);
            }
            return null;
        });

        // With no player, creation is retried once for the service's lifetime; after that the
        // listeners are simply not set up.
        if (player == null) {
            if (retryCreate) {
                retryCreate = false;
                CommonOperations.crashLog("tryToCreatePlayerSync");
                createPlayer();
            } else {
                Timber.e("setupPlayerListeners: player is null even after retry, giving up");
            }
            return;
        }
        // Speech content with media usage; the second argument to setAudioAttributes lets
        // ExoPlayer manage audio focus.
        AudioAttributes audioAttributes = new AudioAttributes.Builder()
                .setContentType(C.AUDIO_CONTENT_TYPE_SPEECH)
                .setUsage(C.USAGE_MEDIA)
                .build();

        player.getExoPlayer().setAudioAttributes(audioAttributes, true);
        player.setSupportingSystemEqualizer(true);

        // Any player error goes to handleCriticalError, which tears the service down.
        player.setOnErrorListener((e, p) -> handleCriticalError(e));

        // Completion is handled as in the ENDED state: mark complete when a threshold is known,
        // then pause and rewind.
        player.setOnCompletionListener(p -> {
            if (completeThresholdMs > 0) {
                markEpisodeComplete();
            }
            pause();
            seekTo(0);
        });

        player.setOnTrackChangedListener(this::onTrackChanged);

        player.setOnPreparedListener(this::onPrepared);

        // A new audio session invalidates the enhancer bound to the old id, so it is released and
        // rebuilt with the stored gain.
        player.setOnAudioSessionIdSetListener(p -> {
            if (volumeBoostDb != 0) {
                if (loudnessEnhancer != null) {
                    loudnessEnhancer.release();
                    loudnessEnhancer = null;
                }
                setLoudness((int) volumeBoostDb);
            }
        });
        player.setOnCastAvailabilityChangeListener(this::onCastAvailabilityChanged);

        // A fresh listener is attached to the ExoPlayer each time setup runs for a new player.
        player.getExoPlayer().addListener(new PlayerEventListener());
    }

    private void onCastAvailabilityChanged(boolean isAvailable) {
        CommonOperations.crashLog("setOnCastAvailabilityChangeListener " + isAvailable);
        KLog.d("setOnCastAvailabilityChangeListener " + isAvailable);

        // The forwarding player is rebuilt so it wraps the player that is now current, cast or
        // local.
        createForwardingPlayer();
        castingLive.postValue(isAvailable);

        // Progress is saved before the switch, while the position still belongs to the outgoing
        // player.
        saveEpisodeToHistory();
        // Losing the cast connection pauses playback instead of resuming locally.
        if (!isAvailable) {
            // Cast disconnected — pause
            pause();
        } else {
            // The service follows the Cast player's state as it follows the ExoPlayer's.
            if (castPlayerListener == null) castPlayerListener = new PlayerEventListener();
            // Removing before adding keeps exactly one registration when the cast player becomes
            // available more than once.
            player.getCurrentPlayer().removeListener(castPlayerListener);
            player.getCurrentPlayer().addListener(castPlayerListener);
            // Cast available → update session player to forwarding
            if (mediaSession != null) {
                mediaSession.setPlayer(forwardingPlayer);
            }
        }

        // A package-restricted broadcast tells the app's screens that the player changed.
        Intent intent = new Intent();
        intent.setAction("podcastgo.LOADED_ACTION");
        intent.setPackage(getPackageName());
        sendBroadcast(intent);

        // Route session commands through the new player
        if (mediaSession != null) {
            mediaSession.setPlayer(forwardingPlayer);
        }

        // State is republished for the new player.
        updatePlaybackState(true);
    }

    private void onPrepared(ZenveRa zenveRa) {
        try {
            KLog.d("onPrepared " + zenveRa.getCurrentPosition());
            // Marks the player prepared so updatePlaybackState reports the real position from now
            // on.
            playerPrepared = true;

            if (currentEpisode.isManaged()) {
                currentEpisode = UserDataManager.getInstance(this).copyFromRealm(currentEpisode);
            }

            if (currentEpisode != null) {
                // The player's measured duration replaces the stored one.
                currentEpisode.setDurationTime(player.getDuration());
                updateLoadedEpisode();
                updatePlaybackState(true);

                // A saved speed other than 1.0 is reapplied to each freshly prepared episode.
                float speed = getSharedPreferences("prefs", Context.MODE_PRIVATE)
                        .getFloat("speedRate", 1.0f);
                if (speed != 1.0f) {
                    setPlaybackSpeed(speed);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            CommonOperations.crashLog(e);
        }
    }

    private void onTrackChanged(boolean isFinished) {
        // Nothing happens without loaded windows or a non-empty playlist.
        if (player == null || player.getWindowCount() == 0) return;
        if (playlist == null || playlist.getEpisodes() == null || playlist.getEpisodes().isEmpty()) return;

        KLog.i("isFinished = " + isFinished);
        // The previous episode's artwork state is cleared for the new track.
        artworkLoader.reset();

        // isFinished marks the previous episode complete before moving on.
        if (isFinished) {
            markEpisodeComplete();
        }

        // A window index beyond the playlist is clamped to the last episode: with 3 episodes and
        // window 5, sectionNum becomes 2.
        if (player.getCurrentWindow() >= playlist.getEpisodes().size()) {
            sectionNum = Math.max(playlist.getEpisodes().size() - 1, 0);
        } else {
            sectionNum = player.getCurrentWindow();
        }

        if (sectionNum < playlist.getEpisodes().size() && !playlist.getEpisodes().isEmpty()) {
            updateLoadedEpisode();
            updatePlaybackState(true);
            episodeCompleted = false;

            if (currentEpisode != null) {
                // The newly started episode is reported to the server.
                new RetrofitHandler(this).voteEpisodeDetailed(currentEpisode);
            }

            if (getPlaylist() != null) {
                // The playlist is saved with its new position, so restorePlaylist resumes here
                // after a restart.
                EpisodePlaylist updatedPlaylist = new EpisodePlaylist(
                        getPlaylist().getEpisodes(), CommonConstants.SELECTED_PLAYLIST, sectionNum);
                UserDataManager.getInstance(this).savePlaylist(updatedPlaylist);

                time = UserDataManager.getInstance(this).getUserEpisodeDataTime(currentEpisode);
                // If the new episode has a bookmark, the player jumps straight to it.
                if (time > 0) {
                    player.seekTo(sectionNum, time);
                }
            }
        }
    }

    private void registerReceivers() {
        audioJackReceiver = new AudioJackReceiver();
        // From API 33 the overload with an export flag is used, and all three receivers are
        // registered as exported.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(audioJackReceiver, noisyFilter, RECEIVER_EXPORTED);
        } else {
            registerReceiver(audioJackReceiver, noisyFilter);
        }

        IntentFilter screenFilter = new IntentFilter();
        screenFilter.addAction(Intent.ACTION_SCREEN_ON);
        screenFilter.addAction(Intent.ACTION_SCREEN_OFF);
        screenStateReceiver = new ScreenStateReceiver();
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(screenStateReceiver, screenFilter, RECEIVER_EXPORTED);
        } else {
            registerReceiver(screenStateReceiver, screenFilter);
        }

        IntentFilter dlFilter = new IntentFilter();
        // Download state changes arrive on this action, with the episode id and state as extras.
        dlFilter.addAction("sanoty.podcastgo.STATE_CHANGED_ACTION");
        downloadedStateReceiver = new DownloadedStateChangedReceiver();
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(downloadedStateReceiver, dlFilter, RECEIVER_EXPORTED);
        } else {
            registerReceiver(downloadedStateReceiver, dlFilter);
        }
    }

    private void fastForward() {
        if (player == null) return;
        // Moves forward by PLUS_TIME; a target at or past the end is pulled back to 200 ms before
        // it, e.g. duration 600 000 ms and target 605 000 ms give 599 800 ms, so the episode does
        // not end from a skip.
        int timeMs = (int) player.getCurrentPosition() + CommonConstants.PLUS_TIME;
        if (player.getDuration() > 0 && timeMs >= player.getDuration()) {
            timeMs = (int) player.getDuration() - 200;
        }
        seekTo(timeMs);
    }

    private void seekBack() {
        if (player == null) return;
        // A target before the start is clamped to 0 by seekTo.
        int timeMs = (int) player.getCurrentPosition() - CommonConstants.MINUS_TIME;
        seekTo(timeMs);
    }

    private void seekToNextChapter() {
        if (currentEpisode == null) return;
        // Chapter keys are start times in seconds; without chapters, next moves to the following
        // episode.
        TreeMap<Integer, String> chapters = currentEpisode.extractChapters();
        if (chapters == null || chapters.isEmpty()) {
            skipToNextSection();
            return;
        }
        if (player == null) return;
        // The search starts 5 s ahead of the position, so a chapter just seeked into is not picked
        // again. Example: position 125.4 s gives 125 + 5 = 130; with chapters at 0, 120 and 300
        // the next is 300.
        Integer next = chapters.ceilingKey((int) (player.getCurrentPosition() / 1000) + 5);
        if (next == null) {
            skipToNextSection();
        } else {
            // One millisecond past the chapter start lands inside that chapter, so
            // getCurrentChapterName's floor lookup returns it; 300 becomes 300 001 ms.
            seekTo((next * 1000) + 1);
        }
    }

    private void seekToPreviousChapter() {
        if (currentEpisode == null) return;
        TreeMap<Integer, String> chapters = currentEpisode.extractChapters();
        if (chapters == null || chapters.isEmpty()) {
            skipToPreviousSection();
            return;
        }
        // Looks for a chapter starting at least 10 s before the position, so pressing previous
        // within 10 s of a chapter start goes to the chapter before it. Example: position 305.4 s
        // gives 295, and with chapters at 0, 120 and 300 the floor is 120, so the seek goes to 120
        // 001 ms.
        Integer prev = chapters.floorKey((int) ((player.getCurrentPosition() / 1000) - 10));
        if (prev == null) {
            skipToPreviousSection();
        } else {
            seekTo((prev * 1000) + 1);
        }
    }

    public void saveEpisodeToHistory() {
        // Nothing is saved without an episode and player, while the duration is negative, or once
        // the episode object is invalid.
        if (currentEpisode == null || player == null || player.getDuration() < 0
                || !currentEpisode.isValid()) {
            return;
        }

        // A managed episode is replaced by a detached copy before fields are changed on it.
        if (currentEpisode.isManaged()) {
            currentEpisode = UserDataManager.getInstance(this).copyFromRealm(currentEpisode);
        }
        if (currentEpisode == null) return;

        // On API 33 only, the title is trimmed before it is stored.
        if (Build.VERSION.SDK_INT == 33 && currentEpisode.getTitle() != null) {
            currentEpisode.setTitle(currentEpisode.getTitle().trim());
        }

        int timeMs = (int) player.getCurrentPosition();
        // A position of 0 is never saved, so an untouched episode gets no bookmark.
        if (timeMs <= 0) return;

        // After completion no position is written, so the bookmark removed by markEpisodeComplete
        // stays gone.
        if (!episodeCompleted) {
            KLog.d("saving " + timeMs + "ms");
            UserEpisodeData data = new UserEpisodeData();

            // The stored podcast replaces the episode's copy when found, so its last-used date is
            // set on the saved podcast data.
            Podcast podcast = UserDataManager.getInstance(this).getPodcast(currentEpisode.getPodcast());
            if (podcast != null) {
                currentEpisode.setPodcast(podcast);
            }
            currentEpisode.getPodcast().setLastUsedDate(new Date());
            data.setEpisode(currentEpisode);
            data.setTime(timeMs);

            UserDataManager.getInstance(this).setUserEpisodeData(data);
        }

        // A save past the threshold also marks completion. Example: a 2 400 000 ms episode has
        // threshold 2 340 000 ms, so saving at 2 350 000 ms completes it.
        if (timeMs > completeThresholdMs && !episodeCompleted && completeThresholdMs > 0) {
            markEpisodeComplete();
        }
    }

    public void setTimer(int ms) {
        KLog.i("setTimer - " + ms);
        // Any earlier timer is cancelled before the new delay is checked.
        if (sleepTimer != null) sleepTimer.cancel();
        // A negative delay only cancels.
        if (ms < 0) return;

        // A new java.util.Timer is needed because a cancelled Timer cannot schedule again; the
        // task runs on the timer's own thread.
        sleepTimer = new Timer();
        sleepTimer.schedule(new SleepTimerTask(this), ms);
    }

    public void pause() {
        KLog.d("pause() called");
        CommonOperations.crashLog("pause()");
        // Observers are told about the pause even when no player exists.
        isPlayingLive.postValue(false);
        playerActionLive.postValue(PlayerAction.PAUSE);

        if (player == null) return;
        // While casting the ticker is left running; it stops itself once playback stops.
        if (!player.isCasting()) stopProgressUpdates();
        player.pause();

        // With auto-rewind on and not casting, playback backs up 2 s so resuming repeats the last
        // moment.
        if (PreferenceDataManager.isAutoRewind(this) && !player.isCasting()) {
            seekTo((int) (player.getCurrentPosition() - 2_000));
        }
        shouldPlay = false;
    }

    public void play() {
        CommonOperations.crashLog("play()");
        // The button layout is refreshed before playback starts.
        updateCustomLayout();
        isPlayingLive.postValue(true);
        playerActionLive.postValue(PlayerAction.PLAY);

        KLog.d("playPlayer " + player);
        // A closed database is reopened before the player or sources need it.
        if (realm != null && realm.isClosed()) initRealm();

        if (player == null) {
            CommonOperations.crashLog("play() !isPrepared");
            createPlayer();
        }
        // createPlayer() may have failed
        if (player == null) {
            Timber.e("play(): player still null after createPlayer, aborting");
            return;
        }
        // An empty player is loaded from the current playlist before play is issued.
        if (player.getWindowCount() == 0 && playlist != null && !playlist.getEpisodes().isEmpty()) {
            setSources();
            artworkLoader.loadArtwork(currentEpisode);
        }
        // Within 5 ms of the end, play restarts from the beginning instead of ending at once.
        if (player.getCurrentPosition() >= player.getDuration() - 5 && player.getDuration() > 0) {
            seekTo(0);
        }
        // Playing again lifts the completed flag, so progress is saved again.
        episodeCompleted = false;
        player.play();

        // The session is pointed at the current forwarding player in case it was rebuilt.
        if (mediaSession != null) {
            mediaSession.setPlayer(forwardingPlayer);
            Timber.d("play() mediaLibrarySession = " + mediaSession);
        }

        startProgressUpdates();
        shouldPlay = true;
    }

    private void seekTo(int time) {
        if (player == null) {
            createPlayer();
            return;
        }
        // With no player, this only starts creation and the requested seek is dropped. Negative
        // targets are clamped to 0.
        player.seekTo(time < 0 ? 0 : time);
        // The position after the seek is published at once.
        actualTimeLive.postValue((int) player.getCurrentPosition());
        scheduleLoadingCheck();
    }

    private void scheduleLoadingCheck() {
        // Only the latest request survives: rescheduling cancels the pending check, so a burst of
        // seeks produces one check 300 ms after the last.
        if (progressRunnable != null) handler.removeCallbacks(progressRunnable);
        // A single runnable is created once and reused, which is what lets removeCallbacks cancel
        // it.
        if (progressRunnable == null) {
            progressRunnable = () -> {
                if (player != null && player.getCurrentPlayer().getPlaybackState() == Player.STATE_BUFFERING && shouldPlay) {
                    postLoading(true);
                } else {
                    postLoading(false);
                }
            };
        }
        handler.postDelayed(progressRunnable, 300);
    }

    private void updateCompleteThreshold() {
        if (player == null) {
            KLog.w("setCompleteTreshold called with null player");
            return;
        }
        KLog.d(player.getDuration());

        // Without a positive duration the threshold stays as it was.
        if (player.getDuration() <= 0) return;

        // Over one hour (3 600 000 ms) the last five minutes count as complete, e.g. 5 400 000 ms
        // gives 5 100 000 ms; over 61 s the last minute counts, e.g. 1 800 000 ms gives 1 740 000
        // ms.
        if (player.getDuration() > 3_600_000) {
            completeThresholdMs = (int) player.getDuration() - 300_000;
        } else if (player.getDuration() > 61_000) {
            completeThresholdMs = (int) player.getDuration() - 60_000;
        } else {
            // Episodes of 61 s or less get a threshold of 1 ms, so any positive position counts as
            // complete.
            completeThresholdMs = 1;
        }
    }

    private void markEpisodeComplete() {
        KLog.trace();
        if (currentEpisode != null) {
            KLog.i("episode complete: " + currentEpisode.getTitle() + " " +
                    player.getCurrentPosition() + " / " + completeThresholdMs);
        }
        // Completion needs an episode, a positive position and a known threshold.
        if (currentEpisode == null || player.getCurrentPosition() <= 0 || completeThresholdMs <= 0) {
            return;
        }
        episodeCompleted = true;

        // The episode is added to the completed playlist and its bookmark removed, so it restarts
        // from the beginning next time.
        UserDataManager.getInstance(this).addEpisodeToPlaylist(currentEpisode,
                CommonConstants.COMPLETE_PLAYLIST);
        UserDataManager.getInstance(this).removeUserEpisodeData(currentEpisode);

        // With auto-delete on, only downloaded episodes get a deferred deletion scheduled.
        if (PreferenceDataManager.isAutoDeleteCompletedEpisodes(this)) {
            if (currentEpisode.getDownloadState() == Episode.DOWNLOAD_STATE_DOWNLOADED) {
                DeleteAfterTimeWorker.scheduleWork(this, currentEpisode);
            }
        }
    }

    private void skipToNextSection() {
        if (playlist == null || playlist.getEpisodes() == null || playlist.getEpisodes().isEmpty()) {
            Timber.w("nextSection: empty playlist");
            return;
        }
        // At the last episode the index is restored and nothing else happens; playback is not
        // stopped or wrapped.
        sectionNum++;
        if (sectionNum >= playlist.getEpisodes().size()) {
            sectionNum = playlist.getEpisodes().size() - 1;
            return;
        }
        playerActionLive.postValue(PlayerAction.NEXT);
        skipToSection(sectionNum);
    }

    private void skipToPreviousSection() {
        if (player == null) return;
        if (playlist == null || playlist.getEpisodes() == null || playlist.getEpisodes().isEmpty()) {
            Timber.w("previousSection: empty playlist");
            return;
        }
        // More than 5 s into an episode, previous restarts the current one instead of going back.
        if (player.getCurrentPosition() > 5_000) {
            player.seekTo(0);
            return;
        }
        // At the first episode the index stays at 0 and nothing else happens.
        sectionNum--;
        if (sectionNum < 0) {
            sectionNum = 0;
            return;
        }
        playerActionLive.postValue(PlayerAction.PREVIOUS);
        skipToSection(sectionNum);
    }

    private void skipToSection(int num) {
        if (player == null) {
            createPlayer();
            return;
        }
        if (playlist == null || playlist.getEpisodes() == null || num < 0 || num >= playlist.getEpisodes().size()) {
            Timber.w("skipToSection: invalid playlist or sectionNum=%d", num);
            return;
        }
        // The outgoing episode's progress is saved before currentEpisode changes.
        saveEpisodeToHistory();

        // An entry whose Realm object became invalid has no id; its episode is then reloaded from
        // the database using the player's media item at the same index.
        Episode resolved = playlist.getEpisodes().get(num);
        String id = episodeId(resolved);
        if (id == null) {
            // Episode invalid — recover from player's MediaItem
            resolved = recoverEpisode(num);
            if (resolved == null) {
                Timber.e("Cannot recover episode, aborting skip");
                return;
            }
            playlist.getEpisodes().set(num, resolved);
            id = resolved.realmGet$id();
        }
        // Managed entries are detached; if that fails, the database copy for the id is used, and
        // the skip is abandoned when none exists.
        if (resolved.isManaged()) {
            resolved = detachEpisode(resolved);
            // Fall back to the database copy if detaching failed
            if (resolved == null) {
                resolved = UserDataManager.getInstance(this).getEpisodeDataByID(id);
                if (resolved == null) return;
            }
        }
        currentEpisode = resolved;

        updateCurrentEpisodeFromDB();
        // Artwork and chapter state are cleared so the new episode's cover and first title are
        // pushed.
        artworkLoader.reset();
        lastChapterName = null;
        artworkLoader.loadArtwork(currentEpisode);

        scheduleLoadingCheck();

        // Until the new window prepares, updatePlaybackState shows the bookmark time instead of
        // the player's reported 0.
        playerPrepared = false;
        time = UserDataManager.getInstance(this).getUserEpisodeDataTime(currentEpisode);
        // The player jumps to the episode's window at its bookmark; the window must already be
        // loaded, since no sources are rebuilt here.
        player.seekTo(num, time);

        updatePlaybackState(false);
    }

    private void updateCustomLayout() {
        KLog.w("updateCustomLayout");
        if (mediaSession == null) return;

        List<CommandButton> customLayout = new ArrayList<>();
        // Buttons are rebuilt on every call; only the next button depends on state.
        boolean hasNext = hasNextChapterOrSection();

        CommandButton rewind = new CommandButton.Builder(57376)
                .setDisplayName("Rewind")
                .setSessionCommand(new SessionCommand("REWIND", new Bundle()))
                .setSlots(CommandButton.SLOT_BACK_SECONDARY)
                .build();

        CommandButton forward = new CommandButton.Builder(57375)
                .setDisplayName("Fast Forward")
                .setSessionCommand(new SessionCommand("FAST_FORWARD", new Bundle()))
                .setSlots(CommandButton.SLOT_FORWARD_SECONDARY)
                .build();

        CommandButton prev = new CommandButton.Builder(57413)
                .setDisplayName("Previous")
                .setSessionCommand(new SessionCommand("PREVIOUS", new Bundle()))
                .setSlots(CommandButton.SLOT_BACK)
                .build();

        // Next is shown only if there is a next chapter or episode
        CommandButton next = null;
        // The next button is left out when neither a later episode nor a later chapter exists.
        if (hasNext) {
            next = new CommandButton.Builder(57412)
                    .setDisplayName("Next")
                    .setSessionCommand(new SessionCommand("NEXT", new Bundle()))
                    .setSlots(CommandButton.SLOT_FORWARD)
                    .build();
        }

        customLayout.add(rewind);
        customLayout.add(forward);
        customLayout.add(prev);
        if (next != null) customLayout.add(next);

        // A failure to set the layout is logged and playback continues.
        try {
            mediaSession.setCustomLayout(customLayout);
        } catch (Exception e) {
            Timber.e(e, "Failed to set custom layout");
        }
    }

    private boolean hasNextChapterOrSection() {
        // Without an episode or player, no next button is shown.
        if (currentEpisode == null || player == null) return false;

        // A later window is enough; otherwise the check uses the same 5 s look-ahead as
        // seekToNextChapter, so the button appears exactly when next has a chapter to go to.
        TreeMap<Integer, String> chapters = currentEpisode.extractChapters();
        int currentWindow = player.getCurrentWindow();
        int windowCount = player.getWindowCount();
        // Check if there's another episode in the playlist
        if (currentWindow + 1 < windowCount) return true;

        // Check if there's a next chapter within current episode
        return chapters != null && chapters.ceilingKey(
                (int) (player.getCurrentPosition() / 1000) + 5) != null;
    }

    private void initMediaSession() {
        Timber.d("initMediaSession()");
        // Without a player there is no forwarding player to build the session on.
        if (player == null) return;

        // Release existing MediaLibrarySession before creating a new one
        if (mediaSession != null) {
            Timber.w("Releasing existing MediaLibrarySession before creating new one");
            mediaSession.release();
            mediaSession = null;
        }

        // The session activity opens the player screen over the main menu in a back stack; the
        // duration extra is fixed at the moment the session is built.
        Intent notificationIntent = new Intent(this, PlayerActivity.class);
        notificationIntent.setAction("podcastgo.NOTIFICATION_ACTION");
        notificationIntent.putExtra("podcastgo.TOTAL_TIME_VALUE_EXTRA", (int) player.getDuration());
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // FLAG_IMMUTABLE is required for PendingIntents on recent Android versions, and
        // FLAG_UPDATE_CURRENT refreshes the extras of an existing one.
        PendingIntent activityIntent = TaskStackBuilder.create(this)
                .addNextIntentWithParentStack(new Intent(this, MenuActivity.class))
                .addNextIntent(notificationIntent)
                .getPendingIntent(0, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        // The bitmap loader reads artwork bytes from the loader's cache by key, and yields null
        // before the loader exists.
        mediaSession = new MediaLibrarySession.Builder(this, forwardingPlayer, new MediaSessionCallback())
                .setSessionActivity(activityIntent)
                .setBitmapLoader(new SafeBitmapLoader(key ->
                        artworkLoader != null ? artworkLoader.getArtworkDataCache(key) : null))
                .build();

        Timber.d("MediaLibrarySession created: %s, token: %s",
                mediaSession, mediaSession.getToken());

        // Create notification channel for Android 8+
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    MEDIA_PLAYBACK_CHANNEL,
                    "Podcast Playback",
                    NotificationManager.IMPORTANCE_LOW);
            channel.setDescription("Playback controls");
            getSystemService(NotificationManager.class).createNotificationChannel(channel);
        }

        // Register custom notification provider.
        DefaultMediaNotificationProvider builder = new PodcastNotificationProvider(this);
        // The provider posts the session notification with the app's small icon.
        builder.setSmallIcon(R.drawable.notification);
        setMediaNotificationProvider(builder);

    }

    public void broadcastCurrentState() {
        // Republishes everything a newly attached screen needs, and restarts the ticker when
        // playing.
        if (player != null) {
            isPlayingLive.postValue(player.isPlaying());
            actualTimeLive.postValue((int) player.getCurrentPosition());
            if (player.getDuration() > 0) {
                durationLive.postValue((int) player.getDuration());
            }
            if (player.isPlaying()) {
                startProgressUpdates();
            }
        }
        // Episode details are posted only when an episode is set.
        if (currentEpisode != null) {
            episodeNumLive.postValue(sectionNum);
            playbackInfoLive.postValue(new PlaybackInfo(
                    currentEpisode.getTitle(),
                    currentEpisode.getPodcast().getCollectionName(),
                    currentEpisode.getImageUrl()));
        }
    }

    public LiveData<Integer> getActualTime() {
        return actualTimeLive;
    }

    public LiveData<Boolean> getComplete() {
        return completeLive;
    }

    public LiveData<Integer> getEpisodeNum() {
        return episodeNumLive;
    }

    public LiveData<Boolean> getError() {
        return errorLive;
    }

    public LiveData<Boolean> getIsPlaying() {
        return isPlayingLive;
    }

    public LiveData<Boolean> getLoading() {
        return loadingLive;
    }

    public LiveData<PlayerAction> getPlayerAction() {
        return playerActionLive;
    }

    public LiveData<Boolean> getHasVideo() {
        return hasVideoLive;
    }

    // ================================================
    // Progress updates
    // ================================================

    public String getCurrentChapterName() {
        // Returns the title of the chapter whose start is at or before the position in whole
        // seconds; before the first chapter start, or without chapters, it gives null. Example:
        // chapters at 0, 120 and 300 and position 125.9 s give the chapter at 120.
        if (currentEpisode == null || player == null) return null;
        TreeMap<Integer, String> chapters = currentEpisode.extractChapters();
        if (chapters == null || chapters.isEmpty()) return null;
        Integer key = chapters.floorKey((int) (player.getCurrentPosition() / 1000));
        return key != null ? chapters.get(key) : null;
    }

    private void updateChapterMetadata() {
        if (currentEpisode == null) return;

        // Without a chapter the episode title is shown instead.
        String chapterName = getCurrentChapterName();
        if (chapterName == null) chapterName = currentEpisode.getTitle();
        // An unchanged title returns before the player is touched, which keeps the frequent ticker
        // calls cheap.
        if (chapterName.equals(lastChapterName)) return;

        lastChapterName = chapterName;

        // The title is recorded before this check, so the same title is not retried when no items
        // are loaded.
        if (player == null || player.getExoPlayer() == null || player.getExoPlayer().getMediaItemCount() == 0) return;

        int index = player.getExoPlayer().getCurrentMediaItemIndex();
        MediaItem current = player.getExoPlayer().getMediaItemAt(index);

        // Reuse artwork from ArtworkLoader
        byte[] artworkData = artworkLoader.getCurrentArtworkData();
        // Artwork bytes come from the current cover, else from the cache for the episode's image
        // URL.
        if (artworkData == null) {
            String url = currentEpisode.getImageUrl();
            artworkData = artworkLoader.getArtworkDataCache(url);
        }

        MediaMetadata.Builder metadata = new MediaMetadata.Builder()
                .setTitle(chapterName)
                .setArtist(currentEpisode.getPodcast().getArtistName())
                .setAlbumTitle(currentEpisode.getPodcast().getCollectionName());

        // Without bytes, the item's existing artwork URI or the episode image URL is used instead.
        if (artworkData == null) {
            // Artwork not ready — try URI fallback
            Uri currentUri = current.mediaMetadata.artworkUri;
            if (currentUri != null) {
                metadata.setArtworkUri(currentUri);
            } else if (currentEpisode.getImageUrl() != null &&
                    !currentEpisode.getImageUrl().isEmpty()) {
                metadata.setArtworkUri(Uri.parse(currentEpisode.getImageUrl()));
            }
        } else {
            // Skip the update if neither artwork nor title changed
            MediaMetadata existing = current.mediaMetadata;

            // Arrays are compared by reference: only a different array instance counts as changed
            // artwork.
            boolean artworkChanged = artworkData != existing.artworkData;
            boolean titleChanged = !chapterName.equals(existing.title != null ? existing.title.toString() : null);

            if (artworkChanged || titleChanged) {
                metadata.setArtworkData(artworkData, MediaMetadata.PICTURE_TYPE_FRONT_COVER);
            } else {
                return;
            }
        }

        // The rebuilt item keeps the id and URI of the current one; only its metadata changes.
        MediaItem updated = new MediaItem.Builder()
                .setMediaId(current.mediaId)
                .setUri(current.localConfiguration.uri)
                .setMediaMetadata(metadata.build())
                .build();
        player.getExoPlayer().replaceMediaItem(index, updated);
    }

    private void startProgressUpdates() {
        // Removing first guarantees a single ticker chain, however often this is called.
        handler.removeCallbacks(progressTicker);
        handler.postDelayed(progressTicker, 250);
    }

    private void stopProgressUpdates() {
        handler.removeCallbacks(progressTicker);
    }

    public Episode getCurrentEpisode() {
        return currentEpisode;
    }

    public void updateCurrentEpisodeFromDB() {
        // A managed episode is detached first; if that fails, the method gives up.
        if (currentEpisode == null) return;
        if (currentEpisode.isManaged()) {
            Episode detached = detachEpisode(currentEpisode);
            if (detached == null) return;
            currentEpisode = detached;
        }
        // The database copy replaces the current one but keeps the current duration, which may
        // have been measured by the player.
        Episode fromDB = UserDataManager.getInstance(this).getEpisodeData(currentEpisode);
        if (fromDB != null) {
            Episode detached = UserDataManager.getInstance(this).copyFromRealm(fromDB);
            if (detached != null) {
                detached.setDurationTime(currentEpisode.getDurationTime());
                currentEpisode = detached;
            }
        }
    }

    public void createPlayer() {
        // An existing player is only reloaded with the current sources.
        if (player != null) {
            setSources();
            return;
        }

        // A concurrent or re-entrant call returns at once instead of waiting; creation is not
        // queued.
        if (!creatingPlayer.compareAndSet(false, true)) {
            KLog.w("Player creation already in progress");
            return;
        }

        synchronized (playerLock) {
            try {
                // Re-checked under the lock in case another caller finished building in between.
                if (player != null) {
                    setSources();
                    return;
                }
                CommonOperations.crashLog("createPlayer");
                if (realm != null && realm.isClosed()) initRealm();
                // A new player has not prepared anything yet.
                playerPrepared = false;
                // The player is built with the cast context if one is known, 5000, and the custom
                // retry policy.
                player = new ExoMediaPlayer(this, castContext, 5000, loadErrorPolicy);
                createForwardingPlayer();
                CommonOperations.crashLog("player created");
            } finally {
                creatingPlayer.set(false);
            }
        }
        // Listeners are set up outside the lock, after the creating flag has been cleared.
        setupPlayerListeners();
        // A playlist that is already loaded gets refreshed durations and is then loaded into the
        // new player.
        if (playlist != null && refreshPlaylistDurations()) {
            setSources();
        }
    }

    /**
     * Copies stored durations from the database into the playlist's detached episodes.
     *
     * @return always true
     */
    private boolean refreshPlaylistDurations() {

        UserDataManager userDataManager = UserDataManager.getInstance(this);
        // The playlist is detached first, so the durations below are written to plain objects
        // rather than into the database.
        playlist.setEpisodes(detachEpisodes(playlist.getEpisodes()));
        // Runs as a transaction on the data manager's Realm; only durations greater than 0 are
        // copied.
        userDataManager.getRealm().executeTransaction(realm -> {
            for (Episode episode : playlist.getEpisodes()) {
                Episode episodeFromDB = realm.where(Episode.class)
                        .equalTo("id", episode.realmGet$id())
                        .findFirst();

                if (episodeFromDB != null && episodeFromDB.getDurationTime() > 0) {
                    episode.setDurationTime(episodeFromDB.getDurationTime());
                }
            }
        });

        return true;
    }

    public ZenveRa getPlayer() {
        return player;
    }

    private static List<Episode> detachEpisodes(List<Episode> episodes) {
        List<Episode> result = new ArrayList<>();
        // Undetachable episodes are dropped, so the result can be shorter than the input and
        // indices can shift.
        for (Episode e : episodes) {
            Episode detached = detachEpisode(e);
            if (detached != null) {
                result.add(detached);
            } else {
                Timber.w("detachEpisodes: skipping undetachable episode");
            }
        }
        return result;
    }

    private void refreshDownloadStates() {
        // Download states are copied from the database onto the playlist's own episode objects.
        for (Episode episode : playlist.getEpisodes()) {
            Episode episodeFromDB = UserDataManager.getInstance(this).getEpisodeData(episode);
            if (episodeFromDB != null) {
                episode.setDownloadState(episodeFromDB.getDownloadState());
            }
        }
    }

    /**
     * Restores the saved selected playlist, falling back to unfinished episodes.
     */
    private EpisodePlaylist restorePlaylist() {
        // Side effects: sets sectionNum, currentEpisode and time, and publishes state.
        EpisodePlaylist saved = UserDataManager.getInstance(this).getPlaylist(CommonConstants.SELECTED_PLAYLIST);
        EpisodePlaylist restored = UserDataManager.getInstance(this).copyFromRealm(saved);
        if (restored != null && restored.getEpisodes() != null && !restored.getEpisodes().isEmpty()) {
            sectionNum = restored.getPosition();
            // A saved position past the end discards the saved playlist in favour of unfinished
            // episodes.
            if (sectionNum > restored.getEpisodes().size() - 1) {
                return restoreUnfinishedEpisodes();
            }
            currentEpisode = restored.getEpisodes().get(sectionNum);
            time = UserDataManager.getInstance(this).getUserEpisodeDataTime(currentEpisode);
            updatePlaybackState(false);
            return restored;
        }
        return restoreUnfinishedEpisodes();
    }

    /**
     * Builds a playlist of at most 20 unfinished episodes, or returns null if there are none.
     */
    private EpisodePlaylist restoreUnfinishedEpisodes() {
        // Unfinished episodes are detached and kept to the first 20 in the order the data manager
        // returns them; the first becomes current at its bookmark.
        List<Episode> unfinished = UserDataManager.getInstance(this).getUnfinishedEpisodesData();
        if (unfinished != null && !unfinished.isEmpty()) {
            List<Episode> episodes = detachEpisodes(unfinished);
            if (episodes.size() > 20) {
                episodes.subList(20, episodes.size()).clear();
            }
            sectionNum = 0;
            currentEpisode = episodes.get(0);
            time = UserDataManager.getInstance(this).getUserEpisodeDataTime(currentEpisode);
            artworkLoader.loadArtwork(currentEpisode);
            return new EpisodePlaylist(episodes);
        }
        return null;
    }

    public void initRealm() {
        try {
            // On IllegalArgumentException the field keeps whatever it held before.
            realm = Realm.getInstance(UserDataManager.getLibraryConfig(this));
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    public EpisodePlaylist getPlaylist() {
        return playlist;
    }

    /** The session's platform token for the app's own controllers, or null without a session. */
    public android.media.session.MediaSession.Token getSessionToken() {
        return mediaSession != null ? mediaSession.getPlatformToken() : null;
    }

    public int getSectionNum() {
        return sectionNum;
    }

    // ================================================
    // Helpers
    // ================================================

    public LiveData<Boolean> getCastingState() {
        return castingLive;
    }

    public LiveData<PlaybackInfo> getPlaybackInfo() {
        return playbackInfoLive;
    }

    public LiveData<Integer> getTotalTimeLiveData() {
        return durationLive;
    }

    public LiveData<Boolean> getDelete() {
        return deleteLive;
    }

    public int getTime() {
        // Milliseconds, or 0 without a player.
        return player != null ? (int) player.getCurrentPosition() : 0;
    }

    public int getTotalTime() {
        return player != null ? (int) player.getDuration() : 0;
    }

    private boolean isSamePlaylist(Intent intent) {
        // Only a loaded player can already hold the same playlist.
        if (playlist == null || player == null || player.getWindowCount() == 0) return false;

        // Realm closed — playlist managed object invalidated, always rebuild
        if (playlist.isManaged() && !playlist.isValid()) return false;

        BaseBundle extras = intent.getExtras();
        if (extras == null) return false;

        try {
            EpisodePlaylist incoming = (EpisodePlaylist) extras.get("podcastgo.EPISODES_EXTRA");
            int incomingSection = intent.getIntExtra("podcastgo.EPISODE_NUM_EXTRA", 0);

            if (incoming == null || playlist.getEpisodes() == null || incoming.getEpisodes() == null) {
                return false;
            }
            // Equal size, equal selected index and the same episode id at that index mean the same
            // playlist; other entries are not compared. Example: two 10-episode lists both
            // selecting index 4 with the same fourth id match even if other entries differ.
            if (playlist.getEpisodes().size() != incoming.getEpisodes().size()) return false;
            if (sectionNum != incomingSection) return false;

            // Guard against sectionNum >= size
            if (sectionNum >= playlist.getEpisodes().size()) return false;

            // episodeId gives null for invalid entries, so an invalidated current entry never
            // counts as a match.
            String currentId = episodeId(playlist.getEpisodes().get(sectionNum));
            String incomingId = episodeId(incoming.getEpisodes().get(incomingSection));
            return currentId != null && currentId.equals(incomingId);
        } catch (IllegalStateException e) {
            // Realm closed during .get() — playlist invalidated
            Timber.w(e, "Realm closed during playlist comparison");
            return false;
        }
    }

    public void updatePlaybackState(boolean updateVideo) {
        if (currentEpisode == null) return;

        int timeMs;
        long durationMs;

        // Before anything is loaded, the pending start time and stored duration stand in for the
        // player's values.
        if (player == null || player.getWindowCount() == 0) {
            timeMs = time;
            durationMs = currentEpisode.getDurationTime();
        } else {
            timeMs = (int) player.getCurrentPosition();
            // While the player is still preparing and reports 0, the pending start time is shown,
            // so the time does not flash to 0 before the seek.
            if (timeMs == 0 && time > 0 && !playerPrepared) {
                timeMs = time;
            }
            // A player duration of 0 or less, as before preparing, falls back to the stored
            // duration.
            durationMs = player.getDuration() > 0
                    ? player.getDuration()
                    : currentEpisode.getDurationTime();
        }

        playbackInfoLive.postValue(new PlaybackInfo(
                currentEpisode.getTitle(),
                currentEpisode.getPodcast().getCollectionName(),
                currentEpisode.getImageUrl()));

        // While buffering, playing follows shouldPlay, so the play button does not flicker during
        // stalls.
        boolean playing = player == null ? false :
                player.getCurrentPlayer().getPlaybackState() == Player.STATE_BUFFERING ? shouldPlay : player.isPlaying();
        isPlayingLive.postValue(playing);

        actualTimeLive.postValue(timeMs);
        durationLive.postValue((int) durationMs);
        episodeNumLive.postValue(sectionNum);

        // The video flag is posted only on request and is false while casting.
        if (updateVideo && player != null) {
            hasVideoLive.postValue(player.hasVideo() && !player.isCasting());
        }
    }

    private void postActualTime(int timeMs) {
        actualTimeLive.postValue(timeMs);
    }

    private void postLoading(boolean status) {
        loadingLive.postValue(status);
    }

    private void postDeleteEvent() {
        deleteLive.postValue(true);
    }

    private void postErrorEvent() {
        errorLive.postValue(true);
    }

    private void handleCriticalError(Exception criticalError) {
        KLog.w("criticalError = " + criticalError);
        // Details about the failing episode are written to the crash log.
        if (currentEpisode != null && currentEpisode.getPodcast() != null) {
            CommonOperations.crashLog("getCollectionId = " + currentEpisode.getPodcast().getCollectionId());
        }
        CommonOperations.crashLog(criticalError);

        // openConnection does not connect, so this only inspects the URL text; URLs containing
        // either of two host names are opened in an external app with ACTION_VIEW, and the service
        // keeps running.
        if (currentEpisode != null && currentEpisode.getAudioUrl() != null) {
            try {
                URL url = new URL(currentEpisode.getAudioUrl());
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                String domain = conn.getURL().toString();

                if (domain.contains("youtube") || domain.contains("kofii")) {
                    Intent videoIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(currentEpisode.getAudioUrl()));
                    videoIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    CommonOperations.startActivity(this, videoIntent);
                    return;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        CommonOperations.crashLog("criticalError");
        UserDataManager.getInstance(this).getAllPodcasts();
        if (currentEpisode != null) {
            CommonOperations.crashLog("currentEpisode = " + currentEpisode);
            CommonOperations.crashLog("download status = " + currentEpisode.getDownloadState());
            if (currentEpisode.getFilePath() != null) {
                CommonOperations.crashLog("file path = " + currentEpisode.getFilePath());
                CommonOperations.crashLog("file exist = " + new File(currentEpisode.getFilePath()).exists());
            }
        }

        if (criticalError != null) {
            criticalError.printStackTrace();
            CommonOperations.crashLog(criticalError);
        }

        // With a cause and a message, the cause's message is shown, plus a connectivity hint when
        // offline; otherwise a generic stream error is shown.
        if (criticalError != null && criticalError.getCause() != null && criticalError.getMessage() != null) {
            try {
                Toast.makeText(this, criticalError.getCause().getMessage(), Toast.LENGTH_LONG).show();
            } catch (IllegalStateException e) {
                Toast.makeText(this, R.string.error, Toast.LENGTH_LONG).show();
            }
            analytics.logEvent("criticalError", null);
            CommonOperations.crashLog(criticalError.getMessage());

            if (!CommonOperations.isOnline(this)) {
                Toast.makeText(this, getResources().getString(R.string.need_internet), Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.stream_problem, Toast.LENGTH_LONG).show();
        }

        // Teardown order: pause, save while the player exists, release, stop, then tell observers
        // the episode is gone and an error happened.
        pause();
        saveEpisodeToHistory();
        releasePlayer();
        stopSelf();
        postDeleteEvent();
        postErrorEvent();
    }

    // Looks in the current playlist first, then in the database
    private Episode findEpisodeById(String episodeId) {
        if (playlist != null && playlist.getEpisodes() != null) {
            for (Episode episode : playlist.getEpisodes()) {
                if (episode.realmGet$id().equals(episodeId)) {
                    return episode;
                }
            }
        }
        // The database lookup may return null for unknown ids.
        return UserDataManager.getInstance(this).getEpisodeDataByID(episodeId);
    }

    /**
     * Returns a Realm-detached copy of the episode, the episode itself if it is unmanaged,
     * or null if Realm is closed or the episode is invalid.
     */
    private static Episode detachEpisode(Episode episode) {
        if (episode == null) return null;
        if (!episode.isManaged()) return episode;
        try {
            Realm episodeRealm = episode.getRealm();
            // Copying needs an open Realm and a valid object; an IllegalStateException raised
            // during access also yields null.
            if (episodeRealm != null && !episodeRealm.isClosed() && episode.isValid()) {
                return episodeRealm.copyFromRealm(episode);
            }
        } catch (IllegalStateException e) {
            Timber.w(e, "safeDetach failed");
        }
        return null;
    }

    /**
     * Returns the episode id, or null if the episode is missing or no longer valid.
     */
    private static String episodeId(Episode episode) {
        if (episode == null) return null;
        try {
            // Reading fields of an object whose Realm is closed throws IllegalStateException,
            // which is turned into null here.
            if (episode.isManaged() && !episode.isValid()) return null;
            return episode.realmGet$id();
        } catch (IllegalStateException e) {
            return null;
        }
    }

    /**
     * Reloads the player sources for the current episode, keeping position and play state.
     * Called when the episode's download state changes.
     */
    private void swapCurrentSource() {
        if (player == null || currentEpisode == null) return;

        // Position and playing state are captured before the reload.
        int timeMs = (int) player.getCurrentPosition();
        boolean wasPlaying = player.isPlaying();

        Timber.w("swapCurrentSource: state=%d, filePath=%s, getFilePath=%s, audioUrl=%s",
                currentEpisode.getDownloadState(),
                resolveSourceUri(currentEpisode),
                currentEpisode.getFilePath(),
                currentEpisode.getAudioUrl());

        // setSources snapshots shouldPlay immediately and reads time when the items are ready, so
        // both carry the captured values into the new source.
        shouldPlay = wasPlaying;
        time = timeMs;

        // Reset the loading flag so setSources() is not blocked
        sourceLoading.set(false);

        setSources();
    }

    /**
     * False from load start until onPrepared or updateLoadedEpisode, which lets handleKeyCode
     * defer play and updatePlaybackState show the pending time.
     */
    boolean playerPrepared = false;

    private Episode recoverEpisode(int windowIndex) {
        if (player == null) return null;
        try {
            // An index outside the player's items throws, which is caught and gives null.
            MediaItem mi = player.getExoPlayer().getMediaItemAt(windowIndex);
            Episode recovered = UserDataManager.getInstance(this).getEpisodeDataByID(mi.mediaId);
            return recovered;
        } catch (Exception e) {
            Timber.w(e, "Cannot recover episode from player");
            return null;
        }
    }

    private MediaItem buildMediaItem(Episode episode) {
        // Each episode is detached and turned into an item with an artwork URI rather than bytes;
        // undetachable episodes give null.
        Episode detached = detachEpisode(episode);
        if (detached == null) {
            Timber.w("buildMediaItem: episode invalid, skipping");
            return null;
        }
        String imageUrl = detached.getImageUrl();
        MediaMetadata metadata = new MediaMetadata.Builder()
                .setTitle(detached.getTitle())
                .setArtist(detached.getPodcast().getArtistName())
                .setAlbumTitle(detached.getPodcast().getCollectionName())
                .setArtworkUri(imageUrl != null ? Uri.parse(imageUrl) : null)
                .setIsPlayable(true)
                .setMediaType(MediaMetadata.MEDIA_TYPE_PODCAST_EPISODE)
                .build();
        return new MediaItem.Builder()
                .setMediaId(detached.realmGet$id())
                .setUri(resolveSourceUri(detached))
                .setMediaMetadata(metadata)
                .build();
    }

    /**
     * Local file path for downloaded episodes, else the audio URL.
     * Resets the download state if a downloaded episode has no file path.
     */
    private String resolveSourceUri(Episode episode) {
        // A downloaded episode with no file path is demoted to not downloaded and falls back to
        // its audio URL.
        if (episode.getDownloadState() == Episode.DOWNLOAD_STATE_DOWNLOADED) {
            String filePath = episode.getFilePath();
            if (filePath == null) {
                episode.setDownloadState(Episode.DOWNLOAD_STATE_NONE);
                return episode.getAudioUrl();
            }
            return filePath;
        }
        return episode.getAudioUrl();
    }

    private List<MediaItem> buildMediaItems(List<Episode> episodes, String currentEpisodeId,
                                            byte[] currentArtworkData, String currentArtworkUrl) {
        // Runs on the executor, using artwork values captured on the main thread.
        List<MediaItem> mediaItems = new ArrayList<>();

        for (Episode episode : episodes) {
            String source = resolveSourceUri(episode);
            // A missing podcast is replaced by an empty one so its names can be read.
            if (episode.getPodcast() == null) {
                episode.setPodcast(new Podcast());
            }

            MediaMetadata.Builder metaBuilder = new MediaMetadata.Builder()
                    .setTitle(episode.getTitle())
                    .setArtist(episode.getPodcast().getArtistName())
                    .setAlbumTitle(episode.getPodcast().getCollectionName())
                    .setMediaType(MediaMetadata.MEDIA_TYPE_PODCAST_EPISODE);

            String epImageUrl = episode.getImageUrl();

            // Cover bytes are embedded only for the current episode, and only when the loaded
            // cover's URL matches its image URL, so a cover loaded for an earlier episode is never
            // attached.
            if (episode.realmGet$id().equals(currentEpisodeId) &&
                    currentArtworkData != null &&
                    epImageUrl != null &&
                    epImageUrl.equals(currentArtworkUrl)) {
                metaBuilder.setArtworkData(currentArtworkData,
                        MediaMetadata.PICTURE_TYPE_FRONT_COVER);
            } else if (epImageUrl != null && !epImageUrl.isEmpty()) {
                metaBuilder.setArtworkUri(Uri.parse(epImageUrl));
            } else if (episode.realmGet$id().equals(currentEpisodeId)) {
                // No image URL: use the placeholder for the current episode
                metaBuilder.setArtworkData(artworkLoader.getPlaceholderData(),
                        MediaMetadata.PICTURE_TYPE_FRONT_COVER);
            }

            // One item per episode, keyed by episode id, with the local file or stream as its URI.
            MediaItem item = new MediaItem.Builder()
                    .setMediaId(episode.realmGet$id())
                    .setUri(source)
                    .setMediaMetadata(metaBuilder.build())
                    .build();
            mediaItems.add(item);
        }

        return mediaItems;
    }

    private void loadSources(List<MediaItem> items, int startIndex, int startTime, boolean play) {
        try {
            // Runs on the main thread; a load that arrives after release or destroy does nothing.
            if (player == null || destroyed) return;

            // If the current player holds video, it is rebuilt: the loading flag is cleared first
            // so the setSources triggered through createPlayer is not blocked, and the new load
            // starts playing.
            if (player.hasVideo()) {
                releasePlayer();
                sourceLoading.set(false);
                createPlayer();
                shouldPlay = true;
            } else {
                // The start window is set before the items, then the player prepares and seeks to
                // the start window and time.
                player.setInitialWindowNum(startIndex);
                player.setDataSourceWithMediaItems(items, items, startTime);
                player.prepare();
                player.seekTo(startIndex, startTime);
                if (play) {
                    player.play();
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The flag is cleared however the load ends, so the next setSources can run.
            sourceLoading.set(false);
        }
    }

    private void setSources() {
        // Without a player or playlist nothing is loaded.
        if (player == null || playlist == null) return;

        // Only start a new load if none is in progress
        if (!sourceLoading.compareAndSet(false, true)) return;

        // The generation captured here is compared when the built list returns to the main thread.
        int generation = ++sourceGeneration;

        // Whether to play is decided now, not when the items are ready.
        boolean play = shouldPlay;

        List<Episode> sourceEpisodes;
        int startIndex;

        // In single-play mode the playlist is replaced by a one-episode playlist, so only the
        // selected episode is loaded; from 8 episodes at index 5, the playlist becomes that
        // episode alone at index 0.
        if (PreferenceManager.getDefaultSharedPreferences(this)
                .getBoolean("prefSinglePlay", false)) {
            Episode originalEpisode = playlist.getEpisodes().get(sectionNum);
            Episode detached = detachEpisode(originalEpisode);
            if (detached == null) detached = originalEpisode;
            sourceEpisodes = new ArrayList<>();
            sourceEpisodes.add(detached);
            playlist = new EpisodePlaylist(sourceEpisodes);
            sectionNum = 0;
            startIndex = 0;
        } else {
            // Otherwise every detachable episode is loaded and playback starts at sectionNum.
            sourceEpisodes = detachEpisodes(playlist.getEpisodes());
            startIndex = sectionNum;
        }

        // Snapshot artwork state for async thread
        String currentEpisodeId = episodeId(currentEpisode);
        // The worker thread gets these values rather than reading the artwork loader itself.
        byte[] currentArtworkData = artworkLoader.getCurrentArtworkData();
        String currentArtworkUrl = artworkLoader.getCurrentArtworkUrl();

        // Building happens on the executor; loading is posted back to the main thread.
        executor.execute(() -> {
            List<MediaItem> mediaItems = buildMediaItems(sourceEpisodes, currentEpisodeId,
                    currentArtworkData, currentArtworkUrl);

            int finalStartIndex = startIndex;
            handler.post(() -> {
                // A newer setSources call makes this list stale; the flag is cleared and the list
                // discarded.
                if (generation != sourceGeneration) {
                    Timber.d("setSources: skipping stale generation %d (current %d)",
                            generation, sourceGeneration);
                    sourceLoading.set(false);
                    return;
                }
                // The start time is read now, so a time set while the items were built (the
                // bookmark time sent right after the playlist) applies to the new episode.
                loadSources(mediaItems, finalStartIndex, time, play);
            });
        });
    }

    private void showNotification() {
        // The notification needs an episode for its title.
        if (currentEpisode == null) {
            Timber.w("showNotification ABORTED - currentEpisode is null");
            return;
        }

        // Recreate MediaSession if it's null
        if (mediaSession == null) {
            // Need player to create session
            if (player == null) {
                // A player must exist before the session can be rebuilt.
                createPlayer();
            }
            initMediaSession();
        }

        if (mediaSession == null) {
            return;
        }

        // Retry loading the cover if it is still missing
        if (artworkLoader.getNotificationCover() == null) {
            // A cover that failed earlier is requested again.
            artworkLoader.loadArtwork(currentEpisode);
        }

        updateCustomLayout();

        // The notification below is only built on Android 8 and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Notification.Builder builder = new Notification.Builder(this, MEDIA_PLAYBACK_CHANNEL)
                    .setSmallIcon(R.drawable.notification)
                    .setContentTitle(currentEpisode.getTitle())
                    .setContentText(currentEpisode.getPodcast() != null ? currentEpisode.getPodcast().getArtistName() : "")
                    .setStyle(new Notification.MediaStyle()
                            .setMediaSession(mediaSession.getPlatformToken()));

            if (artworkLoader.getNotificationCover() != null) {
                builder.setLargeIcon(artworkLoader.getNotificationCover());
            }

            // Promotes the service only if it is not already foreground; a failure returns before
            // the session player is attached.
            if (!foregroundStarted) {
                try {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                        startForeground(NOTIFICATION_ID, builder.build(),
                                ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
                    } else {
                        startForeground(NOTIFICATION_ID, builder.build());
                    }
                    foregroundStarted = true;
                } catch (Exception e) {
                    Timber.w("Cannot start foreground service from background");
                    CommonOperations.crashLog(e);
                    e.printStackTrace();
                    return; // Can't start foreground - don't set MediaSession
                }
            }

            // Attach the player to the session after a short delay
            handler.postDelayed(() -> {
                // 300 ms later, the session is pointed at the current forwarding player, unless
                // the service has been destroyed.
                if (mediaSession != null && player != null && !destroyed) {
                    mediaSession.setPlayer(forwardingPlayer);
                }
            }, 300);
        }
    }

    /**
     * Replaces the current media item's metadata with the given artwork,
     * or with the placeholder if the artwork is null.
     */
    private void updateArtwork(byte[] artworkData) {
        // Nothing is replaced without a player, an episode and at least one loaded item.
        if (player == null || player.getExoPlayer() == null || currentEpisode == null
                || player.getExoPlayer().getMediaItemCount() == 0) return;

        int index = player.getExoPlayer().getCurrentMediaItemIndex();
        MediaItem current = player.getExoPlayer().getMediaItemAt(index);

        // If data == null → use placeholder
        if (artworkData == null) {
            // Null artwork uses the placeholder, so the item never loses its picture.
            artworkData = artworkLoader.getPlaceholderData();
        }

        // The metadata is rebuilt from the episode, so its title replaces any chapter title set
        // earlier.
        MediaMetadata metadata = new MediaMetadata.Builder()
                .setTitle(currentEpisode.getTitle())
                .setArtist(currentEpisode.getPodcast().getArtistName())
                .setAlbumTitle(currentEpisode.getPodcast().getCollectionName())
                .setArtworkData(artworkData, MediaMetadata.PICTURE_TYPE_FRONT_COVER)
                .setIsPlayable(true)
                .setMediaType(MediaMetadata.MEDIA_TYPE_PODCAST_EPISODE)
                .build();

        // The item keeps its id and URI; only the metadata changes.
        MediaItem updated = new MediaItem.Builder()
                .setMediaId(current.mediaId)
                .setUri(current.localConfiguration.uri)
                .setMediaMetadata(metadata)
                .build();

        player.getExoPlayer().replaceMediaItem(index, updated);
    }

    private void updateLoadedEpisode() {
        // The threshold is reset first, so a stale value from the previous episode is never used.
        completeThresholdMs = -1;
        // A negative duration means nothing useful is loaded yet.
        if (player == null || player.getDuration() < 0 || currentEpisode == null) return;
        if (playlist == null || playlist.getEpisodes() == null || playlist.getEpisodes().isEmpty()) {
            Timber.w("updatePodcast: playlist is null or empty, skipping");
            return;
        }
        // Reaching here marks the player prepared and computes the threshold from its duration.
        playerPrepared = true;
        updateCompleteThreshold();
        // Playback starts when it is wanted or while casting.
        if (shouldPlay || player.isCasting()) {
            play();
        }
        CommonOperations.crashLog("updatePodcast isCasting = " + player.isCasting());
        CommonOperations.crashLog("updatePodcast player.getCurrentWindow() = " + player.getCurrentWindow());
        CommonOperations.crashLog("updatePodcast player.getWindowCount() = " + player.getWindowCount());
        // sectionNum follows the player's window, clamped into the playlist, and the position is
        // saved with the playlist.
        sectionNum = player.getCurrentWindow();
        // Re-check the playlist after play()
        if (playlist == null || playlist.getEpisodes() == null || playlist.getEpisodes().isEmpty()) {
            Timber.w("updatePodcast: playlist became empty after play(), skipping");
            return;
        }
        if (sectionNum >= playlist.getEpisodes().size()) {
            sectionNum = playlist.getEpisodes().size() - 1;
        }
        if (sectionNum < 0) sectionNum = 0;
        playlist.setPosition(sectionNum);
        UserDataManager.getInstance(this).savePlaylist(playlist);

        if (playlist.getEpisodes().size() > sectionNum) {
            // When the window moved to a different episode, it becomes current and is refreshed
            // from the database.
            if (!playlist.getEpisodes().get(sectionNum).equals(currentEpisode)) {
                currentEpisode = playlist.getEpisodes().get(sectionNum);
                updateCurrentEpisodeFromDB();
            }

            // The async transaction runs later on a background thread, where currentEpisode may
            // have changed by then, so the episode id is read here. The player may only be used on
            // this thread, so its duration is read here.
            long durationMs = player.getDuration();
            String loadedEpisodeId = currentEpisode.realmGet$id();
            // The duration is written to the stored episode asynchronously, keyed by the id read
            // above.
            UserDataManager.getInstance(this).getRealm().executeTransactionAsync(backgroundRealm -> {
                Episode episode = backgroundRealm
                        .where(Episode.class)
                        .equalTo("id", loadedEpisodeId)
                        .findFirst();
                if (episode != null) {
                    episode.setDurationTime(durationMs);
                }
            });
            updatePlaybackState(false);
            // Episodes that look like video trigger a broadcast carrying the audio URL, except
            // while casting.
            if (currentEpisode.checkIfProbablyIsVideo() && !player.isCasting()) {
                Intent intent = new Intent();
                intent.setAction("podcastgo.VIDEO_ACTION");
                intent.putExtra("podcastgo.EPISODE_AUDIO_URL", currentEpisode.getAudioUrl());
                intent.setPackage(getPackageName());
                sendBroadcast(intent);
            }

            // Tells the app's screens that an episode has loaded.
            final Intent intent = new Intent();
            intent.setAction("podcastgo.LOADED_ACTION");
            intent.setPackage(getPackageName());
            sendBroadcast(intent);

            // A new cover is requested only when the image URL changed.
            String url = currentEpisode.getImageUrl();
            // Only reload cover if URL changed (new episode)
            if (url != null && !url.equals(artworkLoader.getCurrentArtworkUrl())) {
                artworkLoader.loadArtwork(currentEpisode);
            }
        }
    }

    private void releasePlayer() {
        // The ticker stops before the player goes away.
        stopProgressUpdates();
        ExoMediaPlayer p = player;
        // The field is cleared before releasing, so callbacks and other methods see no player
        // during teardown.
        player = null;
        playerPrepared = false;
        if (p == null) return;

        Runnable r = () -> {
            try {
                p.stop();
                p.release();
            } catch (Exception e) {
                KLog.e("Error releasing player", e);
            }
        };

        // The player is stopped and released on the main thread, posting there when called from
        // elsewhere.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            r.run();
        } else {
            handler.post(r);
        }
    }

    /**
     * Returned by onBind for non-session binds; getService gives bound activities the running
     * service.
     */
    public class URLPlayerBinder extends Binder {
        public URLPlayerService getService() {
            return URLPlayerService.this;
        }
    }

    /**
     * False when no player exists.
     */
    public boolean isPlaying() {
        return player != null && player.isPlaying();
    }

    private void createForwardingPlayer() {
        // Without a player the forwarding player is cleared too.
        if (player == null) {
            forwardingPlayer = null;
            return;
        }
        // Next/previous buttons navigate chapters instead of media items
        forwardingPlayer = new ForwardingPlayer(player.getCurrentPlayer()) {
            // The wrapper captures getCurrentPlayer at build time, so it must be rebuilt when the
            // active player changes and handed to the session again, as play, showNotification and
            // onCastAvailabilityChanged do.
            @Override
            public void seekToNext() {
                seekToNextChapter();
            }

            @Override
            public void seekToNextMediaItem() {
                seekToNextChapter();
            }

            @Override
            public void seekToPrevious() {
                seekToPreviousChapter();
            }

            @Override
            public void seekToPreviousMediaItem() {
                seekToPreviousChapter();
            }
        };
    }

}
