/*
 * Keeps one process-wide connection to the media session of URLPlayerService and routes playback
 * commands through it. Each command goes through getController, which hands its callback the
 * cached controller if that controller is connected, and otherwise starts or restarts the
 * asynchronous connection and runs the callback when the future completes. The controller and its
 * pending future are shared state guarded by lock, and release clears both so that the next
 * command reconnects. Commands map either to standard Player calls or to named custom session
 * commands whose arguments travel in the args bundle. The state queries only read the cached
 * controller and never connect.
 */
package sanity.podcast.freak.services.player;

import android.content.ComponentName;
import android.content.Context;
import android.os.Bundle;

import androidx.annotation.OptIn;
import androidx.media3.common.util.UnstableApi;
import androidx.media3.session.MediaController;
import androidx.media3.session.SessionCommand;
import androidx.media3.session.SessionToken;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.MoreExecutors;

import timber.log.Timber;

/**
 * Singleton helper class for managing MediaController connection to URLPlayerService.
 * Provides convenient methods for playback control and caches the controller instance.
 */
@OptIn(markerClass = UnstableApi.class)
public class PlayerController {
    /**
     * volatile so that the double-checked lazy creation in getInstance publishes a fully
     * constructed instance to other threads.
     */
    private static volatile PlayerController instance;
    /**
     * Set by the connect listener when the future succeeds; null before connecting, after a failed
     * connect, or after release.
     */
    private MediaController mediaController;
    /**
     * Non-null from the first connect until release; it marks a connection attempt as started, so
     * connect builds only one at a time.
     */
    private ListenableFuture<MediaController> connectFuture;
    private final Object lock = new Object();

    private PlayerController() {
    }

    /**
     * Double-checked locking: the outer check skips synchronization once the instance exists, and
     * the inner check stops two racing threads from both constructing one.
     */
    public static PlayerController getInstance() {
        if (instance == null) {
            synchronized (PlayerController.class) {
                if (instance == null) {
                    instance = new PlayerController();
                }
            }
        }
        return instance;
    }

    /**
     * Connects to the MediaSession service if no connection was started yet.
     */
    public void connect(Context context) {
        synchronized (lock) {
            // Any started or finished attempt returns early, even a failed one; getController
            // clears finished futures through release before reconnecting.
            if (connectFuture != null) {
                return;
            }

            SessionToken sessionToken = new SessionToken(context,
                    new ComponentName(context, URLPlayerService.class));

            connectFuture = new MediaController.Builder(context, sessionToken).buildAsync();
            // The direct executor runs the listener on whichever thread completes the future, or
            // immediately on this thread if it has already completed.
            connectFuture.addListener(
                    () -> {
                        try {
                            // get() does not block because the listener runs only after
                            // completion; a failed or cancelled connect throws here and leaves the
                            // controller null.
                            mediaController = connectFuture.get();
                            Timber.d("MediaController connected");
                        } catch (Exception e) {
                            Timber.e(e, "Failed to connect MediaController");
                            mediaController = null;
                        }
                    },
                    MoreExecutors.directExecutor()
            );
        }
    }

    /**
     * Gets the MediaController asynchronously. If not connected yet, connects first.
     * The callback is invoked with the MediaController once available.
     */
    public void getController(Context context, ControllerCallback callback) {
        synchronized (lock) {
            // If controller already exists and is connected, use it immediately
            if (mediaController != null && mediaController.isConnected()) {
                callback.onControllerReady(mediaController);
                return;
            }

            // Otherwise, ensure connection and wait for it
            if (connectFuture != null && connectFuture.isDone()) {
                // Java monitors are reentrant, so release and connect can take lock again from
                // inside this block without deadlock.
                release();
            }
            if (connectFuture == null) {
                connect(context);
            }

            // The callback is attached to the same future and runs right away if that future has
            // already finished; a failed connection is only logged and the command is dropped.
            connectFuture.addListener(() -> {
                try {
                    MediaController controller = connectFuture.get();
                    if (controller != null && controller.isConnected()) {
                        callback.onControllerReady(controller);
                    }
                } catch (Exception e) {
                    Timber.e(e, "Failed to get MediaController");
                }
            }, MoreExecutors.directExecutor());
        }
    }

    /**
     * Callback interface for when MediaController is ready.
     */
    public interface ControllerCallback {
        void onControllerReady(MediaController controller);
    }

    /**
     * Disconnects from the MediaSession service.
     */
    public void release() {
        synchronized (lock) {
            if (connectFuture != null) {
                // releaseFuture releases the controller if it is already connected, or cancels the
                // connect that is still pending.
                MediaController.releaseFuture(connectFuture);
                connectFuture = null;
                mediaController = null;
            }
        }
    }

    /**
     * Checks if the controller is connected.
     */
    public boolean isConnected() {
        // Reads the field without taking lock, so the answer can lag behind a concurrent connect
        // or release.
        return mediaController != null && mediaController.isConnected();
    }

    // ==================== Playback Controls ====================

    public void play(Context context) {
        getController(context, controller -> controller.play());
    }

    public void pause(Context context) {
        getController(context, controller -> controller.pause());
    }

    public void stop(Context context) {
        getController(context, controller -> controller.stop());
    }

    public void seekTo(Context context, long position) {
        getController(context, controller -> controller.seekTo(position));
    }

    public void next(Context context) {
        getController(context, controller -> {
            // Custom commands are sent with empty args, so the service must recognise the action
            // string alone.
            SessionCommand cmd = new SessionCommand("NEXT", Bundle.EMPTY);
            controller.sendCustomCommand(cmd, Bundle.EMPTY);
        });
    }

    public void previous(Context context) {
        getController(context, controller -> {
            SessionCommand cmd = new SessionCommand("PREVIOUS", Bundle.EMPTY);
            controller.sendCustomCommand(cmd, Bundle.EMPTY);
        });
    }

    public void rewind(Context context) {
        getController(context, controller -> {
            SessionCommand cmd = new SessionCommand("REWIND", Bundle.EMPTY);
            controller.sendCustomCommand(cmd, Bundle.EMPTY);
        });
    }

    public void fastForward(Context context) {
        getController(context, controller -> {
            SessionCommand cmd = new SessionCommand("FAST_FORWARD", Bundle.EMPTY);
            controller.sendCustomCommand(cmd, Bundle.EMPTY);
        });
    }

    // ==================== State Queries ====================
    // Note: These methods use cached state and may be stale.

    public boolean isPlaying() {
        // Returns false when no controller is cached and does not start a connection.
        return mediaController != null && mediaController.isPlaying();
    }

    public long getCurrentPosition() {
        // Returns 0 when no controller is cached, which cannot be told apart from a real position
        // of zero.
        return mediaController != null ? mediaController.getCurrentPosition() : 0;
    }

    public long getDuration() {
        return mediaController != null ? mediaController.getDuration() : 0;
    }

    // ==================== Custom Commands ====================

    public void seekToTime(Context context, int seconds) {
        // The long literal makes the multiplication 64-bit, so 3,000,000 seconds gives
        // 3,000,000,000 ms instead of overflowing int.
        seekTo(context, seconds * 1000L);
    }

    public void setSpeedRate(Context context, float rate) {
        getController(context, controller -> {
            Bundle extras = new Bundle();
            // The rate goes in the args bundle under "rate", while the command's own extras stay
            // empty; the timer, skip and loudness commands below follow the same pattern.
            extras.putFloat("rate", rate);
            SessionCommand cmd = new SessionCommand("SET_SPEED", Bundle.EMPTY);
            controller.sendCustomCommand(cmd, extras);
        });
    }

    public void setTimer(Context context, int minutes) {
        getController(context, controller -> {
            Bundle extras = new Bundle();
            extras.putInt("time", minutes);
            SessionCommand cmd = new SessionCommand("SET_TIMER", Bundle.EMPTY);
            controller.sendCustomCommand(cmd, extras);
        });
    }

    public void setSkipSilence(Context context, boolean skip) {
        getController(context, controller -> {
            Bundle extras = new Bundle();
            extras.putBoolean("skip", skip);
            SessionCommand cmd = new SessionCommand("SET_SKIP_SILENCE", Bundle.EMPTY);
            controller.sendCustomCommand(cmd, extras);
        });
    }

    public void setLoudnessEnhancement(Context context, int dB) {
        getController(context, controller -> {
            Bundle extras = new Bundle();
            extras.putInt("dB", dB);
            SessionCommand cmd = new SessionCommand("SET_LOUDNESS", Bundle.EMPTY);
            controller.sendCustomCommand(cmd, extras);
        });
    }
}
