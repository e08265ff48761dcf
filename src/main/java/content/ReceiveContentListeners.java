/*
 * Four static hooks that each take a content listener. Every body is empty, so calling any of them
 * has no effect.
 */
package content;

import androidx.compose.foundation.content.ReceiveContentListener;

public abstract class ReceiveContentListeners {

    public static void onContentPreview(ReceiveContentListener listener) {
    }

    public static void onContentRejected(ReceiveContentListener listener) {
    }

    public static void onContentCleared(ReceiveContentListener listener) {
    }

    public static void onContentDismissed(ReceiveContentListener listener) {
    }
}
