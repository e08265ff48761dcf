package zenvera;

import android.content.Context;
import android.content.Intent;
import android.media.audiofx.AudioEffect;

import androidx.annotation.OptIn;
import androidx.media3.cast.CastPlayer;
import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.util.UnstableApi;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.exoplayer.upstream.LoadErrorHandlingPolicy;

import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastState;
import com.google.android.gms.cast.framework.CastStateListener;

import java.util.ArrayList;
import java.util.List;

/**
 * A Media3 ExoPlayer with a MediaPlayer-like surface: a playlist of media items, listeners for
 * preparation, completion, track changes, errors and the audio session, and Cast availability.
 * When a Cast session connects, the current item and position move to a CastPlayer, which
 * getCurrentPlayer() then returns and isCasting() reports; when it ends, playback comes back to
 * the ExoPlayer at the Cast player's item and position.
 */
@OptIn(markerClass = UnstableApi.class)
public class ExoMediaPlayer extends ZenveRa {

    public interface OnErrorListener {
        void onError(Exception e, ZenveRa player);
    }

    public interface OnCompletionListener {
        void onCompletion(ZenveRa player);
    }

    public interface OnTrackChangedListener {
        /** isFinished: the previous item played to its end. */
        void onTrackChanged(boolean isFinished);
    }

    public interface OnPreparedListener {
        void onPrepared(ZenveRa player);
    }

    public interface OnAudioSessionIdSetListener {
        void onAudioSessionIdSet(int audioSessionId);
    }

    public interface OnCastAvailabilityChangeListener {
        void onCastAvailabilityChange(boolean isAvailable);
    }

    private final Context context;
    private final ExoPlayer exoPlayer;
    private CastContext castContext;
    private boolean castAvailable;
    private CastPlayer castPlayer;
    private List<MediaItem> castItems = new ArrayList<>();
    private int initialWindowNum;
    // Set by prepare(); the next STATE_READY reports the player as prepared.
    private boolean awaitingPrepared;
    private boolean supportingSystemEqualizer;
    private int previousAudioSessionId;

    private OnErrorListener onErrorListener;
    private OnCompletionListener onCompletionListener;
    private OnTrackChangedListener onTrackChangedListener;
    private OnPreparedListener onPreparedListener;
    private OnAudioSessionIdSetListener onAudioSessionIdSetListener;
    private OnCastAvailabilityChangeListener onCastAvailabilityChangeListener;

    private final CastStateListener castStateListener = state -> updateCastAvailability();

    public ExoMediaPlayer(Context context, CastContext castContext, int backBufferMs,
                          LoadErrorHandlingPolicy loadErrorHandlingPolicy) {
        this.context = context;
        exoPlayer = new ExoPlayer.Builder(context)
                .setLoadControl(MyLoadControlFactory.create(backBufferMs))
                .setMediaSourceFactory(new DefaultMediaSourceFactory(context)
                        .setLoadErrorHandlingPolicy(loadErrorHandlingPolicy))
                .build();
        exoPlayer.addListener(new Player.Listener() {
            @Override
            public void onPlaybackStateChanged(int state) {
                if (state == Player.STATE_READY && awaitingPrepared) {
                    awaitingPrepared = false;
                    if (onPreparedListener != null) onPreparedListener.onPrepared(ExoMediaPlayer.this);
                } else if (state == Player.STATE_ENDED) {
                    if (onCompletionListener != null) onCompletionListener.onCompletion(ExoMediaPlayer.this);
                }
            }

            @Override
            public void onMediaItemTransition(MediaItem mediaItem, int reason) {
                // The first item of a newly set playlist is a track change too (not finished).
                if (onTrackChangedListener != null) {
                    onTrackChangedListener.onTrackChanged(reason == Player.MEDIA_ITEM_TRANSITION_REASON_AUTO);
                }
            }

            @Override
            public void onPlayerError(PlaybackException error) {
                if (onErrorListener != null) onErrorListener.onError(error, ExoMediaPlayer.this);
            }

            @Override
            public void onAudioSessionIdChanged(int audioSessionId) {
                if (supportingSystemEqualizer) {
                    // The system equalizer follows the player to its new session.
                    sendEqualizerBroadcast(AudioEffect.ACTION_CLOSE_AUDIO_EFFECT_CONTROL_SESSION, previousAudioSessionId);
                    sendEqualizerBroadcast(AudioEffect.ACTION_OPEN_AUDIO_EFFECT_CONTROL_SESSION, audioSessionId);
                }
                previousAudioSessionId = audioSessionId;
                if (onAudioSessionIdSetListener != null) onAudioSessionIdSetListener.onAudioSessionIdSet(audioSessionId);
            }
        });
        previousAudioSessionId = exoPlayer.getAudioSessionId();
        setCastContext(castContext);
    }

    public ExoPlayer getExoPlayer() {
        return exoPlayer;
    }

    /** The player that plays: the Cast player while a Cast session is connected, else the ExoPlayer. */
    public Player getCurrentPlayer() {
        return castPlayer != null ? castPlayer : exoPlayer;
    }

    /** Whether playback is on the Cast player. */
    public boolean isCasting() {
        return castPlayer != null;
    }

    /**
     * Keeps the Cast context; whenever Cast availability (a connected Cast session) changes,
     * playback moves to or from the Cast player and the availability listener is told.
     */
    public void setCastContext(CastContext castContext) {
        if (this.castContext != null) {
            this.castContext.removeCastStateListener(castStateListener);
        }
        this.castContext = castContext;
        if (castContext != null) {
            castContext.addCastStateListener(castStateListener);
        }
        updateCastAvailability();
    }

    private void updateCastAvailability() {
        boolean available = castContext != null && castContext.getCastState() == CastState.CONNECTED;
        if (available == castAvailable) return;
        castAvailable = available;
        if (available) {
            startCasting();
        } else {
            stopCasting();
        }
        if (onCastAvailabilityChangeListener != null) onCastAvailabilityChangeListener.onCastAvailabilityChange(available);
    }

    /** Moves the current item and position, and the wish to play, from the ExoPlayer to a Cast player. */
    private void startCasting() {
        castPlayer = new CastPlayer(castContext);
        if (!castItems.isEmpty()) {
            castPlayer.setPlayWhenReady(exoPlayer.getPlayWhenReady());
            castPlayer.setMediaItems(castItems, exoPlayer.getCurrentMediaItemIndex(), exoPlayer.getCurrentPosition());
        }
        exoPlayer.pause();
    }

    /** Brings playback back to the ExoPlayer at the Cast player's item and position. */
    private void stopCasting() {
        if (castPlayer == null) return;
        if (castPlayer.getMediaItemCount() > 0 && exoPlayer.getMediaItemCount() > 0) {
            exoPlayer.seekTo(castPlayer.getCurrentMediaItemIndex(), castPlayer.getCurrentPosition());
            exoPlayer.setPlayWhenReady(castPlayer.getPlayWhenReady());
        }
        castPlayer.release();
        castPlayer = null;
    }

    /** The window the next setDataSourceWithMediaItems starts at. */
    public void setInitialWindowNum(int initialWindowNum) {
        this.initialWindowNum = initialWindowNum;
    }

    /**
     * Sets the playlist, starting at the initial window and startPositionMs; prepare() loads it.
     * castItems are the Cast player's items: loaded on it at once while casting, else kept for
     * when a Cast session connects.
     */
    public void setDataSourceWithMediaItems(List<MediaItem> items, List<MediaItem> castItems, int startPositionMs) {
        this.castItems = castItems;
        exoPlayer.setMediaItems(items, initialWindowNum, startPositionMs);
        if (castPlayer != null) {
            castPlayer.setMediaItems(castItems, initialWindowNum, startPositionMs);
        }
    }

    public void prepare() {
        awaitingPrepared = true;
        exoPlayer.prepare();
    }

    public void play() {
        getCurrentPlayer().play();
    }

    public void pause() {
        getCurrentPlayer().pause();
    }

    public void stop() {
        getCurrentPlayer().stop();
    }

    public void release() {
        if (castContext != null) {
            castContext.removeCastStateListener(castStateListener);
            castContext = null;
        }
        if (castPlayer != null) {
            castPlayer.release();
            castPlayer = null;
        }
        setSupportingSystemEqualizer(false);
        exoPlayer.release();
    }

    public void seekTo(long positionMs) {
        getCurrentPlayer().seekTo(positionMs);
    }

    public void seekTo(int windowIndex, long positionMs) {
        getCurrentPlayer().seekTo(windowIndex, positionMs);
    }

    @Override
    public long getCurrentPosition() {
        return getCurrentPlayer().getCurrentPosition();
    }

    /** The duration in ms, or -1 while unknown. */
    public long getDuration() {
        long duration = getCurrentPlayer().getDuration();
        return duration == C.TIME_UNSET ? -1 : duration;
    }

    public boolean isPlaying() {
        return getCurrentPlayer().isPlaying();
    }

    /** Whether the current tracks include a video track. */
    public boolean hasVideo() {
        return exoPlayer.getCurrentTracks().containsType(C.TRACK_TYPE_VIDEO);
    }

    public int getWindowCount() {
        return getCurrentPlayer().getMediaItemCount();
    }

    public int getCurrentWindow() {
        return getCurrentPlayer().getCurrentMediaItemIndex();
    }

    /** Opens (or closes) the player's audio session to the system equalizer. */
    public void setSupportingSystemEqualizer(boolean supportingSystemEqualizer) {
        if (supportingSystemEqualizer == this.supportingSystemEqualizer) return;
        this.supportingSystemEqualizer = supportingSystemEqualizer;
        sendEqualizerBroadcast(supportingSystemEqualizer
                ? AudioEffect.ACTION_OPEN_AUDIO_EFFECT_CONTROL_SESSION
                : AudioEffect.ACTION_CLOSE_AUDIO_EFFECT_CONTROL_SESSION, exoPlayer.getAudioSessionId());
    }

    private void sendEqualizerBroadcast(String action, int audioSessionId) {
        if (audioSessionId == C.AUDIO_SESSION_ID_UNSET) return;
        Intent intent = new Intent(action);
        intent.putExtra(AudioEffect.EXTRA_AUDIO_SESSION, audioSessionId);
        intent.putExtra(AudioEffect.EXTRA_PACKAGE_NAME, context.getPackageName());
        intent.putExtra(AudioEffect.EXTRA_CONTENT_TYPE, AudioEffect.CONTENT_TYPE_MUSIC);
        context.sendBroadcast(intent);
    }

    public void setOnErrorListener(OnErrorListener listener) {
        onErrorListener = listener;
    }

    public void setOnCompletionListener(OnCompletionListener listener) {
        onCompletionListener = listener;
    }

    public void setOnTrackChangedListener(OnTrackChangedListener listener) {
        onTrackChangedListener = listener;
    }

    public void setOnPreparedListener(OnPreparedListener listener) {
        onPreparedListener = listener;
    }

    public void setOnAudioSessionIdSetListener(OnAudioSessionIdSetListener listener) {
        onAudioSessionIdSetListener = listener;
    }

    public void setOnCastAvailabilityChangeListener(OnCastAvailabilityChangeListener listener) {
        onCastAvailabilityChangeListener = listener;
    }
}
