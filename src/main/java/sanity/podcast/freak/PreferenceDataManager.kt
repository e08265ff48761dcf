/*
 * Keeps the app's settings in a Preferences DataStore and exposes each one as a static getter or
 * setter that Java code can call. These cover language, country, download and notification
 * switches, premium and trial state, onboarding flags, player layout and a short user id. The
 * accessors run their suspend DataStore calls inside runBlocking, so every call holds the calling
 * thread until the read or edit finishes. Setters write straight to context.dataStore. Many
 * getters go through loader or migration helpers, and getPreferenceWithMigration shows the
 * pattern: copy a value once from the old SharedPreferences, then serve it from the DataStore.
 * setUserId and getCountryLanguage read first and write only when the stored value is empty.
 */
package sanity.podcast.freak

import android.content.Context
import android.preference.PreferenceManager
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.runBlocking
import java.nio.charset.Charset
import java.util.Calendar
import java.util.Locale
import java.util.Random
import java.util.UUID
import java.util.concurrent.TimeUnit
import kotlin.jvm.JvmStatic
import timber.log.Timber

class PreferenceDataManager {

    companion object {

        /**
         * The strings passed to these key builders are the names stored on disk; renaming one
         * leaves the saved value under the old name, so it then reads as unset.
         */
        val languageKey = stringPreferencesKey("prefLanguage")
        val countryKey = stringPreferencesKey("prefCountry")
        val newSubNotificationKey = booleanPreferencesKey("prefNewSubNotification")
        val downloadNewEpisodesKey = booleanPreferencesKey("prefDownloadNewEpisodes")
        val autoDeleteKey = booleanPreferencesKey("prefAutoDelete")
        val allowMobileKey = booleanPreferencesKey("prefAllowMobile")
        val safeDownloadingKey = booleanPreferencesKey("prefSafeDownloading")
        val moveToSdKey = booleanPreferencesKey("prefMoveToSD")
        val premiumDialogSkipCountKey = intPreferencesKey("premiumDialogSkipCountKey")
        val gdprKey = booleanPreferencesKey("gdprkey")
        val isPremiumKey = booleanPreferencesKey("isPremium")
        /**
         * Holds an epoch-millisecond instant, written by setTrialPremium as now plus the trial
         * length.
         */
        val trialPremiumExpireKey =
            longPreferencesKey("testPremiumExpire")

        val userIdKey = stringPreferencesKey("userId3")
        /**
         * Builds the id from a random UUID string, passes it through
         * FileOperations.removeSpecialSigns, and keeps at most the first 8 characters of the
         * result; a shorter result is returned as is, with no padding.
         */
        private fun generateUserId(): String {
            var id = UUID.randomUUID().toString()
            if (id.isEmpty()) {
                val bytes = ByteArray(12)
                val random = Random()
                random.nextBytes(bytes)
                id = String(bytes, Charset.forName("UTF-8"))
            }
            id = FileOperations.removeSpecialSigns(id, true)
            // shorten to at most 8 characters
            if (id.length > 8) {
                id = id.substring(0, 8)
            }
            return id
        }

        val autoRewindKey =
            booleanPreferencesKey("prefAutoRewind")

        @JvmStatic
        fun getPremiumDialogSkipCount(context: Context): Int {
            // runBlocking blocks the caller until the loader's suspend work completes and returns
            // its Int.
            return runBlocking {
                // Until the DataStore holds the count, it is taken from the old preferences (6 when never set).
                SkipCountPreferenceLoader(context).load()
            }
        }

        @JvmStatic
        fun setPremiumDialogSkipCount(context: Context, count: Int) {
            runBlocking {
                // DataStore's edit applies the change as one atomic read-modify-write and returns
                // only after it is written, so a following getter sees the new count.
                context.dataStore.edit { it[premiumDialogSkipCountKey] = count }
            }
        }


        @JvmStatic
        @Throws(InterruptedException::class)
        fun setGDPR(context: Context, gdpr: Boolean) {
            runBlocking {
                context.dataStore.edit { it[gdprKey] = gdpr }
            }
        }

        @JvmStatic
        fun getGDPR(context: Context): Boolean {
            return runBlocking {
                getGdprPreference(context)
            }
        }

        @JvmStatic
        fun setAutoRewind(context: Context, value: Boolean) {
            runBlocking {
                context.dataStore.edit { it[autoRewindKey] = value }
            }
        }

        @JvmStatic
        fun isAutoRewind(context: Context): Boolean {
            return runBlocking {
                getAutoRewindWithMigration(context)
            }
        }

        @JvmStatic
        fun getUserId(context: Context): String {
            return runBlocking {
                UserIdPreferenceLoader(context).load()
            }
        }


        /**
         * Returns the stored id when one exists; only an empty stored id leads to generating and
         * saving a new one, so repeated calls after the first save return the same value.
         */
        @JvmStatic
        fun setUserId(context: Context): String {
            var id = getUserId(context)
            if (id.isEmpty()) {
                id = generateUserId()
                // save
                runBlocking {
                    context.dataStore.edit { it[userIdKey] = id }
                }
            }
            return id
        }

        @JvmStatic
        fun setAutoDeleteCompletedEpisodes(context: Context, value: Boolean) {
            runBlocking {
                context.dataStore.edit { it[autoDeleteKey] = value }
            }
        }

        @JvmStatic
        fun isAllowMobileDataUpdates(context: Context): Boolean {
            return runBlocking {
                AllowMobileReader.read(context)
            }
        }

        @JvmStatic
        fun isDownloadNewEpisodes(context: Context): Boolean {
            return runBlocking {
                PrefDownloadNewEpisodesMigration(context)
            }
        }

        @JvmStatic
        fun setCheckSubscribed(context: Context, value: Boolean) {
            runBlocking {
                context.dataStore.edit { it[newSubNotificationKey] = value }
            }
        }

        @JvmStatic
        fun isCheckSubscribed(context: Context): Boolean {
            return runBlocking {
                getNewSubNotificationWithMigration(context)
            }
        }

        @JvmStatic
        fun setAllowMobileDataUpdates(context: Context, value: Boolean) {
            runBlocking {
                context.dataStore.edit { it[allowMobileKey] = value }
            }
        }

        @JvmStatic
        fun setDownloadNewEpisodes(context: Context, value: Boolean) {
            runBlocking {
                context.dataStore.edit { it[downloadNewEpisodesKey] = value }
            }
        }

        @JvmStatic
        fun isAutoDeleteCompletedEpisodes(context: Context): Boolean {
            return runBlocking {
                AutoDeleteReader.read(context)
            }
        }

        @JvmStatic
        fun isSafeDownloading(context: Context): Boolean {
            return runBlocking {
                PrefSafeDownloadingMigration(context)
            }
        }

        @JvmStatic
        fun setLanguage(context: Context, language: String) {
            runBlocking {
                context.dataStore.edit { it[languageKey] = language }
            }
        }

        @JvmStatic
        fun getLanguage(context: Context): String {
            return runBlocking {
                // Until the DataStore holds the language, it is taken from the old preferences or
                // the device language.
                LanguagePreferenceLoader(context).load()
            }
        }


        @JvmStatic
        fun setLanguageByDevice(context: Context) {
            // Stores the default locale's language code, for example "de" for a German device, not
            // its country.
            val locale = Locale.getDefault().language
            setLanguage(context, locale)
        }


        @JvmStatic
        fun setSafeDownloading(context: Context, value: Boolean) {
            runBlocking {
                context.dataStore.edit { it[safeDownloadingKey] = value }
            }
        }


        @JvmStatic
        fun setMoveToSD(context: Context, value: Boolean) {
            runBlocking {
                context.dataStore.edit { it[moveToSdKey] = value }
            }
        }

        @JvmStatic
        fun isMoveToSD(context: Context): Boolean {
            return runBlocking {
                PrefMoveToSdMigration(context)
            }
        }

        @JvmStatic
        fun setCountry(context: Context, country: String) {
            runBlocking {
                context.dataStore.edit { it[countryKey] = country }
            }
        }
        @JvmStatic
        fun getCountry(context: Context): String {
            return runBlocking {
                getCountryPreference(context)
            }
        }

        @JvmStatic
        fun getCountryLanguage(context: Context): String {
            // Lowercasing before the set lookup below makes a stored "US" match. Trace: "US"
            // becomes "us" and returns "en"; "de" returns "de". With nothing stored, this call
            // saves the device country through setCountryByDevice but returns the device language,
            // falling back to "en". Later calls start from the saved country code.
            var country = getCountry(context).lowercase(Locale.ROOT)
            if (country.isEmpty()) {
                setCountryByDevice(context)
                country = Locale.getDefault().language
                if (country.isEmpty()) {
                    country = "en"
                }
            }
            // These four English-speaking country codes all map to the single language code "en";
            // any other code is returned unchanged.
            if (setOf("us", "gb", "au", "nz").contains(country)) {
                country = "en"
            }
            return country
        }

        @JvmStatic
        fun setCountryByDevice(context: Context) {
            // Falls back from the locale's country to its language and then to "en", so an empty
            // string is never stored.
            var country = Locale.getDefault().country
            if (country.isEmpty()) {
                country = Locale.getDefault().language
            }
            if (country.isEmpty()) {
                country = "en"
            }
            setCountry(context, country)
        }

        @JvmStatic
        @Throws(InterruptedException::class)
        fun setTrialPremium(premiumDays: Int, context: Context) {
            // Expiry is the current time plus the trial length in milliseconds. For example, 7
            // days adds 7 × 86,400,000 = 604,800,000 ms to now. Each call replaces the previous
            // expiry instead of extending it.
            val p = Calendar.getInstance().timeInMillis + TimeUnit.DAYS.toMillis(premiumDays.toLong())
            runBlocking {
                context.dataStore.edit { it[trialPremiumExpireKey] = p }
            }
        }

        @JvmStatic
        fun isTrialPremium(context: Context): Boolean {
            return runBlocking {
                PremiumExpiryCheck(context)
            }
        }

        @JvmStatic
        fun isPremium(context: Context): Boolean {
            return runBlocking {
                // Until the DataStore holds the flag, it is taken from the purchase's old file.
                IsPremiumMigration(context)
            }
        }

        private val shouldShowOnboardingKey =
            booleanPreferencesKey("shouldShowOnboarding")
        @JvmStatic
        fun setShouldShowOnboarding(context: Context, value: Boolean) {
            runBlocking {
                context.dataStore.edit { it[shouldShowOnboardingKey] = value }
            }
        }

        @JvmStatic
        fun shouldShowOnboarding(context: Context): Boolean {
            return runBlocking {
                // A missing value counts as true, so onboarding shows until false is saved.
                context.dataStore.data.first()[shouldShowOnboardingKey] ?: true
            }
        }

        val notifAskedInOnboardingKey =
            booleanPreferencesKey("notifAskedInOnboarding")
        @JvmStatic
        fun setNotificationAskedInOnboarding(context: Context, value: Boolean) {
            runBlocking {
                context.dataStore.edit { it[notifAskedInOnboardingKey] = value }
            }
        }

        @JvmStatic
        fun wasNotificationAskedInOnboarding(context: Context): Boolean {
            return runBlocking {
                // A missing value counts as false, unlike shouldShowOnboarding above.
                context.dataStore.data.first()[notifAskedInOnboardingKey] ?: false
            }
        }

        @JvmStatic
        fun setPremium(context: Context, isPremium: Boolean) {
            runBlocking {
                context.dataStore.edit { it[isPremiumKey] = isPremium }
            }
        }

        const val PLAYER_LAYOUT_AUTO = "auto"
        /**
         * Holds the layout as a free string; setPlayerLayout saves any value it is given, and
         * PLAYER_LAYOUT_AUTO is one such value.
         */
        val playerLayoutKey =
            stringPreferencesKey("prefPlayerLayout")

        @JvmStatic
        fun getPlayerLayout(context: Context): String {
            return runBlocking { PlayerLayoutPreferenceLoader(context).load() }
        }

        @JvmStatic
        fun setPlayerLayout(context: Context, value: String) {
            runBlocking {
                context.dataStore.edit { it[playerLayoutKey] = value }
            }
        }

        /**
         * Returns the value stored under key. When the DataStore has none yet, the value under
         * oldName is copied over once from the old SharedPreferences: the user data file
         * "com.user.data" when useDefaultFile is true, else the app's default preferences. A
         * missing old value gives default, which is stored as well.
         */
        suspend fun <T> getPreferenceWithMigration(context: Context, key: Preferences.Key<T>, oldName: String, default: T, useDefaultFile: Boolean): T {
            // Reads through DataStoreManager.getDataStoreInstance, unlike the accessors above,
            // which use context.dataStore.
            val dataStore = DataStoreManager.getDataStoreInstance(context)
            // The return inside let leaves the whole function, so the copy from SharedPreferences
            // below runs only while key has no value in the DataStore.
            dataStore.data.map { preferences -> preferences[key] }
                .first()
                ?.let { return it }

            val sharedPreferences = if (useDefaultFile) {
                context.getSharedPreferences("com.user.data", Context.MODE_PRIVATE)
            } else {
                PreferenceManager.getDefaultSharedPreferences(context)
            }
            @Suppress("UNCHECKED_CAST")
            val value = (sharedPreferences.all[oldName] ?: default) as T
            // Saving the value, even when it is just the default, makes every later call take the
            // early return above. Later changes to the old SharedPreferences are therefore never
            // read again.
            dataStore.edit { preferences -> preferences[key] = value }
            // Logs the key and the copied value at warning level once for each migrated key.
            Timber.w("getPreferenceWithMigration $key = $value")
            return value
        }



    }

}
