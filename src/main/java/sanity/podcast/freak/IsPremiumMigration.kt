/*
 * Returns what PreferenceDataManager.getPreferenceWithMigration gives for isPremiumKey, with the
 * name "isPremium" and a false default.
 */
package sanity.podcast.freak

import android.content.Context

internal suspend fun IsPremiumMigration(context: Context): Boolean {
    val prefKey = PreferenceDataManager.isPremiumKey
    val prefName = "isPremium"
    val defaultValue = false
    // This is the only one of the four functions here that passes true for useDefaultfile.
    val useDefaultfile = true
    return PreferenceDataManager.getPreferenceWithMigration(context, prefKey, prefName, defaultValue, useDefaultfile)
}
