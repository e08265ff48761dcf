// Stand-in for Fetch 2 (com.tonyodev.fetch2:fetch2, not served by any registry): the handler a
// FetchNotificationManager's broadcast receiver calls for a notification action.
package com.tonyodev.fetch2.util

import android.content.Context
import android.content.Intent
import com.tonyodev.fetch2.DownloadNotification
import com.tonyodev.fetch2.Fetch
import com.tonyodev.fetch2.FetchNotificationManager

/**
 * Reads the action from [intent] and applies it through the manager's Fetch instance for the
 * download's namespace. Single actions carry the namespace, download id and action type;
 * group actions carry the DownloadNotification list. Action codes: 0 pause, 1 resume, 2 delete,
 * 4 cancel, 5 retry; 6..10 the same for a whole group.
 */
fun onDownloadNotificationActionTriggered(
    context: Context?,
    intent: Intent?,
    fetchNotificationManager: FetchNotificationManager
) {
    if (context == null || intent == null) return
    val actionType = intent.getIntExtra("com.tonyodev.fetch2.extra.ACTION_TYPE", -1)
    if (intent.getBooleanExtra("com.tonyodev.fetch2.extra.GROUP_ACTION", false)) {
        @Suppress("DEPRECATION")
        val notifications = intent.getSerializableExtra("con.tonyodev.fetch2.extra.DOWNLOAD_NOTIFICATIONS") as? List<*>
            ?: return
        for (notification in notifications) {
            if (notification !is DownloadNotification) continue
            val fetch = fetchNotificationManager.getFetchInstanceForNamespace(notification.namespace)
            applyAction(fetch, notification.notificationId, actionType)
        }
    } else {
        val namespace = intent.getStringExtra("com.tonyodev.fetch2.extra.NAMESPACE") ?: return
        if (!intent.hasExtra("com.tonyodev.fetch2.extra.DOWNLOAD_ID")) return
        val id = intent.getIntExtra("com.tonyodev.fetch2.extra.DOWNLOAD_ID", -1)
        applyAction(fetchNotificationManager.getFetchInstanceForNamespace(namespace), id, actionType)
    }
}

private fun applyAction(fetch: Fetch?, id: Int, actionType: Int) {
    if (fetch == null) return
    when (actionType) {
        0, 6 -> fetch.pause(id)
        1, 7 -> fetch.resume(id)
        2, 9 -> fetch.delete(id)
        4, 8 -> fetch.cancel(id)
        5, 10 -> fetch.retry(id)
    }
}
