/*
 * A static helper whose only method returns a fresh ShortcutInfo.Builder for the given context and
 * shortcut id on each call.
 */
package app.shortcuts;

import android.content.Context;
import android.content.pm.ShortcutInfo;

public abstract class ShortcutBuilders {

    /** Factory for {@link android.content.pm.ShortcutInfo.Builder}. */
    public static ShortcutInfo.Builder newBuilder(Context context, String id) {
        return new ShortcutInfo.Builder(context, id);
    }

}
