/*
 * Handles Data Layer events and messages that arrive from the watch. Changed data items under the
 * progress path are decoded and applied as playback progress, unless WearProgressSync attributes
 * them to this device. If at least one item is applied, a library sync is scheduled so the watch
 * receives the updated state. A request-sync message schedules the same sync directly.
 */
package sanity.podcast.freak.wear

import com.google.android.gms.wearable.DataEvent
import com.google.android.gms.wearable.DataMapItem
import com.google.android.gms.wearable.DataEventBuffer
import com.google.android.gms.wearable.MessageEvent
import com.google.android.gms.wearable.WearableListenerService

import sanity.podcast.freak.CommonOperations
import sanity.podcast.freak.wear.shared.SyncCodec

/**
 * Receives play-progress items and sync requests from the watch.
 */
class PhoneWearListenerService : WearableListenerService() {

    override fun onDataChanged(dataEvents: DataEventBuffer) {
        // A whole batch leads to at most one sync request, however many items are applied.
        var changed = false
        for (event in dataEvents) {
            if (event.type != DataEvent.TYPE_CHANGED) continue
            val item = event.dataItem
            val path = item.uri.path ?: continue
            if (!path.startsWith("/podcastgo/progress/")) continue
            if (WearProgressSync.isFromThisDevice(this, item.uri)) continue
            // Progress pushed back from the watch.
            try {
                val data = DataMapItem.fromDataItem(item).dataMap
                // An item with no progress bytes is skipped and does not count as a change.
                val map = data.getByteArray("progress") ?: continue
                WearProgressSync.applyFromWatch(this, SyncCodec.decodeProgress(map))
                // Set only after a successful apply. A decode or apply failure is logged and
                // leaves the flag as it was, so the other items in the batch are still processed.
                changed = true
            } catch (e: Exception) {
                CommonOperations.crashLog("Applying watch progress failed: $e")
            }
        }
        // Progress changed what the watch should show: send fresh data.
        if (changed) WearLibrarySync.requestSync(this)
    }

    override fun onMessageReceived(messageEvent: MessageEvent) {
        when (messageEvent.path) {
            "/podcastgo/request-sync" -> WearLibrarySync.requestSync(this)
        }
    }
}
