/*
 * Reads two cache metadata values and returns an unset marker or null when a value was never
 * recorded.
 */
package cache;

import android.net.Uri;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.upstream.cache.ContentMetadata;

/**
 * Provides routines to access members of ExoPlayer's
 * {@link ContentMetadata}.
 *
 * @see ContentMetadata
 */
public abstract class ContentMetadataUtils {

    public static long getContentLength(ContentMetadata contentMetadata) {
        // Falls back to C.LENGTH_UNSET when no length is stored, so callers must check for that
        // value before using the result as a size.
        return contentMetadata.get(ContentMetadata.KEY_CONTENT_LENGTH, C.LENGTH_UNSET);
    }

    public static Uri getRedirectUri(ContentMetadata contentMetadata) {
        // The cast selects the String overload of get. A missing entry yields null, which is
        // returned as is and never parsed.
        String redirectedUriString = contentMetadata.get(ContentMetadata.KEY_REDIRECTED_URI, (String) null);
        if (redirectedUriString == null) {
            return null;
        }
        return Uri.parse(redirectedUriString);
    }
}
