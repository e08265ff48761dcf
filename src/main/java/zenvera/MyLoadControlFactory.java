/*
 * Builds a media3 load control that buffers up to a fixed 50 seconds, starts playback after 200 ms
 * is buffered (1000 ms after a rebuffer), and keeps a back buffer whose length the caller chooses.
 */
package zenvera;

import androidx.annotation.OptIn;
import androidx.media3.common.util.UnstableApi;
import androidx.media3.exoplayer.DefaultLoadControl;
import androidx.media3.exoplayer.upstream.DefaultAllocator;

public class MyLoadControlFactory {

    @OptIn(markerClass = UnstableApi.class)
    public static DefaultLoadControl create(int backBufferDurationMs) {
        // Equal min and max durations keep the buffer near 50 s, and with time not prioritized the
        // default byte target can stop loading first.
        return new DefaultLoadControl.Builder().setAllocator(new DefaultAllocator(
                        /* trimOnReset = */ true,
                        /* individualAllocationSize = */ 64 * 1024))
                .setBufferDurationsMs(
                        /* minBufferMs = */ 50000,
                        /* maxBufferMs = */ 50000,
                        /* bufferForPlaybackMs = */ 200, /* bufferForPlaybackAfterRebufferMs = */
                        1000)
                .setTargetBufferBytes(DefaultLoadControl.DEFAULT_TARGET_BUFFER_BYTES)
                .setPrioritizeTimeOverSizeThresholds(false).setBackBuffer(backBufferDurationMs, true).build();
    }
}
