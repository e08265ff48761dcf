package editor;

import android.view.inputmethod.EditorInfo;

/**
 * Helpers for setting {@link EditorInfo} fields.
 */
public abstract class EditorInfoUtils {

    /**
     * @see EditorInfo#contentMimeTypes
     */
    public static void setContentMimeTypes(
            EditorInfo editorInfo,
            String[] contentMimeTypes
    ) {
        // The array reference is stored directly, and a null leaves the field null.
        editorInfo.contentMimeTypes = contentMimeTypes;
    }
}
