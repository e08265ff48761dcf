/*
 * Returns what PreferenceDataManager.getPreferenceWithMigration gives for moveToSdKey, with the
 * name "prefMoveToSD", a false default and useDefaultfile false.
 */
package sanity.podcast.freak

import android.content.Context

internal suspend fun PrefMoveToSdMigration(context: Context): Boolean {
    val prefKey = PreferenceDataManager.moveToSdKey
    val prefName = "prefMoveToSD"
    val defaultValue = false
    val useDefaultfile = false
    return PreferenceDataManager.getPreferenceWithMigration(context, prefKey, prefName, defaultValue, useDefaultfile)
}
