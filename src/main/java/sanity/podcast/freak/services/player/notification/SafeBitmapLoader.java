/*
 * Decodes notification artwork into bitmaps that are scaled down until the longest side is about
 * 512 pixels or less, and reports the result through futures that are already complete. loadBitmap
 * never fetches anything itself: it asks the optional ArtworkCache for bytes by URI string and
 * fails when there is no cache or no bytes, and otherwise passes them to decodeBitmap. Decoding
 * runs on the calling thread, and both null results and thrown errors become failed futures rather
 * than escaping to the caller.
 */
package sanity.podcast.freak.services.player.notification;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.media3.common.util.BitmapLoader;
import androidx.media3.common.util.UnstableApi;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

@UnstableApi
public class SafeBitmapLoader implements BitmapLoader {

    /**
     * Supplies the raw image bytes for a URI string, or null when none are held.
     */
    public interface ArtworkCache {
        @Nullable
        byte[] getBytesForUri(@NonNull String uri);
    }

    private final ArtworkCache artworkCache;

    public SafeBitmapLoader(@Nullable ArtworkCache artworkCache) {
        this.artworkCache = artworkCache;
    }

    @Override
    public boolean supportsMimeType(@NonNull String mimeType) {
        // Accepts every MIME type; data that cannot be decoded is reported later as a failed
        // decode.
        return true;
    }

    private static Bitmap decodeSampledBitmap(byte[] data) {
        // Limit the longest side of the artwork to 512 pixels
        int maxDim = 512;

        // Pass 1: decode dimensions only
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        // With inJustDecodeBounds set, only outWidth and outHeight are filled in and no pixel
        // memory is allocated, so the ignored return value is null.
        BitmapFactory.decodeByteArray(data, 0, data.length, opts);

        // For undecodable data these values are non-positive, so the loop below is skipped and the
        // sample size stays at 1.
        int widest_bitmap_side = Math.max(opts.outWidth, opts.outHeight);

        int inSampleSize = 1;
        // Find the SMALLEST power-of-two inSampleSize where the largest side ≤ maxDim.
        // Prefer LARGER images (closer to maxDim but not exceeding it).
        while (widest_bitmap_side > 0 && (widest_bitmap_side / inSampleSize) > maxDim) {
            inSampleSize *= 2;
        }

        // Pass 2: decode with subsampling (memory-safe)
        BitmapFactory.Options opts2 = new BitmapFactory.Options();
        opts2.inSampleSize = inSampleSize;
        // Returns null for bytes that cannot be read, which decodeBitmap turns into a failed
        // future.
        return BitmapFactory.decodeByteArray(data, 0, data.length, opts2);
    }

    @Override
    @NonNull
    public ListenableFuture<Bitmap> decodeBitmap(@NonNull byte[] data) {
        try {
            Bitmap bitmap = decodeSampledBitmap(data);
            if (bitmap != null) {
                return Futures.immediateFuture(bitmap);
            } else {
                return Futures.immediateFailedFuture(
                        new IllegalArgumentException("Could not decode bitmap from data"));
            }
        } catch (Throwable t) {
            // Catching Throwable also covers an OutOfMemoryError from a large image, so a decode
            // failure comes back as a failed future.
            return Futures.immediateFailedFuture(t);
        }
    }

    @Override
    @NonNull
    public ListenableFuture<Bitmap> loadBitmap(@NonNull Uri uri) {
        byte[] data = null;
        if (artworkCache != null) {
            // The cache is keyed by the URI's string form.
            data = artworkCache.getBytesForUri(uri.toString());
        }
        if (data != null) {
            return decodeBitmap(data);
        }
        return Futures.immediateFailedFuture(
                new UnsupportedOperationException("No cached artwork for " + uri));
    }
}
