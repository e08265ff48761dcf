/*
 * Returns what PreferenceDataManager.getPreferenceWithMigration gives for downloadNewEpisodesKey,
 * with the name "prefDownloadNewEpisodes", a false default and useDefaultfile false.
 */
package sanity.podcast.freak

import android.content.Context

internal suspend fun PrefDownloadNewEpisodesMigration(context: Context): Boolean {
    val prefKey = PreferenceDataManager.downloadNewEpisodesKey
    val prefName = "prefDownloadNewEpisodes"
    val defaultValue = false
    val useDefaultfile = false
    return PreferenceDataManager.getPreferenceWithMigration(context, prefKey, prefName, defaultValue, useDefaultfile)
}
