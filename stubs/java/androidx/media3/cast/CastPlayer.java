// Stand-in for media3-cast's androidx.media3.cast.CastPlayer (androidx.media3:media3-cast), which
// is served only for another Media3 version (and would clash with the project's own
// MediaRouteButtonFactory). A Player on the main looper that plays on the connected Cast session's
// RemoteMediaClient (the served play-services-cast-framework): it loads the current item's media
// URL with its title and artwork at a position, plays, pauses, seeks and stops, and reports
// position, duration and playing state from the remote client's status. Only what
// zenvera.ExoMediaPlayer calls; no queue on the receiver, no volume, speed or tracks.
package androidx.media3.cast;

import android.os.Looper;

import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.SimpleBasePlayer;
import androidx.media3.common.util.UnstableApi;
import androidx.media3.common.util.Util;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaLoadRequestData;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.MediaSeekOptions;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.google.android.gms.common.images.WebImage;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

import java.util.ArrayList;
import java.util.List;

@UnstableApi
public class CastPlayer extends SimpleBasePlayer {

    private static final Commands COMMANDS = new Commands.Builder().addAll(
            COMMAND_PLAY_PAUSE, COMMAND_STOP, COMMAND_SEEK_IN_CURRENT_MEDIA_ITEM,
            COMMAND_SEEK_TO_MEDIA_ITEM, COMMAND_SET_MEDIA_ITEM, COMMAND_CHANGE_MEDIA_ITEMS,
            COMMAND_GET_CURRENT_MEDIA_ITEM, COMMAND_GET_TIMELINE, COMMAND_GET_METADATA, COMMAND_RELEASE).build();

    private final RemoteMediaClient remoteMediaClient;
    private final List<MediaItemData> playlist = new ArrayList<>();
    private int currentIndex;
    private boolean playWhenReady;

    private final RemoteMediaClient.Callback statusCallback = new RemoteMediaClient.Callback() {
        @Override
        public void onStatusUpdated() {
            // The receiver's own play and pause (another sender, its remote) count as requests too.
            if (remoteMediaClient.getPlayerState() == MediaStatus.PLAYER_STATE_PLAYING) playWhenReady = true;
            if (remoteMediaClient.getPlayerState() == MediaStatus.PLAYER_STATE_PAUSED) playWhenReady = false;
            invalidateState();
        }
    };

    /** Plays on the context's current Cast session, which must be connected. */
    public CastPlayer(CastContext castContext) {
        super(Looper.getMainLooper());
        remoteMediaClient = castContext.getSessionManager().getCurrentCastSession().getRemoteMediaClient();
        remoteMediaClient.registerCallback(statusCallback);
    }

    @Override
    protected State getState() {
        List<MediaItemData> items = new ArrayList<>(playlist);
        long durationMs = remoteMediaClient.getStreamDuration();
        if (!items.isEmpty() && durationMs > 0) {
            items.set(currentIndex, items.get(currentIndex).buildUpon().setDurationUs(Util.msToUs(durationMs)).build());
        }
        int remoteState = remoteMediaClient.getPlayerState();
        int state;
        if (items.isEmpty()) {
            state = STATE_IDLE;
        } else if (remoteState == MediaStatus.PLAYER_STATE_PLAYING || remoteState == MediaStatus.PLAYER_STATE_PAUSED) {
            state = STATE_READY;
        } else if (remoteState == MediaStatus.PLAYER_STATE_BUFFERING || remoteState == MediaStatus.PLAYER_STATE_LOADING) {
            state = STATE_BUFFERING;
        } else if (remoteMediaClient.getIdleReason() == MediaStatus.IDLE_REASON_FINISHED) {
            state = STATE_ENDED;
        } else {
            state = STATE_IDLE;
        }
        return new State.Builder()
                .setAvailableCommands(COMMANDS)
                .setPlaylist(items)
                .setCurrentMediaItemIndex(items.isEmpty() ? C.INDEX_UNSET : currentIndex)
                .setContentPositionMs(remoteMediaClient::getApproximateStreamPosition)
                .setPlayWhenReady(playWhenReady, PLAY_WHEN_READY_CHANGE_REASON_REMOTE)
                .setPlaybackState(state)
                .build();
    }

    @Override
    protected ListenableFuture<?> handleSetMediaItems(List<MediaItem> mediaItems, int startIndex, long startPositionMs) {
        playlist.clear();
        for (MediaItem item : mediaItems) {
            playlist.add(new MediaItemData.Builder(new Object()).setMediaItem(item).build());
        }
        currentIndex = startIndex == C.INDEX_UNSET ? 0 : startIndex;
        if (!playlist.isEmpty()) load(startPositionMs);
        return Futures.immediateVoidFuture();
    }

    @Override
    protected ListenableFuture<?> handleSetPlayWhenReady(boolean playWhenReady) {
        // With nothing loaded yet, the next load starts playing (or not) by itself.
        this.playWhenReady = playWhenReady;
        if (playlist.isEmpty()) return Futures.immediateVoidFuture();
        if (playWhenReady) remoteMediaClient.play();
        else remoteMediaClient.pause();
        return Futures.immediateVoidFuture();
    }

    @Override
    protected ListenableFuture<?> handleSeek(int mediaItemIndex, long positionMs, int seekCommand) {
        if (mediaItemIndex != currentIndex) {
            currentIndex = mediaItemIndex;
            load(positionMs);
        } else {
            remoteMediaClient.seek(new MediaSeekOptions.Builder().setPosition(positionMs == C.TIME_UNSET ? 0 : positionMs).build());
        }
        return Futures.immediateVoidFuture();
    }

    @Override
    protected ListenableFuture<?> handleStop() {
        remoteMediaClient.stop();
        return Futures.immediateVoidFuture();
    }

    @Override
    protected ListenableFuture<?> handleRelease() {
        remoteMediaClient.unregisterCallback(statusCallback);
        return Futures.immediateVoidFuture();
    }

    /** Loads the current item on the receiver at positionMs, playing if playback is requested. */
    private void load(long positionMs) {
        MediaItem item = playlist.get(currentIndex).mediaItem;
        MediaMetadata metadata = new MediaMetadata(MediaMetadata.MEDIA_TYPE_GENERIC);
        if (item.mediaMetadata.title != null) {
            metadata.putString(MediaMetadata.KEY_TITLE, item.mediaMetadata.title.toString());
        }
        if (item.mediaMetadata.artworkUri != null) {
            metadata.addImage(new WebImage(item.mediaMetadata.artworkUri));
        }
        MediaInfo mediaInfo = new MediaInfo.Builder(item.localConfiguration.uri.toString())
                .setStreamType(MediaInfo.STREAM_TYPE_BUFFERED)
                .setMetadata(metadata)
                .build();
        remoteMediaClient.load(new MediaLoadRequestData.Builder()
                .setMediaInfo(mediaInfo)
                .setAutoplay(playWhenReady)
                .setCurrentTime(positionMs == C.TIME_UNSET ? 0 : positionMs)
                .build());
    }
}
