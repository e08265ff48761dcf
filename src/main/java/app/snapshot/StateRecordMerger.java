/*
 * Merges the previous, current and applied records of a snapshot state object. mergeRecords
 * returns null for any input, and resolveRecords forwards to it.
 */
package app.snapshot;

import androidx.compose.runtime.snapshots.StateObject;
import androidx.compose.runtime.snapshots.StateRecord;

public abstract class StateRecordMerger {

    public static StateRecord mergeRecords(StateObject object, StateRecord previous, StateRecord current, StateRecord applied) {
        return null;
    }

    /**
     * Keeps mergeRecords' argument order, so its null result passes straight through.
     */
    public static StateRecord resolveRecords(StateObject object, StateRecord previous, StateRecord current, StateRecord applied) {
        return mergeRecords(object, previous, current, applied);
    }
}
