/*
 * Looks up a composition group by key in composition data, and findGroup returns null for any data
 * and key.
 */
package app.compose.tooling;

import androidx.compose.runtime.tooling.CompositionData;
import androidx.compose.runtime.tooling.CompositionGroup;

public abstract class CompositionDataHelper {

    public static CompositionGroup findGroup(CompositionData data, Object key) {
        return null;
    }
}
