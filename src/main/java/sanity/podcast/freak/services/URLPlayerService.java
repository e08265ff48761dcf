/*
 * Runs podcast episode playback as an Android media browser service. An ExoMediaPlayer plays the
 * current playlist, and a MediaSessionCompat, wired through ExoPlayer's MediaSessionConnector,
 * exposes it to system controls, car clients and media buttons. Callers drive it mostly with
 * intents from the static startAction helpers, which onStartCommand turns into playlist, play,
 * pause, seek, timer, loudness, speed and skip-silence changes. The shared state (playlist,
 * episodeIndex, currentEpisode, playbackPosition and the player) is kept in step by
 * syncPlayerState and the player listeners, and progress is stored through UserDataManager by
 * saveCurrentEpisodeState. UI screens learn of changes from package-scoped broadcasts, fed by a
 * polling UpdateThread, and the foreground notification is rebuilt on each play state change.
 */
package sanity.podcast.freak.services;

import static sanity.podcast.freak.CommonOperations.crashLog;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.audiofx.LoudnessEnhancer;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.ResultReceiver;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.KeyEvent;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.media.MediaBrowserServiceCompat;
import androidx.media.VolumeProviderCompat;
import androidx.media.app.NotificationCompat.MediaStyle;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ForwardingPlayer;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.audio.AudioAttributes;
import com.google.android.exoplayer2.ext.mediasession.MediaSessionConnector;
import com.google.android.exoplayer2.ext.mediasession.TimelineQueueNavigator;
import com.google.android.exoplayer2.upstream.DefaultLoadErrorHandlingPolicy;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.exoplayer2.upstream.LoadErrorHandlingPolicy;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.socks.library.KLog;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import zenvera.ExoMediaPlayer;
import zenvera.ZenveRa;
import zenvera.MediaSourceInfo;

import io.realm.Realm;

import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import sanity.itunespodcastcollector.podcast.data.Episode;
import sanity.itunespodcastcollector.podcast.data.EpisodePlaylist;
import sanity.itunespodcastcollector.podcast.data.Podcast;
import sanity.itunespodcastcollector.podcast.data.PodcastDetails;
import sanity.itunespodcastcollector.podcast.data.UserEpisodeData;
import sanity.podcast.freak.CommonConstants;
import sanity.podcast.freak.CommonOperations;
import sanity.podcast.freak.MyMediaButtonReceiver;
import sanity.podcast.freak.PreferenceDataManager;
import sanity.podcast.freak.R;
import sanity.podcast.freak.UserDataManager;
import sanity.podcast.freak.activities.MenuActivity;
import sanity.podcast.freak.activities.PlayerActivity;
import sanity.podcast.freak.my.server.RetrofitHandler;
import sanity.podcast.freak.utils.CarHelper;
import sanity.podcast.freak.utils.MusicProvider;
import sanity.podcast.freak.utils.PackageValidator;
import sanity.podcast.freak.utils.VoiceSearchParams;
import sanity.podcast.freak.workers.DeleteAfterTimeWorker;

import timber.log.Timber;

/**
 * Most state is touched on the main thread. The work done off it is player construction in
 * createPlayerAsync, cached artwork decoding, artwork saving on the executor and the UpdateThread
 * loop, which hands each tick to handler.
 */
public class URLPlayerService extends MediaBrowserServiceCompat {
    public static final String MEDIA_ID_ROOT = "__ROOT__";
    public static final String MEDIA_ID_EMPTY_ROOT = "__EMPTY_ROOT__";
    public static final String MEDIA_ID_RECENT = "__RECENT__";
    public static final int NOTIFICATION_ID = 159;
    /**
     * Static, so at most one update thread is registered at a time. UpdateThread's constructor
     * stops and replaces any earlier one.
     */
    private static UpdateThread currentUpdateThread = null;
    private MediaSessionCompat mediaSession;
    private Realm realm;
    /**
     * Set when the player reports prepared or when syncPlayerState finds a known duration. Cleared
     * whenever a player is created or another entry is selected. sendInfoBroadcast reports playing
     * only while this is true.
     */
    boolean playerPrepared = false;
    /**
     * Resume position in milliseconds for the current episode. It is read from stored user data
     * and handed to the player when sources are loaded.
     */
    private int playbackPosition = 0;
    private AudioJackReceiver audioJackReceiver = new AudioJackReceiver();
    private final URLPlayerBinder binder = new URLPlayerBinder();
    boolean destroyed = false;
    Handler handler;
    private FirebaseAnalytics analytics;
    private PackageValidator packageValidator;
    private MusicProvider musicProvider;
    private boolean preparingPlaylist = false;
    private Target imageTarget;
    private boolean artworkLoading = false;
    /**
     * playerLock, together with the volatile creatingPlayer flag, keeps ensurePlayer from
     * constructing a second player when it is reentered while one is being built.
     */
    private final Object playerLock = new Object();
    private volatile boolean creatingPlayer = false;
    boolean isForeground;
    /**
     * Whether playback should start or resume once the player is ready. play() sets it, pause()
     * clears it, and preparePlayerSource, syncPlayerState and sendInfoBroadcast read it.
     */
    boolean shouldPlay = false;
    /**
     * Position in milliseconds past which the current episode counts as finished. -1, or any value
     * not above 0, means not yet known, which turns off the completion check in
     * saveCurrentEpisodeState.
     */
    private int completionThresholdMs = -1;
    /**
     * Last gain applied by applyLoudness, in dB. The audio session listener reapplies it when the
     * player gets a new session.
     */
    private float volumeBoostDb;
    private boolean skipSilence;
    private URLPlayerService.ScreenStateReceiver screenStateReceiver;
    /**
     * Cleared by ScreenStateReceiver when the screen turns off, which also ends the UpdateThread
     * loop.
     */
    private boolean screenOn = true;
    private final IntentFilter noisyFilter = new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
    private LoudnessEnhancer loudnessEnhancer;
    String lastImageUrl = "";

    /**
     * Handles prepare and play requests that reach the session through the connector, such as a
     * client choosing a browsed item by its media ID.
     */
    private final MediaSessionConnector.PlaybackPreparer playbackPreparer = new MediaSessionConnector.PlaybackPreparer() {
        @Override
        public long getSupportedPrepareActions() {
            // Advertised actions are play and prepare, each either from a media ID or from a
            // search.
            return PlaybackStateCompat.ACTION_PLAY_FROM_MEDIA_ID |
                    PlaybackStateCompat.ACTION_PLAY_FROM_SEARCH |
                    PlaybackStateCompat.ACTION_PREPARE_FROM_MEDIA_ID |
                    PlaybackStateCompat.ACTION_PREPARE_FROM_SEARCH;

        }

        @Override
        public void onPrepare(boolean playWhenReady) {
            KLog.d(playWhenReady);
            // Reopens the Realm instance if it was closed, before any stored data is read.
            if (realm == null || realm.isClosed()) {
                initRealm();
            }
            // With a playlist and episode already loaded, the current episode resumes. Otherwise
            // the unfinished episodes are queued, or the service stops if there are none.
            if (playlist != null && currentEpisode != null) {
                play();
            } else {
                playUnfinishedEpisodes();
            }
        }

        @Override
        public void onPrepareFromMediaId(final String mediaId, boolean playWhenReady, Bundle extras) {
            KLog.d(mediaId);

            List<Episode> episodes = new ArrayList<>();
            // The chosen episode is looked up by ID. The previous episode's position is saved
            // before playFromList replaces currentEpisode.
            Episode episode = UserDataManager.getInstance(URLPlayerService.this).getEpisodeDataByID(mediaId);
            KLog.d(episode);
            saveCurrentEpisodeState();
            // The EXTRA string names the list the item was browsed from. A missing or unknown
            // value leaves the list empty, so the episode plays on its own.
            String mediaIdEpisodes = extras != null ? extras.getString("EXTRA", "") : "";

            if (mediaIdEpisodes.equals("__MEDIA_ID_DOWNLOADED__")) {
                episodes = UserDataManager.getInstance(URLPlayerService.this).getDownloadedEpisodesData();
            } else if (mediaIdEpisodes.equals("__MEDIA_ID_CONTINUE__")) {
                episodes = UserDataManager.getInstance(URLPlayerService.this).getUnfinishedEpisodesData();
            } else if (mediaIdEpisodes.equals("__MEDIA_ID_NEW__")) {
                episodes = UserDataManager.getInstance(URLPlayerService.this).getNewSubscribedEpisodes();
            } else if (mediaIdEpisodes.equals("__MEDIA_ID_MY_PLAYLIST__")) {
                episodes = UserDataManager.getInstance(URLPlayerService.this).getPlaylist(CommonConstants.MY_PLAYLIST).getEpisodes();
            }

            playFromList(episode, episodes);

            // The resume position is read only after playFromList, because it is keyed by the
            // newly current episode.
            playbackPosition = UserDataManager.getInstance(URLPlayerService.this).getUserEpisodeDataTime(episode);

            // shouldPlay is set first so that preparePlayerSource, reached through ensurePlayer,
            // starts playback. play() then covers a player that was already loaded.
            shouldPlay = true;

            ensurePlayer();
            play();
            loadArtwork();

        }

        // Builds the service playlist around the chosen episode. If the episode is in the list,
        // PodcastDetails trims the list from its position and the index is looked up again in the
        // trimmed result. If it is not (indexOf gives -1), a one-episode playlist with index 0 is
        // used. In both cases the current episode is then refreshed from storage.
        private void playFromList(Episode episode, List<Episode> episodes) {
            int pos = episodes.indexOf(episode);
            if (pos >= 0) {
                PodcastDetails details = new PodcastDetails();
                details.setEpisodes(episodes);
                EpisodePlaylist playlist = new EpisodePlaylist(details.getTrimmedEpisodes(pos));
                int episodeIndex = playlist.getEpisodes().indexOf(episode);

                URLPlayerService.this.episodeIndex = episodeIndex;

                URLPlayerService.this.playlist = playlist;
            } else {

                EpisodePlaylist playlist = new EpisodePlaylist();
                List<Episode> oneEpisodeList = new ArrayList<>();
                oneEpisodeList.add(episode);
                playlist.setEpisodes(oneEpisodeList);

                episodeIndex = 0;

                URLPlayerService.this.playlist = playlist;
            }
            currentEpisode = episode;
            refreshCurrentEpisode();
        }

        @Override
        public void onPrepareFromUri(@NonNull Uri uri, boolean playWhenReady, Bundle extras) {
            // A Uri request is only logged, and onCommand returns false, so no custom command is
            // handled here.
            KLog.d();
        }

        @Override
        public boolean onCommand(@NonNull Player player, @NonNull String command, Bundle extras, ResultReceiver cb) {
            KLog.d();
            return false;
        }
    };
    /**
     * Four session custom actions, in this order: rewind 15 s, fast forward 15 s, previous episode
     * and next episode.
     */
    private final MediaSessionConnector.CustomActionProvider[] customActionProviders =
            new MediaSessionConnector.CustomActionProvider[]{
                    new MediaSessionConnector.CustomActionProvider() {
                        @Override
                        public PlaybackStateCompat.CustomAction getCustomAction(Player player) {
                            return new PlaybackStateCompat.CustomAction.Builder(
                                    "REWIND",
                                    "REWIND",
                                    R.drawable.ic_rew_exo_media_style
                            ).build();
                        }

                        @Override
                        public void onCustomAction(
                                Player player, String action, Bundle extras) {
                            rewind();
                        }
                    },
                    new MediaSessionConnector.CustomActionProvider() {
                        @Override
                        public PlaybackStateCompat.CustomAction getCustomAction(Player player) {
                            return new PlaybackStateCompat.CustomAction.Builder(
                                    "FAST_FORWARD",
                                    "FAST_FORWARD",
                                    R.drawable.ic_fastfwd_exo_media_style
                            ).build();
                        }

                        @Override
                        public void onCustomAction(
                                Player player, String action, Bundle extras) {
                            fastForward();
                        }
                    },
                    new MediaSessionConnector.CustomActionProvider() {
                        @Override
                        public PlaybackStateCompat.CustomAction getCustomAction(Player player) {
                            // Returning null leaves Previous out of the session's actions when
                            // there is no playlist or the first entry is playing.
                            if (playlist == null || episodeIndex == 0) {
                                return null;
                            }
                            return new PlaybackStateCompat.CustomAction.Builder(
                                    "PREVIOUS",
                                    "PREVIOUS",
                                    R.drawable.ic_skip_previous_exo_media_style
                            ).build();
                        }

                        @Override
                        public void onCustomAction(
                                Player player, String action, Bundle extras) {
                            skipToPrevious();
                        }
                    },
                    new MediaSessionConnector.CustomActionProvider() {
                        @Override
                        public PlaybackStateCompat.CustomAction getCustomAction(Player player) {

                            // Next is hidden when there is no playlist or the last entry is
                            // playing. For example, with 5 episodes it shows for indexes 0 to 3
                            // only.
                            if(playlist == null || (episodeIndex + 1) >= playlist.getEpisodes().size()) {
                                return null;
                            }
                            return new PlaybackStateCompat.CustomAction.Builder(
                                    "NEXT",
                                    "NEXT",
                                    R.drawable.ic_skip_next_exo_media_style
                            ).build();
                        }

                        @Override
                        public void onCustomAction(
                                Player player, String action, Bundle extras) {
                            skipToNext();
                        }
                    }
            };

    /**
     * Lets setupPlayerListeners fall back to creating the player synchronously through
     * ensurePlayer when no player exists yet.
     */
    private boolean syncCreateAllowed = true;

    /**
     * Raises output loudness with a LoudnessEnhancer bound to the ExoPlayer audio session. The
     * gain arrives in dB and is passed in millibels, so 6 dB becomes a target gain of 600. Zero
     * removes the effect: playback pauses, the enhancer is released, and playback resumes after
     * 200 ms if it had been playing. If setting the gain throws, the enhancer is dropped the same
     * way, playback resumes after 200 ms whatever the earlier state, and the stored boost returns
     * to 0.
     */
    private void applyLoudness(int dB) {
        if (player == null || player.getCurrentPlayer() == null) {
            return;
        }
        // One enhancer is made per audio session. The audio session listener releases it so that a
        // new session gets a fresh one.
        if (loudnessEnhancer == null) {
            loudnessEnhancer = new LoudnessEnhancer(player.getExoPlayer().getAudioSessionId());
        }
        KLog.d("sessionid " + player.getExoPlayer().getAudioSessionId());

        if (dB == 0) {
            boolean sholdResume = player.isPlaying();
            player.pause();

            loudnessEnhancer.release();
            loudnessEnhancer = null;

            if (sholdResume) {
                handler.postDelayed(() -> player.play(), 200);
            }
            volumeBoostDb = 0;
            return;
        }
        loudnessEnhancer.setEnabled(true);
        try {
            loudnessEnhancer.setTargetGain(dB * 100);
        } catch (Exception e) {
            CommonOperations.crashLog("dB = " + dB);

            player.pause();

            loudnessEnhancer.release();
            loudnessEnhancer = null;

            handler.postDelayed(() -> player.play(), 200);
            volumeBoostDb = 0;
            return;
        }
        volumeBoostDb = dB;
    }

    /**
     * Puts the service in the foreground with the current notification. A failure is logged rather
     * than thrown, so onStartCommand carries on.
     */
    private void startForegroundNotification() {
        try {
            KLog.i(currentEpisode);

            startForeground(NOTIFICATION_ID, buildNotification());
            isForeground = true;
        } catch (Exception e) {
            e.printStackTrace();
            crashLog(e);
        }
    }

    /**
     * Fallback playlist built from the unfinished episodes, capped at the first 20; with 27
     * unfinished episodes, entries 0 to 19 are kept. The first episode becomes current with its
     * saved position, and artwork loading starts. Returns null when there are no unfinished
     * episodes.
     */
    private EpisodePlaylist loadUnfinishedPlaylist() {
        List<Episode> episodes = UserDataManager.getInstance(this).getUnfinishedEpisodesData();

        if (episodes == null || episodes.size() == 0) {
            return null;
        }

        if (episodes.size() > 20) {
            episodes.subList(20, episodes.size()).clear();
        }

        episodeIndex = 0;
        currentEpisode = episodes.get(0);
        playbackPosition = UserDataManager.getInstance(this).getUserEpisodeDataTime(currentEpisode);

        loadArtwork();

        return new EpisodePlaylist(episodes);
    }

    /**
     * Creates the media session before any player exists, so that onCreate can attach the
     * connector later. Media buttons go to MyMediaButtonReceiver, and setSessionToken publishes
     * the session token to media browser clients.
     */
    private void initMediaSession2() {
        KLog.d("initMediaSession()");

        crashLog("mediaButtonClass = " + MyMediaButtonReceiver.class);
        ComponentName mediaButtonReceiver = new ComponentName(getApplicationContext(), MyMediaButtonReceiver.class);

        PendingIntent sessionIntent = null;
        // A session activity intent is supplied only below API 33. On newer levels the constructor
        // receives null.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.TIRAMISU) {
            sessionIntent = PendingIntent.getActivity(this, 0, this.getPackageManager().getLaunchIntentForPackage(this.getPackageName()),
                    PendingIntent.FLAG_IMMUTABLE);
        }

        mediaSession = new MediaSessionCompat(this, "PodcastGo", mediaButtonReceiver, sessionIntent);
        // A plain play command on this callback queues the unfinished episodes, or stops the
        // service if there are none.
        MediaSessionCompat.Callback callback = new MediaSessionCompat.Callback() {
            @Override
            public void onPlay() {
                super.onPlay();
                KLog.d("mediaSessionCompat.setCallback onPlay");
                playUnfinishedEpisodes();
            }
        };

        mediaSession.setCallback(callback);
        mediaSession.setActive(true);

        Intent mediaButtonIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
        mediaButtonIntent.setClass(this, MyMediaButtonReceiver.class);
        int flagUpdateCurrent = 0;
        // API 31 and later require an explicit mutability flag on pending intents, so FLAG_MUTABLE
        // is used there and older levels get no flag.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
            flagUpdateCurrent = PendingIntent.FLAG_MUTABLE;
        }
        PendingIntent mbrIntent = PendingIntent.getBroadcast(this, 0, mediaButtonIntent, flagUpdateCurrent);
        mediaSession.setMediaButtonReceiver(mbrIntent);
        setSessionToken(mediaSession.getSessionToken());
    }

    private void initRealm() {
        realm = Realm.getInstance(UserDataManager.getLibraryConfig(this));
    }

    /**
     * Stops position polling first, so no tick reads a player that is being torn down, then stops
     * and releases the player. player is set to null in finally, so later calls see no player even
     * if release throws.
     */
    private void releasePlayer() {
        KLog.w("killMediaPlayer");
        crashLog("killMediaPlayer()");

        stopUpdateThread();

        if (player != null) {
            try {
                playerPrepared = false;
                player.stop();
                player.release();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                player = null;
            }
        }
    }

    /**
     * Reads the last artwork that saveArtworkToCache wrote to last.png in the cache directory.
     * Falls back to the bundled default image when the file is missing or decoding throws.
     */
    private Bitmap loadCachedArtwork() {
        File downloadDir = getCacheDir();
        File file = new File(downloadDir, "last.png");
        if (file.exists()) {
            try {
                return BitmapFactory.decodeFile(file.getAbsolutePath());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return BitmapFactory.decodeResource(getResources(), R.drawable.mediabackart);
    }

    /**
     * Starts an asynchronous Picasso load of the current episode's image into a CoverLoadTarget.
     * This happens only when the URL differs from lastImageUrl or no artwork is held. Any earlier
     * request is cancelled first, so an older image cannot arrive after a newer one. Images are
     * scaled down to 512 px wide with proportional height and never enlarged. An empty URL starts
     * no request.
     */
    private void loadArtwork() {
        if (currentEpisode == null || !currentEpisode.isValid()) {
            return;
        }
        String imageUrl = currentEpisode.getImageUrl();

        if(!imageUrl.equals(lastImageUrl) || artwork == null) {
            if (imageTarget != null) {
                Picasso.get().cancelRequest(imageTarget);
            }

            if (!imageUrl.isEmpty()) {
                imageTarget = new CoverLoadTarget(this, imageUrl);

                Picasso.get()
                        .load(imageUrl)
                        .resize(512, 0)
                        .onlyScaleDown()
                        .tag(this)
                        .into(imageTarget);
            }
        }
    }

    /**
     * Rebuilds the media notification and sets the foreground state from the player. While
     * playing, the service is in the foreground; otherwise it leaves the foreground but keeps the
     * notification posted. With no artwork yet, the default image is used at once and the cached
     * file is decoded on a background thread, after which this method runs again on handler.
     * artworkLoading stops a second decode from starting in the meantime.
     */
    final void updateNotification() {
        if(player == null || currentEpisode == null) {
            return;
        }

        if(artwork == null) {
            if(!artworkLoading) {
                artworkLoading = true;
                artwork = BitmapFactory.decodeResource(getResources(), R.drawable.mediabackart);
                new Thread(() -> {
                    Bitmap artwork = loadCachedArtwork();
                    handler.post(() -> {
                        this.artwork = artwork;
                        artworkLoading = false;
                        updateNotification();
                    });
                }).start();
            }
        }

        Notification notification = buildNotification();
        if(notification != null) {

            NotificationManager notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
            try {
                if (player.isPlaying()) {
                    startForeground(NOTIFICATION_ID, notification);
                    isForeground = true;
                } else {
                    stopForeground(false);
                    isForeground = false;
                    notificationManager.notify(NOTIFICATION_ID, notification);
                }
            } catch (Exception e) {
                e.printStackTrace();
                crashLog(e);
            }
        }
    }

    /**
     * Steps back 15 s; seekTo clamps values below zero, so at 10,000 ms the target of -5,000
     * becomes 0. Nothing happens without a player or with no items loaded.
     */
    private void rewind() {
        if (player == null) {
            return;
        }
        if (player.getWindowCount() == 0) {
            return;
        }
        seekTo(player.getCurrentPosition() - 15000);
    }

    /**
     * Moves to the next playlist entry. Past the end, the index is pulled back to the last entry
     * and nothing new plays; with 4 episodes at index 3, it stays at 3.
     */
    private void skipToNext() {
        episodeIndex++;
        if (episodeIndex >= playlist.getEpisodes().size()) {
            episodeIndex = playlist.getEpisodes().size() - 1;
        } else {
            playEpisodeAt(episodeIndex);
        }
    }

    /**
     * Steps forward 15 s but stops 200 ms short of the end. At 100,000 ms of a 110,000 ms episode,
     * the target of 115,000 becomes 109,800.
     */
    private void fastForward() {
        if (player == null) {
            return;
        }
        if (player.getWindowCount() == 0) {
            return;
        }
        int time = player.getCurrentPosition() + 15000;
        if (time >= player.getDuration()) {
            time = (int) (player.getDuration() - 200);
        }
        seekTo(time);
    }

    /**
     * Moves to the previous entry. At index 0 it stays at 0 and nothing is replayed.
     */
    private void skipToPrevious() {
        episodeIndex--;
        if (episodeIndex < 0) {
            episodeIndex = 0;
        } else {
            playEpisodeAt(episodeIndex);
        }
    }

    /**
     * Registers three receivers. Becoming noisy (for example, headphones unplugged) pauses
     * playback; screen on and off start or stop position polling; the app's download state
     * broadcast refreshes playlist entries. onDestroy unregisters all three.
     */
    private void registerReceivers() {
        audioJackReceiver = new AudioJackReceiver();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(audioJackReceiver,
                    noisyFilter, RECEIVER_EXPORTED);
        } else {
            registerReceiver(audioJackReceiver,
                    noisyFilter);
        }

        IntentFilter stateFilter = new IntentFilter();
        stateFilter.addAction(Intent.ACTION_SCREEN_ON);
        stateFilter.addAction(Intent.ACTION_SCREEN_OFF);
        screenStateReceiver = new URLPlayerService.ScreenStateReceiver();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(screenStateReceiver,
                    stateFilter, RECEIVER_EXPORTED);
        } else {
            registerReceiver(screenStateReceiver,
                    stateFilter);
        }

        IntentFilter downloadedStateFilter = new IntentFilter();
        // Download state changes arrive on this action with episode ID and state extras. The
        // receiver is registered as not exported.
        downloadedStateFilter.addAction("sanoty.podcastgo.STATE_CHANGED_ACTION");
        downloadStateReceiver = new URLPlayerService.DownloadedStateChangedReceiver();

        ContextCompat.registerReceiver(this, downloadStateReceiver,
                downloadedStateFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    final void removeAlphaFromBitmap(Bitmap bitmap) {
        if (bitmap.hasAlpha()) {
            Bitmap b = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), bitmap.getConfig());
            b.eraseColor(Color.BLACK);
            Canvas canvas = new Canvas(b);
            canvas.drawBitmap(bitmap, 0, 0, null);
        }
    }

    private ExecutorService executor;
    private DownloadedStateChangedReceiver downloadStateReceiver;

    /**
     * Writes the artwork as PNG to last.png in the cache directory, on a single background thread
     * made on first use, so that loadCachedArtwork can show it on the next start. Write errors are
     * only printed. A task rejected after shutdown in onDestroy is ignored.
     */
    final void saveArtworkToCache(Bitmap bitmap) {
        if (executor == null) {
            executor = Executors.newSingleThreadExecutor();
        }
        try {
            executor.execute(() -> {
                File downloadDir = getCacheDir();
                File file = new File(downloadDir, "last.png");
                try (FileOutputStream out = new FileOutputStream(file)) {
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            });
        } catch (Exception ignored) {
        }
    }

    /**
     * Marks the current episode finished: it is added to the completed playlist and its saved
     * resume data is removed. A delayed deletion is also scheduled when auto-delete is on and the
     * file is on the device. This needs a non-null player; the duration check skips items whose
     * length is unknown (negative).
     */
    private void onEpisodeComplete() {
        if(currentEpisode != null && player.getDuration() >= 0) {
            KLog.d("episode complete: " + currentEpisode.getTitle() + " " + (player.getCurrentPosition() / 60000) + " / " + (completionThresholdMs / 60000));
            KLog.trace();

            episodeCompleted = true;

            UserDataManager.getInstance(this).addEpisodeToPlaylist(currentEpisode, CommonConstants.COMPLETE_PLAYLIST);
            UserDataManager.getInstance(this).removeUserEpisodeData(currentEpisode);

            // download state 2: the episode file is on the device
            if(PreferenceDataManager.isAutoDeleteCompletedEpisodes(this) && currentEpisode.getDownloadState() == 2) {
                DeleteAfterTimeWorker.scheduleWork(this, currentEpisode);
            }
        }
    }

    /**
     * Set once the current episode is marked complete, so it is not completed twice and its
     * position is no longer saved. Cleared by play(), on track change, and when a new playlist
     * arrives.
     */
    boolean episodeCompleted;

    /**
     * Saves the current position as resume data and checks for completion. The episode is first
     * copied out of Realm, because its fields are edited below and a managed object can only be
     * changed inside a write transaction. Positions under 10,000 ms are not saved; at 9,500 ms the
     * method returns before the completion check. Otherwise the podcast is replaced by its stored
     * copy and stamped with the current date as last used. Completion fires once the position
     * passes completionThresholdMs, if that threshold is above zero.
     */
    final void saveCurrentEpisodeState() {
        if(currentEpisode == null || player == null || !currentEpisode.isValid()) {
            return;
        }
        if(currentEpisode.isManaged()) {
            currentEpisode = UserDataManager.getInstance(this).copyFromRealm(currentEpisode);
        }
        if(Build.VERSION.SDK_INT == 33) {
            currentEpisode.setTitle(currentEpisode.getTitle().trim());
        }

        int currentPosition = player.getCurrentPosition();
        if(!episodeCompleted) {
            if (currentPosition < 10000) {
                KLog.w("not saving " + currentPosition + "ms");
                return;
            }

            KLog.d("saving " + currentPosition + "ms");

            UserEpisodeData userEpisodeData = new UserEpisodeData();

            Podcast podcast = UserDataManager.getInstance(this).getPodcast(currentEpisode.getPodcast());
            if (podcast != null) {
                currentEpisode.setPodcast(podcast);
            }
            currentEpisode.getPodcast().setLastUsedDate(new Date());

            userEpisodeData.setEpisode(currentEpisode);
            userEpisodeData.setTime(currentPosition);

            UserDataManager.getInstance(this).setUserEpisodeData(userEpisodeData);
        }
        if (currentPosition > completionThresholdMs && !episodeCompleted && completionThresholdMs > 0) {
            onEpisodeComplete();
        }
    }


    /**
     * Seeks within the current item, clamping negative targets to 0. It then tells the UI the new
     * position and schedules the buffering check. Without a player it only starts creating one,
     * and the requested time is dropped.
     */
    private void seekTo(int time) {
        if (player == null) {
            ensurePlayer();
            return;
        }
        if (time < 0) {
            time = 0;
        }
        player.seekTo(time);
        Intent guiIntent = new Intent();
        guiIntent.setPackage(getPackageName());
        guiIntent.setAction(CommonConstants.GUI_UPDATE_ACTION);
        guiIntent.putExtra(CommonConstants.ACTUAL_TIME_VALUE_EXTRA, player.getCurrentPosition());
        sendBroadcast(guiIntent);
        postLoadingAction();
    }

    private Runnable loadingUpdateTask;

    /**
     * Debounces a buffering check. Any pending check is removed, and a new one runs 300 ms later,
     * broadcasting LOADING_ACTION if the player is buffering while meant to play. The task is
     * created once and reused, so removeCallbacks can find it.
     */
    final void postLoadingAction() {
        if (handler == null) {
            handler = new Handler();
        }
        if (loadingUpdateTask != null) {
            handler.removeCallbacks(loadingUpdateTask);
        }
        if (loadingUpdateTask == null) {
            loadingUpdateTask = () -> {
                if (player != null) {
                    if (player.getCurrentPlayer().getPlaybackState() == Player.STATE_BUFFERING
                            && player.isPlaying()) {
                        Intent guiLoadingIntent = new Intent();
                        guiLoadingIntent.setAction(CommonConstants.LOADING_ACTION);
                        guiLoadingIntent.setPackage(getPackageName());
                        sendBroadcast(guiLoadingIntent);
                    }
                }
            };
        }
        if (handler == null) {
            handler = new Handler();
        }
        handler.postDelayed(loadingUpdateTask, 300);
    }

    /**
     * Sets the point at which the episode counts as finished, from the player's duration in ms.
     * Over an hour, it is 5 minutes before the end (2 h = 7,200,000 gives 6,900,000). Over 61 s,
     * it is one minute before the end (30 min = 1,800,000 gives 1,740,000). Shorter items complete
     * at 1 ms. An unknown or zero duration leaves the value unchanged.
     */
    final void updateCompletionThreshold() {
        KLog.d(player.getDuration());
        if (player.getDuration() <= 0) {
            return;
        }
        if (player.getDuration() > 3600000) { // > 1h
            completionThresholdMs = (int) (player.getDuration() - 5 * 60000L);
        } else if (player.getDuration() > 61000) {
            completionThresholdMs = (int) player.getDuration() - 60000;
        } else {
            completionThresholdMs = 1;
        }
    }

    /**
     * Queues all unfinished episodes from the start by sending an intent to this service, so they
     * follow the same playlist path in onStartCommand. With none, the service stops itself.
     */
    private void playUnfinishedEpisodes() {
        List<Episode> episodes = UserDataManager.getInstance(this).getUnfinishedEpisodesData();
        if (episodes == null || episodes.isEmpty()) {
            crashLog("stopself #" + new Exception().getStackTrace()[0].getLineNumber());
            stopSelf();
        } else {
            startActionSetPlaylist(this, new EpisodePlaylist(episodes), 0, true);
            KLog.d();
        }

    }

    /**
     * Skip silence takes effect only when the current player is a SimpleExoPlayer. With another
     * player, the choice is just kept in skipSilence.
     */
    private void setSkipSilence(boolean silence) {
        if (player == null) {
            return;
        }
        if (player.getCurrentPlayer() instanceof SimpleExoPlayer) {
            ((SimpleExoPlayer) player.getCurrentPlayer()).setSkipSilenceEnabled(silence);
        }
    }

    /**
     * Loads every playlist entry into the player and starts from episodeIndex at playbackPosition.
     * Two source lists are built for each entry. The audio list uses the local file for downloaded
     * episodes (state 2); if no path is stored, it falls back to the stream URL, resets the state
     * and shows a toast. The second list always uses the stream URL and flags likely video. A
     * missing podcast is replaced with an empty one, so the author lookups work. Playback starts
     * at once only when shouldPlay is set.
     */
    private void preparePlayerSource() {
        if (player == null || playlist == null || playlist.getEpisodes() == null || preparingPlaylist) {
            return;
        }

        List<MediaSourceInfo> mediaSourceInfos = new ArrayList<>();
        List<MediaSourceInfo> videoSourceInfos = new ArrayList<>();
        for (Episode episode : playlist.getEpisodes()) {
            String url;
            // download state 2: play the local file
            if (episode.getDownloadState() == 2) {
                url = episode.getFilePath();
                if(url == null) {
                    episode.setDownloadState(0);
                    url = episode.getAudioUrl();

                    Toast.makeText(this, getResources().getString(R.string.file_not_found), Toast.LENGTH_SHORT).show();
                }
            } else {
                url = episode.getAudioUrl();
            }
            if (episode.getPodcast() == null) {
                episode.setPodcast(new Podcast());
            }

            MediaSourceInfo mediaSourceInfo = new MediaSourceInfo.Builder()
                    .setUrl(url)
                    .setTitle(episode.getTitle())
                    .setAuthor(episode.getPodcast().getArtistName() != null ? episode.getPodcast().getArtistName() : "")
                    .setImageUrl(episode.getImageUrl())
                    .build();

            MediaSourceInfo.Builder builder = new MediaSourceInfo.Builder().setUrl(episode.getAudioUrl());

            builder.setTitle(episode.getTitle());

            if (episode.getPodcast() != null) {
                builder.setAuthor(episode.getPodcast().getArtistName());
            } else {
                builder.setAuthor(episode.getTitle());
            }

            builder.isVideo(episode.checkIfProbablyIsVideo());

            builder.setImageUrl(episode.getImageUrl());

            MediaSourceInfo videoSourceInfo = builder.build();

            mediaSourceInfos.add(mediaSourceInfo);

            videoSourceInfos.add(videoSourceInfo);
        }

        KLog.w("player != null");
        try {
            // A player showing video is swapped for a new one before loading, and playback is then
            // requested.
            if (player != null) {
                if (player.hasVideo()) {
                    releasePlayer();
                    ensurePlayer();
                    shouldPlay = true;
                }
            }

            try {
                player.setInitialWindowNum(episodeIndex);

                player.setDataSource(mediaSourceInfos, videoSourceInfos, playbackPosition);
                player.prepare();
                KLog.w("prepare()");

                player.seekTo(episodeIndex, playbackPosition);

                KLog.d("shouldPlay = " + shouldPlay);
                if (shouldPlay) {
                    player.play();
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        } finally {
            preparingPlaylist = false;
        }
    }

    /**
     * Applies the speed to whichever player is current, with pitch unchanged. It also saves the
     * speed in the prefs file under speedRate, which onPrepared reads back for later items.
     */
    private void setPlaybackSpeed(float speed) {
        if (player == null) {
            return;
        }
        player.getCurrentPlayer().setPlaybackParameters(new PlaybackParameters(speed, 1f));

        SharedPreferences pref = getSharedPreferences("prefs", Context.MODE_PRIVATE);
        pref.edit().putFloat("speedRate", speed).apply();
    }

    /**
     * Wires the player into the service. It attaches the cast context once available and sets
     * speech audio attributes with focus handling. It then installs the error, completion, track
     * change, prepared, audio session, cast availability and state listeners, plus a retrying load
     * error policy, and finally points the connector at the current player. If called without a
     * player, it creates one synchronously through ensurePlayer, which calls back here.
     */
    private void setupPlayerListeners() {
        URLPlayerService URLPlayerService = this;

        CommonOperations.getCastContextAsync(URLPlayerService, castContext -> {
            if (player != null) {
                URLPlayerService.castContext = castContext;
                player.setCastContext(castContext);
            }

            return null;
        });

        if (player == null && syncCreateAllowed) {
            crashLog("tryToCreatePlayerSync");
            ensurePlayer();
            return;
        }

        AudioAttributes audioAttributes = new AudioAttributes.Builder()
                .setContentType(C.AUDIO_CONTENT_TYPE_SPEECH)
                .setUsage(C.USAGE_MEDIA)
                .build();

        // Passing true lets the player handle audio focus itself.
        player.getExoPlayer().setAudioAttributes(audioAttributes, true);
        player.setSupportingSystemEqualizer(true);

        player.setOnErrorListener((exception, videoView) -> handlePlayerError(exception));

        final Intent intent = new Intent(CommonConstants.UPDATE_ACTION);
        intent.setPackage(getPackageName());

        // When playback reaches the end, completion is recorded only if a threshold is known. The
        // player then pauses and rewinds to 0, so play() restarts the episode.
        player.setOnCompletionListener(mediaPlayer -> {
            if (completionThresholdMs > 0) {
                onEpisodeComplete();
            }
            pause();
            seekTo(0);
            sendBroadcast(intent);
        });

        // Fires when the player moves to another playlist item; isFinished says the previous item
        // ended naturally. After shared state is synced, the new index is stored with the selected
        // playlist, so restoreLastPlaylist resumes there. The player then seeks to the new
        // episode's saved position.
        player.setOnTrackChangedListener(isFinished -> {
            KLog.i("isFinished = " + isFinished);
            if (isFinished) {
                onEpisodeComplete();
            }
            syncPlayerState();
            sendInfoBroadcast(true);
            sendBroadcast(intent);

            episodeCompleted = false;

            if (currentEpisode != null) {
                RetrofitHandler retrofitHandler = new RetrofitHandler(URLPlayerService);
                retrofitHandler.voteEpisodeDetailed(currentEpisode);
            }

            EpisodePlaylist episodes = getEpisodes();

            if (episodes == null) {
                return;
            }

            EpisodePlaylist playlist = new EpisodePlaylist(episodes.getEpisodes(), CommonConstants.SELECTED_PLAYLIST, episodeIndex);
            UserDataManager.getInstance(URLPlayerService).savePlaylist(playlist);

            playbackPosition = UserDataManager.getInstance(URLPlayerService).getUserEpisodeDataTime(currentEpisode);
            player.seekTo(episodeIndex, playbackPosition);
        });

        // Once prepared, the saved speed is reapplied if it differs from 1.
        player.setOnPreparedListener(mediaPlayer -> {
                    KLog.d("onPrepared " + mediaPlayer.getCurrentPosition());

                    playerPrepared = true;

                    syncPlayerState();
                    sendInfoBroadcast(true);

                    SharedPreferences pref = URLPlayerService.getSharedPreferences("prefs", Context.MODE_PRIVATE);
                    float speed = pref.getFloat("speedRate", 1f);
                    if (speed != 1) {
                        setPlaybackSpeed(speed);
                    }
                }
        );

        // A new audio session makes the old enhancer useless, so when a boost is set the enhancer
        // is released and rebuilt on the new session.
        player.setOnAudioSessionIdSetListener(id -> {
            if(volumeBoostDb != 0.0f) {
                if (loudnessEnhancer != null) {
                    loudnessEnhancer.release();
                    loudnessEnhancer = null;
                }
                applyLoudness((int) volumeBoostDb);
            }
        });

        // Runs when playback switches between local and cast. The position is saved first. Losing
        // cast pauses playback. Gaining it routes session volume to the cast device in 20 steps; a
        // cast volume of 0.5 starts at step 10. The connector is then pointed at whichever player
        // is now current.
        player.setOnCastAvailabilityChangeListener(isAvailable -> {
            crashLog("setOnCastAvailabilityChangeListener " + isAvailable);
            KLog.d("setOnCastAvailabilityChangeListener " + isAvailable);
            saveCurrentEpisodeState();
            if (!isAvailable) {
                pause();
                updateNotification();
            } else {
                mediaSession.setActive(true);
                updateNotification();
                CastSession session = castContext.getSessionManager().getCurrentCastSession();
                if (session != null) {
                    int currentVolume = (int) (session.getVolume() * 20);
                    mediaSession.setPlaybackToRemote(new CastVolumeProvider(URLPlayerService, VolumeProviderCompat.VOLUME_CONTROL_RELATIVE, 20, currentVolume, session, 20));
                }
            }

            Intent guiIntent = new Intent();
            guiIntent.setAction(CommonConstants.LOADED_ACTION);
            guiIntent.setPackage(getPackageName());
            sendBroadcast(guiIntent);

            sessionConnector.setPlayer(player.getCurrentPlayer());
            sendInfoBroadcast(true);
        });

        player.setOnPlayerStateChanged(new PlayerStateListener(URLPlayerService));

        // Load retries: at least 3 by default. After the first HTTP data source error, the minimum
        // rises to 100, and each such error waits 3,000 ms before the next try. Other errors use
        // the default delay.
        player.setLoadErrorHandlingPolicy(new DefaultLoadErrorHandlingPolicy() {
            private int retryCount = 3;
            @Override
            public int getMinimumLoadableRetryCount(int dataType) {
                return retryCount;
            }

            @Override
            public long getRetryDelayMsFor(LoadErrorHandlingPolicy.LoadErrorInfo loadErrorInfo) {
                if (loadErrorInfo.exception instanceof HttpDataSource.HttpDataSourceException) {
                    retryCount = 100;
                    return 3000;
                }
                return super.getRetryDelayMsFor(loadErrorInfo);
            }
        });

        if (sessionConnector != null) {
            sessionConnector.setPlayer(player.getCurrentPlayer());
        }
    }


    /**
     * Switches to another entry of the loaded playlist. It saves the old position, makes the entry
     * current and refreshes it from storage, and loads its artwork. It then seeks the player to
     * that window at the episode's saved position. Without a player it only starts creating one.
     */
    private void playEpisodeAt(final int episodeIndexNum) {
        if (player == null) {
            ensurePlayer();
            return;
        }

        saveCurrentEpisodeState();

        currentEpisode = playlist.getEpisodes().get(episodeIndexNum);

        refreshCurrentEpisode();
        loadArtwork();
        postLoadingAction();

        playerPrepared = false;

        playbackPosition = UserDataManager.getInstance(this).getUserEpisodeDataTime(currentEpisode);
        int tempPos = playbackPosition;

        player.seekTo(episodeIndexNum, tempPos);

        sendInfoBroadcast(false);
    }

    /**
     * Starts position polling, stopping any running poller first. The new thread registers itself
     * as current in its constructor.
     */
    private void startUpdateThread() {
        stopUpdateThread();
        UpdateThread thread = new UpdateThread();

        thread.start();
    }

    /**
     * Leaves the foreground but keeps the notification. From API 24, STOP_FOREGROUND_DETACH
     * detaches the notification from the service, so it stays shown after the service stops.
     */
    private void stopForegroundNotification() {
        if (!isForeground) {
            return;
        }
        Timber.w("stopForeground");
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            stopForeground(STOP_FOREGROUND_DETACH);
        } else {
            stopForeground(false);

        }
        isForeground = false;
    }

    /**
     * Tells the current poller to stop and waits up to 500 ms for it to end before clearing the
     * static reference. An interrupt during the wait is restored on this thread.
     */
    private void stopUpdateThread() {
        if(currentUpdateThread != null) {
            currentUpdateThread.stopRunning();

            try {
                Thread th = currentUpdateThread;
                if(th != null) {
                    th.join(500);
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }

            currentUpdateThread = null;
        }
    }

    /**
     * Replaces currentEpisode with a detached copy of its stored record, keeping the duration
     * already held in memory. Nothing changes when no stored record is found.
     */
    private void refreshCurrentEpisode() {
        Episode managedEpisode = UserDataManager.getInstance(this).getEpisodeData(currentEpisode);
        if(managedEpisode != null) {
            Episode newData = UserDataManager.getInstance(this).copyFromRealm(managedEpisode);
            if(newData != null) {
                newData.setDurationTime(currentEpisode.getDurationTime());
                currentEpisode = newData;
            }
        }
    }

    /**
     * Updates each playlist entry's download state from storage, so a playlist that arrived in an
     * intent reflects downloads made since it was built.
     */
    private void refreshDownloadStates() {
        for(Episode episode: playlist.getEpisodes()) {
            Episode managedEpisode = UserDataManager.getInstance(this).getEpisodeData(episode);
            if(managedEpisode != null) {
                episode.setDownloadState(managedEpisode.getDownloadState());
            }
        }
    }

    private void sendTimeBroadcast(int time) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setPackage(getPackageName());
        broadcastIntent.setAction(CommonConstants.GUI_UPDATE_ACTION);
        broadcastIntent.putExtra(CommonConstants.ACTUAL_TIME_VALUE_EXTRA, time);
        sendBroadcast(broadcastIntent);
    }


    /**
     * Brings shared state in line with the player after a prepare or a track change. The threshold
     * is reset to -1 and stays there when the duration is unknown or no episode is set, which
     * turns off completion. Otherwise it recomputes the threshold and resumes if requested or
     * casting. It takes episodeIndex from the player's current window, stores that position with
     * the playlist, and switches currentEpisode if the window moved. A duration that differs from
     * the stored one, or a stored zero, is written in a Realm transaction. Finally it broadcasts
     * info, a video notice when the episode is likely video and not casting, and a loaded notice.
     */
    private void syncPlayerState() {
        completionThresholdMs = -1;

        if (player.getDuration() < 0 || currentEpisode == null) {
            return;
        }

        playerPrepared = true;

        updateCompletionThreshold();

        if (shouldPlay || player.isCasting()) {
            play();
        }


        crashLog("updatePodcast isCasting = " + player.isCasting());
        crashLog("updatePodcast player.getCurrentWindow() = " + player.getCurrentWindow());
        crashLog("updatePodcast player.getWindowCount() = " + player.getWindowCount());

        episodeIndex = player.getCurrentWindow();

        if (playlist != null) {
            playlist.setPosition(episodeIndex);
            UserDataManager.getInstance(this).savePlaylist(playlist);
        }

        if (playlist != null) {
            if (!playlist.getEpisodes().get(episodeIndex).equals(currentEpisode)) {
                currentEpisode = playlist.getEpisodes().get(episodeIndex);
                refreshCurrentEpisode();
            }
        }

        if (currentEpisode.getDurationTime() != player.getDuration() || currentEpisode.getDurationTime() == 0) {
            UserDataManager.getInstance(this).getRealm().executeTransaction(realm -> this.currentEpisode.setDurationTime(player.getDuration()));
        }

        sendInfoBroadcast(false);

        if (currentEpisode.checkIfProbablyIsVideo() && !player.isCasting()) {
            Intent guiIntent = new Intent();
            guiIntent.setAction(CommonConstants.VIDEO_ACTION);
            guiIntent.putExtra(CommonConstants.EPISODE_AUDIO_URL, currentEpisode.getAudioUrl());
            guiIntent.setPackage(getPackageName());
            sendBroadcast(guiIntent);
        }

        Intent guiIntent = new Intent();
        guiIntent.setAction(CommonConstants.LOADED_ACTION);
        guiIntent.setPackage(getPackageName());
        sendBroadcast(guiIntent);

        loadArtwork();
    }

    /**
     * Polls the player every 250 ms while it is running, a player exists and the screen is on.
     * Each tick posts a task to handler that broadcasts the position. Every 300 ticks, about 75 s,
     * the task also saves progress.
     */
    public class UpdateThread extends Thread {
        int tickCount = 1;
        private int lastPosition = -1;
        private boolean running = true;

        UpdateThread() {
            // a new thread replaces the one registered as current
            if (currentUpdateThread != null) {
                currentUpdateThread.stopRunning();
                currentUpdateThread = null;
            }
            currentUpdateThread = this;
        }

        synchronized void stopRunning() {
            running = false;
        }

        /**
         * Builds the task run on each tick. While casting, a position of 0 is ignored and the last
         * non-zero position is sent; nothing is sent until a non-zero position has been seen.
         * Locally, the player's position is sent as it is. Cast positions 0, 12,000, 0 broadcast
         * nothing, 12,000, 12,000.
         */
        private Runnable createUpdateTask(final Intent broadcastIntent) {
            return () -> {
                if (tickCount % 300 == 0) {
                    tickCount = 0;
                    saveProgressIfOpen();
                }
                tickCount++;

                if (player != null && player.isCasting()) {
                    final int currentPosition = player.getCurrentPosition();

                    if(currentPosition != 0) {
                        lastPosition = currentPosition;
                    }

                    if(lastPosition == -1) {
                        return;
                    }
                } else if(player != null) { // else not cast
                    lastPosition = player.getCurrentPosition();
                }

                broadcastIntent.putExtra(CommonConstants.ACTUAL_TIME_VALUE_EXTRA, lastPosition);
                broadcastIntent.setPackage(getPackageName());
                sendBroadcast(broadcastIntent);
            };
        }

        /**
         * Once the Realm instance is closed, polling ends instead of saving.
         */
        private void saveProgressIfOpen() {
            if (realm.isClosed()) {
                running = false;
                return;
            }

            saveCurrentEpisodeState();
        }

        void sleepBetweenUpdates() {
            try {
                Thread.sleep(250);
            } catch (InterruptedException e) {
                KLog.d("sleep error");
                e.printStackTrace();
            }
        }

        private Runnable updateTask;

        @Override
        public void run() {
            super.run();

            final Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(CommonConstants.GUI_UPDATE_ACTION);
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            updateTask = createUpdateTask(broadcastIntent);

            if (handler == null) {
                handler = new Handler(Looper.getMainLooper());
            }

            // The loop ends when stopped, when the player is gone or when the screen turns off. A
            // post that throws also ends it.
            while (running && player != null && screenOn) {
                try {
                    handler.post(updateTask);
                } catch (Exception e) {
                    break;
                }
                sleepBetweenUpdates();
            }
            // The static reference is cleared only if no newer thread has already replaced this
            // one.
            if (currentUpdateThread == this) {
                currentUpdateThread = null;
            }
        }
    }

    private Episode currentEpisode;
    public EpisodePlaylist playlist;
    /**
     * Index of currentEpisode within playlist, and the player's window number for it.
     */
    private int episodeIndex;
    private Bitmap artwork;
    private ExoMediaPlayer player;
    CastContext castContext;

    private MediaSessionConnector sessionConnector;
    private MediaControllerCompat mediaController;

    /**
     * Builds session metadata. Artist, album, title, art URI and ID come from the episode. The
     * duration comes from the player, or from the stored value while the player's duration is
     * negative, and is included only when above 0. The artwork bitmap is added too. Returns null
     * with no valid episode or a closed Realm. Running out of memory while adding the bitmap is
     * caught, and the metadata is built without it.
     */
    private MediaMetadataCompat createMediaMetadata(Player player) {
        KLog.d();
        if (currentEpisode == null || !currentEpisode.isValid() || realm.isClosed()) {
            return null;
        }
        long totalTime;
        if (player.getDuration() < 0) {
            totalTime = currentEpisode.getDurationTime();
        } else {
            totalTime = player.getDuration();
        }
        MediaMetadataCompat.Builder metaBuilder = new MediaMetadataCompat.Builder();
        metaBuilder
                .putString(MediaMetadataCompat.METADATA_KEY_ARTIST,
                        currentEpisode.getPodcast().getArtistName());
        metaBuilder
                .putString(MediaMetadataCompat.METADATA_KEY_ALBUM,
                        currentEpisode.getPodcast().getCollectionName());
        metaBuilder
                .putString(MediaMetadataCompat.METADATA_KEY_TITLE, currentEpisode.getTitle());
        metaBuilder
                .putString(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI, currentEpisode.getImageUrl());
        metaBuilder
                .putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, currentEpisode.realmGet$id());

        if (totalTime > 0) {
            metaBuilder.putLong(MediaMetadataCompat.METADATA_KEY_DURATION, totalTime);
        }

        try {
            metaBuilder.putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, artwork != null ? artwork : null);
        } catch (OutOfMemoryError e) {
            KLog.e("oom");
        }
        return metaBuilder.build();
    }

    /**
     * Builds the media-style notification. With no current episode, a minimal notification titled
     * with the no-connection string is returned; otherwise a managed episode is first detached
     * from Realm. Tapping opens MenuActivity with PlayerActivity on top, carrying the playlist,
     * index and duration. The rewind, play-or-pause and fast forward actions start this service
     * with their own actions, and all three show in compact view. The cancel button sends
     * DELETE_ACTION, and the notification times out after 15 minutes.
     */
    private Notification buildNotification() {

        if (currentEpisode == null) {
            NotificationCompat.Builder emptyBuilder = new NotificationCompat.Builder(this, "media_playback_channel");
            emptyBuilder.setSmallIcon(R.drawable.ic_exo_controls_rewind);
            emptyBuilder.setContentTitle(getString(R.string.noInternetConnectionTitle));
            emptyBuilder.setOngoing(player != null && player.isPlaying());
            emptyBuilder.setContentText("");

            emptyBuilder.setSmallIcon(R.drawable.ic_exo_controls_rewind);

            return emptyBuilder.build();
        }


        if (currentEpisode.isManaged()) {
            if (currentEpisode.getRealm() != null && currentEpisode.isValid()) {
                currentEpisode = currentEpisode.getRealm().copyFromRealm(currentEpisode);
            }
        }

        Intent mainAppIntent = new Intent(this, MenuActivity.class);
        mainAppIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

        int flags;
        // FLAG_IMMUTABLE is added from API 23, the first level where it exists.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            //noinspection WrongConstant
            flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        } else {
            flags = PendingIntent.FLAG_UPDATE_CURRENT;
        }
        Intent playerIntent = new Intent(this, PlayerActivity.class);
        playerIntent.setAction(CommonConstants.NOTIFICATION_ACTION);
        playerIntent.putExtra(CommonConstants.EPISODES_EXTRA, playlist);
        playerIntent.putExtra(CommonConstants.EPISODE_NUM_EXTRA, episodeIndex);
        playerIntent.putExtra(CommonConstants.TOTAL_TIME_VALUE_EXTRA, player != null ? player.getDuration() : 0);

        PendingIntent contentIntent = PendingIntent.getActivities(this,
                55,
                new Intent[]{mainAppIntent, playerIntent},
                flags);

        Intent backMediaIntent = new Intent(this, URLPlayerService.class);
        backMediaIntent.setAction(CommonConstants.MINUS_TIME_ACTION);
        PendingIntent prevIntent = PendingIntent.getService(this, 0, backMediaIntent, flags);

        Intent deleteIntent = new Intent(this, URLPlayerService.class);
        deleteIntent.setAction(CommonConstants.DELETE_ACTION);
        PendingIntent delIntent = PendingIntent.getService(this, 0, deleteIntent, flags);

        Intent fwdMediaIntent = new Intent(this, URLPlayerService.class);
        fwdMediaIntent.setAction(CommonConstants.PLUS_TIME_ACTION);
        PendingIntent nxtIntent = PendingIntent.getService(this, 0, fwdMediaIntent, flags);

        PendingIntent playPauseIntent;

        // The middle action depends on the current play state, which is why the notification is
        // rebuilt whenever that state changes.
        if (player != null && player.isPlaying()) {
            Intent pauseIntent = new Intent(this, URLPlayerService.class);
            pauseIntent.setAction(CommonConstants.PAUSE_ACTION);
            playPauseIntent = PendingIntent.getService(this, 0, pauseIntent, flags);
        } else {
            Intent playIntent = new Intent(this, URLPlayerService.class);
            playIntent.setAction(CommonConstants.PLAY_ACTION);
            playPauseIntent = PendingIntent.getService(this, 0, playIntent, flags);
        }

        int backDrawable = R.drawable.ic_exo_controls_rewind_rounded;
        int forwardDrawable = R.drawable.ic_exo_controls_fastforward_rounded;

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "media_playback_channel");

        builder.addAction(backDrawable, "Rewind", prevIntent);

        if (player != null && player.isPlaying()) {
            builder.addAction(R.drawable.pause_arrow, "Pause", playPauseIntent);
        } else {
            builder.addAction(R.drawable.play_arrow, "Play", playPauseIntent);
        }

        builder.addAction(forwardDrawable, "Fast forward", nxtIntent);

        builder
                .setSmallIcon(R.drawable.ic_exo_controls_rewind)
                .setStyle(new MediaStyle()
                .setShowActionsInCompactView(0, 1, 2)
                .setCancelButtonIntent(delIntent)
                .setShowCancelButton(true)
                .setMediaSession(mediaSession.getSessionToken()))
                .setCategory(Notification.CATEGORY_TRANSPORT)
                .setVisibility(Notification.VISIBILITY_PUBLIC)
                .setShowWhen(false)
                .setTimeoutAfter(TimeUnit.MINUTES.toMillis(15))
                .setColor(CommonOperations.getColorAccent(this))
                .setContentIntent(contentIntent)
                .setContentTitle(currentEpisode.getTitle())
                .setContentText(currentEpisode.getPodcast().getCollectionName())
                .setSmallIcon(R.drawable.ic_exo_controls_rewind)
                .setWhen(0)
                .setAutoCancel(false)
                .setLargeIcon(artwork);

        // From API 31, the notification is shown at once instead of after the platform's
        // foreground service delay.
        if (Build.VERSION.SDK_INT >= 31) {
            builder.setForegroundServiceBehavior(NotificationCompat.FOREGROUND_SERVICE_IMMEDIATE);
        }

        Notification notification;
        try {
            notification = builder.build();
        } catch (NullPointerException e) {
            handlePlayerError(e);
            return null;
        }
        notification.contentIntent = contentIntent;
        return notification;
    }

    public Episode getCurrentEpisode() {
        return currentEpisode;
    }

    public EpisodePlaylist getEpisodes() {
        return playlist;
    }

    public ZenveRa getPlayer() {
        return player;
    }

    public EpisodePlaylist getPlaylist() {
        return playlist;
    }

    public int getSectionNum() {
        return episodeIndex;
    }

    public boolean getSkipSilence() {
        return skipSilence;
    }

    public int getTime() {
        if (player != null) {
            return player.getCurrentPosition();
        }
        return 0;

    }

    public int getTotalTime() {
        if (player != null) {
            return (int) player.getDuration();
        }
        return 0;
    }

    public float getVolumeBoostDb() {
        return volumeBoostDb;
    }

    public boolean isPlaying() {
        if (player == null) {
            return false;
        }
        return player.isPlaying();
    }

    /**
     * Setup order matters. Realm opens before anything reads stored data, the notification channel
     * exists before any notification is built, and the session is created before player creation
     * finishes, because initMediaSessionConnector needs both the player and the session.
     */
    @SuppressLint("UnspecifiedRegisterReceiverFlag")
    @Override
    public void onCreate() {
        super.onCreate();
        crashLog("URLPlayerService onCreate");

        packageValidator = new PackageValidator(this);
        musicProvider = new MusicProvider();

        initRealm();

        analytics = FirebaseAnalytics.getInstance(this);
        analytics.logEvent("service_created", null);
        analytics.logEvent("play_episode", null);


        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createNotificationChannel();
        }

        registerReceivers();

        initMediaSession2();

        createPlayerAsync(this::initMediaSessionConnector);
    }

    /**
     * Media browser clients binding with SERVICE_INTERFACE get the browser binder. Any other bind
     * gets URLPlayerBinder, which gives direct access to this service.
     */
    @Override
    public IBinder onBind(Intent intent) {
        if (SERVICE_INTERFACE.equals(intent.getAction())) {
            return super.onBind(intent);
        } else {
            return binder;
        }
    }

    /**
     * Saves the position before the player is released, because saving reads the position from the
     * player. It then drops the foreground state, receivers, session, Realm, data manager,
     * loudness effect and sleep timer, and shuts down the artwork executor, waiting up to 1 s for
     * a pending write.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        destroyed = true;

        KLog.d("service onDestroy");

        saveCurrentEpisodeState();
        releasePlayer();
        stopForegroundNotification();

        try {
            unregisterReceiver(audioJackReceiver);
            unregisterReceiver(screenStateReceiver);
            unregisterReceiver(downloadStateReceiver);
        } catch (Exception e) {
            KLog.w("Receiver not registered.");
        }
        if (mediaSession != null) {
            mediaSession.setActive(false);
            mediaSession.release();
        }

        realm.close();

        UserDataManager.getInstance(this).finishInstance();

        if (loudnessEnhancer != null) {
            loudnessEnhancer.release();
        }

        if (sleepTimer != null) {
            sleepTimer.cancel();
        }

        if (executor != null) {
            executor.shutdown();
            try {
                if (!executor.awaitTermination(1, TimeUnit.SECONDS)) {
                    executor.shutdownNow();
                }
            } catch (InterruptedException e) {
                executor.shutdownNow();
            }
        }
    }

    /**
     * Picks the browse root. A request for recent items gets the recent root. Callers the
     * validator rejects, and any caller before the validator exists, get an empty root. For one
     * particular client package, an accepted connection also restores the last playlist when
     * nothing is loaded, and makes sure a player exists.
     */
    @Nullable
    @Override
    public BrowserRoot onGetRoot(@NonNull String clientPackageName, int clientUid, @Nullable Bundle rootHints) {

        KLog.d();
        crashLog("onGetRoot");
        if (rootHints != null && rootHints.getBoolean(BrowserRoot.EXTRA_RECENT)) {
            Bundle extras = new Bundle();
            extras.putBoolean(BrowserRoot.EXTRA_RECENT, true);
            KLog.d(clientPackageName + " -> onGetRoot BrowserRoot.EXTRA_RECENT");
            return new BrowserRoot(MEDIA_ID_RECENT, extras);
        }

        if (packageValidator == null) {
            return new MediaBrowserServiceCompat.BrowserRoot(MEDIA_ID_EMPTY_ROOT, null);
        }

        if (packageValidator.isCallerAllowed(this, clientPackageName, clientUid)) {
            CarHelper.isValidCarPackage(clientPackageName);

            if(clientPackageName.equals("com.google.android.projection.gearhead")) {
                if(player == null || player.getWindowCount() == 0 || playlist == null || playlist.getEpisodes().isEmpty()) {
                    playlist = restoreLastPlaylist();
                }
                ensurePlayer();
            }
            return new MediaBrowserServiceCompat.BrowserRoot(MEDIA_ID_ROOT, null);
        } else {
            return new MediaBrowserServiceCompat.BrowserRoot(MEDIA_ID_EMPTY_ROOT, null);
        }
    }

    /**
     * An empty root gets an empty list; every other parent ID is answered by musicProvider.
     */
    @Override
    public void onLoadChildren(@NonNull String parentId, @NonNull Result<List<MediaBrowserCompat.MediaItem>> result) {
        KLog.d(parentId);
        if (MEDIA_ID_EMPTY_ROOT.equals(parentId)) {
            result.sendResult(new ArrayList<>());
        } else if (musicProvider.isInitialized()) {
            result.sendResult(musicProvider.getChildren(parentId, this));
        } else {
            result.sendResult(musicProvider.getChildren(parentId, this));
        }
    }

    /**
     * Command entry point for intents from the startAction helpers, notification actions and media
     * buttons. A null intent stops the service. A media button, or any start while not in the
     * foreground, first puts the service in the foreground. An intent with EPISODES_EXTRA loads a
     * playlist; otherwise the action runs against the current or restored playlist, and media
     * button events are handled last.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        crashLog("onStartCommand - " + intent);
        KLog.d("onStartCommand - " + intent);

        if (intent == null) {
            stopSelf();
            return START_STICKY_COMPATIBILITY;
        }

        KLog.d("isForegroundService = " + isForeground);

        if (Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction()) || !isForeground) {
            startForegroundNotification();
        }

        if(handler == null) {
            handler = new Handler();
        }

        if(intent.getAction() != null) {
            // STOP_SERVICE_ACTION pauses, leaves the foreground and stops, with no further work.
            if(intent.getAction().equals("STOP_SERVICE_ACTION")) {
                pause();
                stopForegroundNotification();
                KLog.d("stopForeground");
                stopSelf();
                return START_NOT_STICKY;
            }
        }



        if (intent.hasExtra(CommonConstants.EPISODES_EXTRA)) {
            KLog.d("intent.hasExtra(CommonConstants.EPISODES_EXTRA)");
            if (realm.isClosed()) {
                initRealm();
            }
            // If the same playlist and index are already loaded, nothing is reloaded. The UI gets
            // the current state, the position is saved and the notification is refreshed.
            if (playlist != null && player != null && player.getWindowCount() != 0 && playlist.isValid() && playlist.equals(intent.getExtras().get(CommonConstants.EPISODES_EXTRA))
                    && episodeIndex == intent.getIntExtra(CommonConstants.EPISODE_NUM_EXTRA, 0)) {
                sendTimeBroadcast(playbackPosition);
                sendInfoBroadcast(false);
                if (currentEpisode == null) {
                    currentEpisode = playlist.getEpisodes().get(episodeIndex);
                }
                refreshCurrentEpisode();
                saveCurrentEpisodeState();
                updateNotification();
                return START_NOT_STICKY;
            }
            // A new playlist replaces the old one. The previous episode's position is saved only
            // if it was playing. The start position is the episode's saved resume time unless
            // TIME_NUM_EXTRA overrides it. Playback starts unless IS_PLAYING_EXTRA is false.
            playlist = (EpisodePlaylist) intent.getExtras().get(CommonConstants.EPISODES_EXTRA);
            episodeIndex = intent.getIntExtra(CommonConstants.EPISODE_NUM_EXTRA, 0);

            refreshDownloadStates();

            CommonOperations.crashLog("playlist.size - " + playlist.getEpisodes().size());

            episodeCompleted = false;

            if (currentEpisode != null && player != null && player.isPlaying()) {
                saveCurrentEpisodeState();
            }
            currentEpisode = playlist.getEpisodes().get(episodeIndex);
            refreshCurrentEpisode();

            crashLog("currentEpisode - " + currentEpisode);

            playbackPosition = UserDataManager.getInstance(this).getUserEpisodeDataTime(currentEpisode);

            if(intent.hasExtra(CommonConstants.TIME_NUM_EXTRA))     {
                playbackPosition = intent.getIntExtra(CommonConstants.TIME_NUM_EXTRA, playbackPosition);
            }

            shouldPlay = intent.getBooleanExtra(CommonConstants.IS_PLAYING_EXTRA, true);

            preparePlayerSource();
            loadArtwork();

            return START_STICKY_COMPATIBILITY;
        }

        UserDataManager.getInstance(this).getAllPodcasts();

        // All other actions need a non-empty playlist, restored from storage when none is loaded;
        // without one they are ignored.
        if(intent.getAction() != null) {
            if(playlist == null) {
                playlist = restoreLastPlaylist();
            }

            if(playlist != null && !playlist.getEpisodes().isEmpty()) {
                switch (intent.getAction()) {
                    case CommonConstants.PLAY_ACTION:
                        play();
                        break;
                    case CommonConstants.PAUSE_ACTION: {
                        pause();
                        break;
                    }

                    case CommonConstants.PLUS_TIME_ACTION: {
                        fastForward();
                        break;
                    }
                    case CommonConstants.MINUS_TIME_ACTION: {
                        rewind();
                        break;
                    }
                    // The notification's cancel button: the UI is told, playback pauses, the
                    // position is saved, the player is released and the service stops.
                    case CommonConstants.DELETE_ACTION: {
                        crashLog("CommonConstants.DELETE_ACTION");
                        Intent guiIntent = new Intent();
                        guiIntent.setAction(CommonConstants.DELETE_ACTION);
                        guiIntent.setPackage(getPackageName());
                        sendBroadcast(guiIntent);

                        pause();

                        saveCurrentEpisodeState();
                        releasePlayer();

                        stopSelf();

                        return START_NOT_STICKY;
                    }

                    case CommonConstants.GET_DATA_ACTION: {
                        sendInfoBroadcast(true);
                        updateNotification();
                        return START_NOT_STICKY;
                    }

                    // SET_TIME_ACTION carries milliseconds. startActionSetTime converts from
                    // seconds, so 90 arrives as 90,000.
                    case CommonConstants.SET_TIME_ACTION: {
                        playbackPosition = intent.getIntExtra(CommonConstants.TIME_NUM_EXTRA, 0);
                        seekTo(playbackPosition);
                        break;
                    }
                    case CommonConstants.NEXT_ACTION: {
                        skipToNext();
                        break;
                    }
                    case CommonConstants.PREVIOUS_ACTION: {
                        skipToPrevious();
                        break;
                    }
                    case CommonConstants.TIMER_ACTION: {
                        Bundle extras = intent.getExtras();
                        setTimer(extras.getInt(CommonConstants.TIMER_EXTRA));
                        break;
                    }
                    case ACTION_SET_LOUDNESS: {
                        // A missing extra defaults to a 1 dB boost.
                        int dB = intent.getIntExtra(EXTRA_PARAM1, 1);
                        try {
                            applyLoudness(dB);
                        } catch (Exception | Error e) {
                            // loudness failures are ignored
                        }
                        break;
                    }
                    case ACTION_SET_SKIP_SILENCE: {
                        skipSilence = intent.getBooleanExtra(EXTRA_PARAM1, false);
                        setSkipSilence(skipSilence);
                        break;
                    }
                    case "SET_SPEED_ACTION": {
                        setPlaybackSpeed(intent.getFloatExtra(EXTRA_PARAM1, 1.0f));
                        break;
                    }
                }
            }
        }

        // Media button intents make sure the service is in the foreground and a player exists,
        // restoring the last playlist if needed. On key release, the play/pause and play keys
        // start playback when it is not already playing. Any other key is sent to the session as
        // play followed by pause.
        if(Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction())) {
            crashLog("action for ACTION_MEDIA_BUTTON");
            if(!isForeground) {
                startForegroundNotification();
            }
            updateNotification();
            if(player == null) {
                if(playlist == null || playlist.getEpisodes().isEmpty()) {
                    playlist = restoreLastPlaylist();
                }
                ensurePlayer();
            } else {
                KLog.d("handleintent mediabuttonreceiver " + player.getWindowCount());
            }
            try {
                KeyEvent keyEvent = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);

                if (keyEvent.getKeyCode() != KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE && keyEvent.getKeyCode() != KeyEvent.KEYCODE_MEDIA_PLAY) {
                    if (keyEvent.getAction() == KeyEvent.ACTION_UP) {
                        KLog.d();
                        mediaController.getTransportControls().play();
                        mediaController.getTransportControls().pause();
                    }
                }
                if(keyEvent.getKeyCode() == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE || keyEvent.getKeyCode() == KeyEvent.KEYCODE_MEDIA_PLAY) {
                    if(keyEvent.getAction() == KeyEvent.ACTION_UP) {
                        KLog.d();
                        if(!isPlaying()) {
                            mediaController.getTransportControls().play();
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return START_NOT_STICKY;
        }

        if(playlist != null && currentEpisode != null) {
            updateNotification();
        }
        return START_NOT_STICKY;
    }

    /**
     * Pauses and informs the UI. Position polling stops unless casting, in which case it
     * continues. With auto-rewind on, local playback steps back 2 s, so 60,000 ms becomes 58,000.
     * shouldPlay is cleared last.
     */
    public void pause() {
        crashLog("pause()");
        if (player == null) {
            return;
        }
        Intent guiIntent = new Intent();
        guiIntent.setPackage(getPackageName());
        guiIntent.setAction(CommonConstants.PAUSE_ACTION);
        sendBroadcast(guiIntent);

        if(!player.isCasting()) {
            stopUpdateThread();
        }

        player.pause();

        if (PreferenceDataManager.isAutoRewind(this) && !player.isCasting()) {
            seekTo(player.getCurrentPosition() - 2000);
        }

        updateNotification();

        shouldPlay = false;
    }

    /**
     * Starts or resumes playback. Without a player, one is created first; with nothing loaded, the
     * playlist is loaded into the player. A position within 5 ms of the end restarts from 0; for
     * example, 599,996 of 600,000. Polling then starts, the UI is told and the notification is
     * rebuilt.
     */
    public void play() {
        crashLog("play()");

        KLog.d("playPlayer " + player);
        if (player == null) {
            crashLog("play() !isPrepared");
            ensurePlayer();
        }

        if (player.getWindowCount() == 0) {
            if(playlist != null && playlist.getEpisodes().size() > 0) {
                preparePlayerSource();
                loadArtwork();
            }
        }

        if (player.getCurrentPosition() >= player.getDuration() - 5 && player.getDuration() > 0) {
            seekTo(0);
        }

        episodeCompleted = false;
        player.play();
        startUpdateThread();

        Intent guiIntent = new Intent();
        guiIntent.setPackage(getPackageName());
        guiIntent.setAction(CommonConstants.PLAY_ACTION);
        sendBroadcast(guiIntent);

        updateNotification();

        shouldPlay = true;
    }

    /**
     * Broadcasts GET_DATA_ACTION with state for the UI. Without a player, only a not-playing flag
     * is sent, plus the saved position and stored duration when the position was 0 and had to be
     * looked up. With a player and an episode, it sends the index, position, total time, titles
     * and cover URL. The total time is the player's duration when known and not idle, and the
     * stored duration otherwise. While buffering, playing is reported from shouldPlay. With
     * updateVideo, a show-video or hide-video notice is also sent.
     */
    public void sendInfoBroadcast(boolean updateVideo) {
        if (player == null) {
            KLog.d("sendInfoBroadcast");
            final Intent guiIntent = new Intent();
            guiIntent.setAction(CommonConstants.GET_DATA_ACTION);
            guiIntent.putExtra(CommonConstants.IS_PLAYING_EXTRA, false);
            KLog.d(guiIntent.getBooleanExtra("sendInfoBroadcast " + CommonConstants.IS_PLAYING_EXTRA, true));

            if(currentEpisode != null) {
                if(playbackPosition == 0) {
                    try {
                        playbackPosition = UserDataManager.getInstance(this).getUserEpisodeDataTime(currentEpisode);
                    } catch (Exception e) {
                        return;
                    }
                    guiIntent.putExtra(CommonConstants.ACTUAL_TIME_VALUE_EXTRA, playbackPosition);
                    guiIntent.putExtra(CommonConstants.TOTAL_TIME_VALUE_EXTRA, currentEpisode.getDurationTime());
                }
            }
            guiIntent.setPackage(getPackageName());
            sendBroadcast(guiIntent);
            return;
        }
        if(currentEpisode == null) {
            return;
        }

        long totalTime;
        if (player.getDuration() > 0 && player.getCurrentPlayer().getPlaybackState() != Player.STATE_IDLE) {
            totalTime = player.getDuration();
        } else {
            totalTime = currentEpisode.getDurationTime();
        }

        final Intent guiIntent = new Intent();
        guiIntent.setAction(CommonConstants.GET_DATA_ACTION);
        guiIntent.putExtra(CommonConstants.EPISODE_NUM_EXTRA, episodeIndex);
        if(player.getWindowCount() != 0) {
            guiIntent.putExtra(CommonConstants.IS_PLAYING_EXTRA, player.isPlaying() && playerPrepared);

            if(player.getCurrentPlayer().getPlaybackState() == Player.STATE_BUFFERING) {
                guiIntent.putExtra(CommonConstants.IS_PLAYING_EXTRA, shouldPlay);
            } else {
                guiIntent.putExtra(CommonConstants.IS_PLAYING_EXTRA, player.isPlaying() && playerPrepared);
            }

            guiIntent.putExtra(CommonConstants.ACTUAL_TIME_VALUE_EXTRA, player.getCurrentPosition());
        } else {
            guiIntent.putExtra(CommonConstants.ACTUAL_TIME_VALUE_EXTRA, playbackPosition);
            guiIntent.putExtra(CommonConstants.IS_PLAYING_EXTRA, false);
        }

        guiIntent.putExtra(CommonConstants.TOTAL_TIME_VALUE_EXTRA, totalTime);
        guiIntent.putExtra(CommonConstants.TRACK_EXTRA, currentEpisode.getTitle());
        guiIntent.putExtra(CommonConstants.TITLE_EXTRA, currentEpisode.getPodcast().getCollectionName());

        guiIntent.putExtra(CommonConstants.COVER_URL_EXTRA, currentEpisode.getImageUrl());

        guiIntent.setPackage(getPackageName());
        sendBroadcast(guiIntent);

        if (updateVideo && currentEpisode.isValid()) {

            if(player.hasVideo()) {
                KLog.e(currentEpisode);
            }

            final Intent videoIntent;
            if(player.hasVideo() && !player.isCasting()) {
                KLog.w("kji " + currentEpisode);
                videoIntent = new Intent();
                videoIntent.setAction(CommonConstants.VIDEO_ACTION);
            } else {
                videoIntent = new Intent();
                videoIntent.setAction(CommonConstants.HIDE_VIDEO_ACTION);
            }

            videoIntent.putExtra(CommonConstants.EPISODE_AUDIO_URL, currentEpisode.getAudioUrl());

            videoIntent.setPackage(getPackageName());
            sendBroadcast(videoIntent);
        }
    }

    /**
     * Pending sleep timer. It is cancelled when replaced and in onDestroy.
     */
    private Timer sleepTimer;

    /**
     * Replaces any running sleep timer; a negative value only cancels it. Otherwise PauseTimerTask
     * is scheduled after sleepTime ms, with a handler on the calling thread's looper.
     */
    public void setTimer(int sleepTime) {
        KLog.i("setTimer - " + sleepTime);
        if (sleepTimer != null) {
            sleepTimer.cancel();
        }
        if (sleepTime < 0) {
            return;
        }
        sleepTimer = new Timer();
        Handler looper = new Handler(Looper.myLooper());
        sleepTimer.schedule(new PauseTimerTask(this, looper), sleepTime);
    }

    /**
     * Lets in-app clients that bind get this service instance directly.
     */
    public class URLPlayerBinder extends Binder {
        public URLPlayerService getService() {
            return URLPlayerService.this;
        }
    }

    /**
     * Pauses when audio is about to switch to the speaker, such as when headphones are unplugged.
     */
    public final class AudioJackReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intent.getAction())) {
                pause();
            }
        }
    }

    /**
     * Screen off sets screenOn to false and stops polling. Screen on restarts polling only while
     * playing.
     */
    private final class ScreenStateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction() != null) {
                if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
                    screenOn = true;
                    if (player != null && player.isPlaying()) {
                        startUpdateThread();
                    }
                } else if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
                    screenOn = false;
                    stopUpdateThread();
                }
            }
        }
    }

    /**
     * When a playlist entry's download state changes, that entry is replaced with the fresh stored
     * episode, and so is the current episode if its ID matches. For any state other than 1, the
     * position is kept and ensurePlayer reloads the sources, which switches that entry between the
     * local file and the stream. Only the first matching entry is handled.
     */
    public final class DownloadedStateChangedReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(playlist == null || playlist.getEpisodes() == null) return;
            if(intent.hasExtra("sanoty.podcastgo.EPISODE_ID_EXTRA")) {
                int state = intent.getIntExtra("sanoty.podcastgo.EPISODE_STATE_EXTRA", 0);
                Episode episode = UserDataManager.getInstance(context).getEpisodeDataByID(intent.getStringExtra("sanoty.podcastgo.EPISODE_ID_EXTRA"));
                if(episode == null || !episode.isValid()) return;
                for(int i = 0; i < playlist.getEpisodes().size(); i++) {
                    Episode episodeFromPlaylist = URLPlayerService.this.playlist.getEpisodes().get(i);
                    if(episodeFromPlaylist != null && episodeFromPlaylist.isValid() && episodeFromPlaylist.realmGet$id().equals(episode.realmGet$id())) {

                        if(URLPlayerService.this.currentEpisode.realmGet$id().equals(episode.realmGet$id())) {
                            URLPlayerService.this.currentEpisode = episode;
                        }
                        URLPlayerService.this.playlist.getEpisodes().set(i, episode);

                        // state 1 is still downloading; otherwise rebuild the player source
                        if(state != 1 && URLPlayerService.this.player != null) {
                            playbackPosition = URLPlayerService.this.player.getCurrentPosition();
                            ensurePlayer();
                        }
                        return;
                    }
                }
            }
        }
    }


    /**
     * The channel ID must match the one buildNotification uses. The channel has high importance,
     * no badge and is visible on the lock screen. onCreate calls this only from API 26, where
     * channels exist.
     */
    private void createNotificationChannel() {
        NotificationManager notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);


        NotificationChannel notificationChannel = new NotificationChannel("media_playback_channel",
                                                                            "Media playback",
                                                                            NotificationManager.IMPORTANCE_HIGH);
        notificationChannel.setDescription("Media playback controls");
        notificationChannel.setShowBadge(false);
        notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        notificationManager.createNotificationChannel(notificationChannel);
    }

    /**
     * Asks the service to rebroadcast its state and refresh its notification.
     */
    public static void startActionBroadcastServiceData(Context context) {
        final Intent serviceIntent = new Intent(context, URLPlayerService.class);
        serviceIntent.setAction(CommonConstants.GET_DATA_ACTION);
        context.startService(serviceIntent);
    }

    private static final String ACTION_SET_LOUDNESS = "ACTION_SET_LOUDNESS";
    private static final String EXTRA_PARAM1 = "EXTRA_PARAM1";

    /**
     * Sets the loudness boost in dB; 0 removes it.
     */
    public static void startActionEnhanceLoudness(Context context, int dB) {
        final Intent serviceIntent = new Intent(context, URLPlayerService.class);
        serviceIntent.setAction(ACTION_SET_LOUDNESS);
        serviceIntent.putExtra(EXTRA_PARAM1, dB);
        context.startService(serviceIntent);
    }

    /**
     * Sends a playlist to the service for playback from sectionNum. A Realm-managed playlist is
     * copied out first, so it can be trimmed and put in the intent. Lists over 35 entries are cut
     * to at most 10 before and 24 after the chosen one: 100 entries at index 50 keep entries 40 to
     * 74, and the index becomes 10. If a plain start throws IllegalStateException, it is retried
     * as a foreground service start.
     */
    public static void startActionSetPlaylist(Context context, final EpisodePlaylist playlist, final int sectionNum, final boolean shouldPlay) {
        EpisodePlaylist playlist2 = playlist;

        if(playlist2.isManaged() && playlist2.getRealm() != null && playlist2.isValid()) {
            playlist2 = playlist2.getRealm().copyFromRealm(playlist2);
        }

        int trimmedSectionNumber = sectionNum;
        if (playlist2.getEpisodes().size() > 35) {
            Episode episode = playlist2.getEpisodes().get(sectionNum);

            int start = Math.max(sectionNum - 10, 0);
            int end = Math.min(sectionNum + 25, playlist2.getEpisodes().size());

            playlist2.setEpisodes(playlist2.getEpisodes().subList(start, end));
            trimmedSectionNumber = playlist2.getEpisodes().indexOf(episode);
        }

        final Intent serviceIntent = new Intent(context.getApplicationContext(), URLPlayerService.class);
        serviceIntent.setAction(CommonConstants.SET_EPISODE_ACTION);
        serviceIntent.putExtra(CommonConstants.EPISODES_EXTRA, playlist2);
        serviceIntent.putExtra(CommonConstants.EPISODE_NUM_EXTRA, trimmedSectionNumber);
        serviceIntent.putExtra(CommonConstants.IS_PLAYING_EXTRA, shouldPlay);
        try {
            context.startService(serviceIntent);
        } catch (IllegalStateException e) {
            ContextCompat.startForegroundService(context, serviceIntent);
        }
    }

    private static final String ACTION_SET_SKIP_SILENCE = "ACTION_SET_SKIP_SILENCE";
    /**
     * Sets playback speed; a null context is ignored.
     */
    public static void startActionSetSpeedRate(Context context, float speedRate) {
        if (context == null) {
            return;
        }
        final Intent serviceIntent = new Intent(context, URLPlayerService.class);
        serviceIntent.setAction("SET_SPEED_ACTION");
        serviceIntent.putExtra(EXTRA_PARAM1, speedRate);
        context.startService(serviceIntent);
    }

    /**
     * Takes the time in seconds; the service receives milliseconds.
     */
    public static void startActionSetTime(Context context, int time) {
        KLog.d("startActionSetTime");
        final Intent serviceIntent = new Intent(context, URLPlayerService.class);
        serviceIntent.setAction(CommonConstants.SET_TIME_ACTION);
        serviceIntent.putExtra(CommonConstants.TIME_NUM_EXTRA, time * 1000);
        context.startService(serviceIntent);
    }

    public static void startActionSkipSilence(Context context, boolean enabled) {
        final Intent serviceIntent = new Intent(context, URLPlayerService.class);
        serviceIntent.setAction(ACTION_SET_SKIP_SILENCE);
        serviceIntent.putExtra(EXTRA_PARAM1, enabled);
        context.startService(serviceIntent);
    }

    public static void startActionStopService(Context context) {
        KLog.d("startActionSetTime");
        final Intent serviceIntent = new Intent(context, URLPlayerService.class);
        serviceIntent.setAction("STOP_SERVICE_ACTION");
        context.startService(serviceIntent);
    }

    /**
     * Reconciles the playlist with storage before loading. Each entry gets its stored duration
     * inside a transaction, and entries whose Realm object is no longer valid are replaced by the
     * stored copy. The playlist is then saved, and if no episode is current, the first becomes
     * current. With no current episode or no audio URL, the service stops and false is returned,
     * so callers skip loading sources.
     */
    private boolean preparePlaylistForPlayback() {
        ListIterator<Episode> listIterator = playlist.getEpisodes().listIterator();
        while(listIterator.hasNext()) {
            Episode brokenEpisode = listIterator.next();
            Episode managedEpisode = UserDataManager.getInstance(this).getEpisodeData(brokenEpisode);
            if(managedEpisode != null) {
                if(!realm.isClosed()) {
                    realm.executeTransaction(realm -> {
                        brokenEpisode.setDurationTime(managedEpisode.getDurationTime());
                    });
                }
            }
            if(!brokenEpisode.isValid()) {
                listIterator.set(managedEpisode);
                KLog.e("repleace");
            }
        }

        UserDataManager.getInstance(this).savePlaylist(playlist);

        analytics.logEvent("player_create", null);

        if (currentEpisode == null && playlist != null && !playlist.getEpisodes().isEmpty()) {
            currentEpisode = playlist.getEpisodes().get(0);
        }

        if (currentEpisode == null || currentEpisode.getAudioUrl() == null) {
            KLog.w("stopself");
            crashLog("stopself #" + new Exception().getStackTrace()[0].getLineNumber());
            stopSelf();
            return false;
        }

        return true;
    }

    /**
     * Attaches ExoPlayer's MediaSessionConnector once both the player and the session exist. A
     * ForwardingPlayer sends play, pause and setPlayWhenReady to this service's own play and
     * pause, so polling, broadcasts, auto-rewind and the notification follow session commands as
     * well. It also installs the preparer, media button handler, queue navigator, custom actions
     * and metadata provider. A controller callback mirrors session state into broadcasts and the
     * notification.
     */
    private void initMediaSessionConnector() {
        if (player == null || mediaSession == null) {
            return;
        }

        Player forwardingPlayer = new ForwardingPlayer(player.getExoPlayer()) {

            @Override
            public void play() {
                URLPlayerService.this.play();
            }

            @Override
            public void pause() {
                URLPlayerService.this.pause();
            }

            @Override
            public void setPlayWhenReady(boolean playWhenReady) {
                if (!playWhenReady) {
                    URLPlayerService.this.pause();
                } else {
                    URLPlayerService.this.play();
                }
            }
        };


        sessionConnector = new MediaSessionConnector(mediaSession);
        sessionConnector.setPlaybackPreparer(playbackPreparer);

        // On release, the next and previous media keys skip 15 s forward or back instead of
        // changing episode. Returning false also leaves the event to the connector's default
        // handling.
        sessionConnector.setMediaButtonEventHandler((player, mediaButtonEvent) -> {
                    KLog.d();
                    KeyEvent keyEvent = mediaButtonEvent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);

                    if (keyEvent != null && keyEvent.getAction() == KeyEvent.ACTION_UP) {
                        if(keyEvent.getKeyCode() == KeyEvent.KEYCODE_MEDIA_NEXT) {
                            fastForward();
                        }
                        if(keyEvent.getKeyCode() == KeyEvent.KEYCODE_MEDIA_PREVIOUS) {
                            rewind();
                        }
                    }
                    return false;
                }
        );
        KLog.w(sessionConnector);
        KLog.w(forwardingPlayer);
        KLog.w(player);
        sessionConnector.setPlayer(forwardingPlayer);

        // Queue navigation offers only skipping to a queue item. Next and previous here only save
        // the position.
        sessionConnector.setQueueNavigator(new TimelineQueueNavigator(mediaSession) {
            @Override
            public long getSupportedQueueNavigatorActions(@Nullable Player player) {
                return PlaybackStateCompat.ACTION_SKIP_TO_QUEUE_ITEM;
            }

            @Override
            public void onSkipToNext(Player player) {
                KLog.e();
                saveCurrentEpisodeState();
            }

            @Override
            public void onSkipToPrevious(Player player) {
                KLog.e();
                saveCurrentEpisodeState();
            }

            // Describes each player window using the playlist entry at the same index. An index
            // past the end of the playlist is treated as a player error, and a placeholder
            // description is returned.
            @Override
            public MediaDescriptionCompat getMediaDescription(Player player, int windowIndex) {

                if(playlist == null || playlist.getEpisodes() == null) {
                    return new MediaDescriptionCompat.Builder().setMediaId("").setTitle("Podcast Go").build();
                }

                if (windowIndex >= playlist.getEpisodes().size()) {
                    handlePlayerError(new IndexOutOfBoundsException());
                    return new MediaDescriptionCompat.Builder().setMediaId("").setTitle("Podcast Go").build();
                }
                Episode episode = playlist.getEpisodes().get(windowIndex);

                MediaDescriptionCompat.Builder builder = new MediaDescriptionCompat.Builder();
                builder.setMediaId(episode.realmGet$id());
                builder.setTitle(episode.getTitle());
                builder.setSubtitle(episode.getPodcast().getCollectionName());
                builder.setDescription(episode.getPodcast().getArtistName());

                return builder.build();
            }
        });
        sessionConnector.setCustomActionProviders(customActionProviders);
        sessionConnector.setMediaMetadataProvider(player -> createMediaMetadata(player));
        mediaController = new MediaControllerCompat(this, mediaSession.getSessionToken());
        KLog.i("mediasession " + mediaController.getSessionToken());
        mediaController.registerCallback(mediaControllerCallback);
    }



    /**
     * Repeated reports of the same state code are ignored, so the UI and notification refresh only
     * on real transitions. Metadata changes always trigger a refresh.
     */
    private final MediaControllerCompat.Callback mediaControllerCallback =
            new MediaControllerCompat.Callback() {
                private int lastPlaybackState = -1;

                @Override
                public void onPlaybackStateChanged(PlaybackStateCompat state) {
                    Timber.d(state.toString());
                    if(state.getState() == lastPlaybackState) {
                        return;
                    }
                    KLog.d(state);
                    sendInfoBroadcast(false);
                    updateNotification();
                    lastPlaybackState = state.getState();
                    super.onPlaybackStateChanged(state);
                }

                @Override
                public void onMetadataChanged(MediaMetadataCompat metadata) {
                    sendInfoBroadcast(false);
                    updateNotification();
                    super.onMetadataChanged(metadata);
                }
            };

    /**
     * Makes sure a player exists and is loaded. An existing player simply gets the playlist
     * loaded. Otherwise, creation is guarded by playerLock and the creatingPlayer flag, so a
     * reentrant call returns instead of building a second player. After the listeners are
     * installed, a playlist that passes preparePlaylistForPlayback is loaded.
     */
    private void ensurePlayer() {
        if (player != null) {
            preparePlayerSource();
            return;
        }
        if (creatingPlayer) {
            KLog.w("Player creation already in progress");
            return;
        }

        synchronized (playerLock) {

            if (player != null) {
                preparePlayerSource();
                return;
            }

            creatingPlayer = true;
            try {
                crashLog("createPlayer");

                if (realm.isClosed()) {
                    initRealm();
                }

                playerPrepared = false;

                player = new ExoMediaPlayer(this);
                crashLog("player created");
            } finally {
                creatingPlayer = false;
            }
        }
        setupPlayerListeners();

        if(playlist != null) {
            if(preparePlaylistForPlayback()) {
                preparePlayerSource();
            }
        }
    }

    /**
     * Builds the player off the main thread and finishes on handler. If the service has been
     * destroyed, nothing more happens. If a player was created synchronously in the meantime, the
     * new one is released. Otherwise it becomes the player, gets its listeners and is loaded with
     * any playlist. runnable runs in both live cases, and runs at once when a player already
     * exists.
     */
    private void createPlayerAsync(Runnable runnable) {
        crashLog("createPlayerAsync");
        KLog.d("createPlayerAsync");
        if (realm.isClosed()) {
            initRealm();
        }
        if (player == null) {
            playerPrepared = false;
            if (handler == null) {
                handler = new Handler(Looper.getMainLooper());
            }
            new Thread(() -> {
                ExoMediaPlayer created = new ExoMediaPlayer(URLPlayerService.this);
                handler.post(() -> {
                    if(!destroyed) {
                        crashLog("player created async");
                        syncCreateAllowed = true;
                        if (player != null) {
                            created.release();
                            runnable.run();
                            return;
                        }
                        player = created;
                        setupPlayerListeners();
                        runnable.run();

                        if(playlist != null) {
                            if(preparePlaylistForPlayback()) {
                                preparePlayerSource();
                            }
                        }
                    }
                });
            }).start();
        } else {
            runnable.run();

            if(playlist != null) {
                if(preparePlaylistForPlayback()) {
                    preparePlayerSource();
                }
            }
        }
    }

    /**
     * Restores the playlist last stored as selected, together with its saved index and the current
     * episode's resume time, and broadcasts that state. An empty stored playlist, or an index
     * beyond its end, falls back to the unfinished episodes, which may return null.
     */
    private EpisodePlaylist restoreLastPlaylist() {
        EpisodePlaylist managedPlaylist = UserDataManager.getInstance(this).getPlaylist(CommonConstants.SELECTED_PLAYLIST);
        EpisodePlaylist playlist = UserDataManager.getInstance(this).copyFromRealm(managedPlaylist);

        if(playlist == null || playlist.getEpisodes() == null || playlist.getEpisodes().isEmpty()) {
            return loadUnfinishedPlaylist();
        }

        episodeIndex = playlist.getPosition();
        if(episodeIndex > playlist.getEpisodes().size() - 1) {
            return loadUnfinishedPlaylist();
        }
        currentEpisode = playlist.getEpisodes().get(episodeIndex);

        playbackPosition = UserDataManager.getInstance(this).getUserEpisodeDataTime(currentEpisode);

        KLog.d(currentEpisode);
        KLog.d("time = " + playbackPosition);

        sendInfoBroadcast(false);
        return playlist;
    }

    /**
     * Handles fatal playback errors. If the URL of a connection opened on the episode's audio URL
     * contains either of two substrings, that URL is opened in an external activity and the
     * service carries on. Otherwise the error is logged with file details and a toast shows the
     * cause's message, or a generic text, plus a network notice when offline. Playback then
     * pauses, the position is saved, the player is released, the service stops, and ERROR_ACTION
     * is broadcast to the UI.
     */
    private void handlePlayerError(Exception criticalError) {
        KLog.w("criticalError = " + criticalError.toString());
        crashLog("getCollectionId = " + currentEpisode.getPodcast().getCollectionId());
        crashLog(criticalError);

        try {
            HttpURLConnection redirectionCon = (HttpURLConnection) new URL(currentEpisode.getAudioUrl()).openConnection();

            if (redirectionCon.getURL().toString().contains("youtube") || redirectionCon.getURL().toString().contains("kofii")) {
                Intent youtubeIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(currentEpisode.getAudioUrl()));
                youtubeIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                CommonOperations.startActivity(this, youtubeIntent);
                return;

            }
        } catch (Exception e) {
            e.printStackTrace();
        }


        crashLog("criticalError");

        UserDataManager.getInstance(this).getAllPodcasts();

        if (currentEpisode != null) {
            crashLog("currentEpisode = " + currentEpisode);
            crashLog("download status = " + currentEpisode.getDownloadState());
            if (currentEpisode.getFilePath() != null) {
                crashLog("file path = " + currentEpisode.getFilePath());
                File file = new File(currentEpisode.getFilePath());
                crashLog("file exist = " + file.exists());
            }
        }

        crashLog("currrent episode = " + currentEpisode);
        criticalError.printStackTrace();
        crashLog(criticalError);

        if (criticalError.getCause() != null && criticalError.getMessage() != null) {
            try {
                Toast.makeText(this, criticalError.getCause().getMessage(), Toast.LENGTH_LONG).show();
            } catch (IllegalStateException ignored) {
                Toast.makeText(this, R.string.error, Toast.LENGTH_LONG).show();
            }
            analytics.logEvent("criticalError", null);
            crashLog(criticalError.getMessage());

            if (!CommonOperations.isOnline(this)) {
                Toast.makeText(this, getResources().getString(R.string.errorNetworkConn), Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.playbackError, Toast.LENGTH_LONG).show();
        }

        this.pause();
        saveCurrentEpisodeState();
        releasePlayer();

        stopSelf();

        Intent errorIntent = new Intent();
        errorIntent.setAction(CommonConstants.ERROR_ACTION);
        errorIntent.setPackage(getPackageName());
        sendBroadcast(errorIntent);
    }

}
