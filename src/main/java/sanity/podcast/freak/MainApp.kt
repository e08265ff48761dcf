/*
 * Sets up app-wide state when the process starts: multidex, a startup crash-log entry,
 * remote-config defaults, then theme flavors registered with Scoop, where only premium users also
 * get the gold flavor. Scoop is initialized with the default shared preferences and set to
 * battery-driven day/night mode. After that, the first-run check picks the dark flavor once. That
 * check must run after initialization, because it reads the registered flavor list.
 */
package sanity.podcast.freak

import android.content.Context
import android.preference.PreferenceManager
import androidx.appcompat.app.AppCompatDelegate
import androidx.multidex.MultiDex
import androidx.multidex.MultiDexApplication
import com.ftinc.scoop.Scoop
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import timber.log.Timber

class MainApp : MultiDexApplication() {

    private fun setupFirstRunTheme() {
        val prefs = getSharedPreferences(packageName, Context.MODE_PRIVATE)
        // The flag defaults to true, so a fresh install takes this path exactly once. It is
        // cleared before the theme is chosen.
        var first = prefs.getBoolean("firstrunApp", true)
        if (!first) {
            return
        }

        prefs.edit().putBoolean("firstrunApp", false).apply()
        val scoop = Scoop.getInstance()
        val flavors = scoop.getFlavors()
        // Takes the second entry. Both onCreate branches add DARK_THEME as their second flavor.
        val dark = flavors[1]
        scoop.choose(dark)
    }

    override fun onCreate() {
        super.onCreate()

        MultiDex.install(this)
        CommonOperations.crashLog("MainApp onCreate")
        FirebaseRemoteConfig.getInstance().setDefaultsAsync(R.xml.remote_config_defaults)

        if (!PreferenceDataManager.isPremium(this)) {
            Scoop.waffleCone()
                .addFlavor(LIGHT_THEME, R.style.Theme_TLP)
                .addFlavor(DARK_THEME, R.style.Theme_TLP_Night, true)
                .addFlavor(VIOLET_THEME, R.style.Theme_TLP_Violet)
                .setSharedPreferences(PreferenceManager.getDefaultSharedPreferences(this))
                .initialize()
        } else {
            Scoop.waffleCone()
                .addFlavor(LIGHT_THEME, R.style.Theme_TLP)
                .addFlavor(DARK_THEME, R.style.Theme_TLP_Night, true)
                .addFlavor(VIOLET_THEME, R.style.Theme_TLP_Violet)
                .addFlavor(PREMIUM_GOLD_THEME, R.style.Theme_TLP_Gold)
                .setSharedPreferences(PreferenceManager.getDefaultSharedPreferences(this))
                .initialize()
        }

        Scoop.getInstance().chooseDayNightMode(AppCompatDelegate.MODE_NIGHT_AUTO_BATTERY)

        setupFirstRunTheme()
    }

    inner class MyDebugTree : Timber.DebugTree() {
        override fun createStackElementTag(element: StackTraceElement): String? {
            return String.format("(%s:%s)#%s", element.fileName, element.lineNumber, element.methodName)
        }
    }

    /**
     * These strings are the flavor names passed to addFlavor.
     */
    companion object {
        const val DARK_THEME = "Dark"
        const val LIGHT_THEME = "Light"
        const val PREMIUM_GOLD_THEME = "Premium Gold"
        const val VIOLET_THEME = "Violet"
    }
}
