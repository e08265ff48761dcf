/*
 * Static readers over a CompositionGroup: the key, size and node readers return 0, 0 and null for
 * any group, and each "Of" method forwards to its plain counterpart.
 */
package app.compose.tooling;

import androidx.compose.runtime.tooling.CompositionGroup;

public abstract class CompositionGroupHelper {

    /**
     * CompositionGroup extends CompositionData, so the group can be passed to findGroup directly,
     * and the result is findGroup's null.
     */
    public static CompositionGroup findGroupByKey(CompositionGroup group, Object key) {
        return CompositionDataHelper.findGroup(group, key);
    }

    public static int groupKey(CompositionGroup group) {
        return 0;
    }

    public static int groupSize(CompositionGroup group) {
        return 0;
    }

    public static Object groupNode(CompositionGroup group) {
        return null;
    }

    public static int groupKeyOf(CompositionGroup group) {
        return groupKey(group);
    }

    public static int groupSizeOf(CompositionGroup group) {
        return groupSize(group);
    }

    public static Object groupNodeOf(CompositionGroup group) {
        return groupNode(group);
    }
}
