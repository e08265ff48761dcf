/*
 * Returns what PreferenceDataManager.getPreferenceWithMigration gives for safeDownloadingKey, with
 * the name "prefSafeDownloading", a false default and useDefaultfile false.
 */
package sanity.podcast.freak

import android.content.Context

internal suspend fun PrefSafeDownloadingMigration(context: Context): Boolean {
    val prefKey = PreferenceDataManager.safeDownloadingKey
    val prefName = "prefSafeDownloading"
    val defaultValue = false
    val useDefaultfile = false
    return PreferenceDataManager.getPreferenceWithMigration(context, prefKey, prefName, defaultValue, useDefaultfile)
}
