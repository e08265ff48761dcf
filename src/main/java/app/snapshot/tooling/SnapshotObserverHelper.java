/*
 * Static wrappers for SnapshotObserver lifecycle calls. onCreating and onDisposing delegate to the
 * observer. The other four methods do nothing or return null, so they never reach it.
 */
package app.snapshot.tooling;

import androidx.compose.runtime.snapshots.Snapshot;
import androidx.compose.runtime.snapshots.tooling.SnapshotInstanceObservers;
import androidx.compose.runtime.snapshots.tooling.SnapshotObserver;

import java.util.Set;

public abstract class SnapshotObserverHelper {

    /**
     * Returns whatever instance observers the observer gives for the new snapshot, and passes
     * readOnly on unchanged.
     */
    public static SnapshotInstanceObservers onCreating(SnapshotObserver observer, Snapshot snapshot, boolean readOnly) {
        return observer.onCreating(snapshot, readOnly);
    }

    public static void onDisposing(SnapshotObserver observer, Snapshot snapshot) {
        observer.onDisposing(snapshot);
    }

    /**
     * The raw Set of changes is ignored, so the observer is not told about them here.
     */
    public static void reportChanges(SnapshotObserver observer, Snapshot snapshot, Set changes) {
    }

    public static void attachInstanceObservers(SnapshotObserver observer, Snapshot snapshot, Snapshot previous, SnapshotInstanceObservers observers) {
    }

    public static SnapshotInstanceObservers createInstanceObservers(SnapshotObserver observer, Snapshot snapshot, boolean readOnly) {
        return null;
    }

    public static void disposeObservers(SnapshotObserver observer, Snapshot snapshot) {
    }
}
