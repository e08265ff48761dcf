/*
 * Base activity that applies the saved language and the Scoop theme, and styles the system bars.
 * While started, it binds to URLPlayerService so the playback controls fragment can mirror the
 * service's playlist and position. The bind is made in onStart and undone in onStop only when
 * bindService reported success. The fragment is looked up in onStart, so it is null before then.
 * onResume restarts the activity when the Scoop flavor changed after it was applied, and both
 * onResume and onServiceConnected push the service state into the fragment.
 */
package sanity.podcast.freak.activities

import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.content.res.Configuration
import android.graphics.Color
import android.media.AudioManager
import android.os.Build
import android.os.Bundle
import android.os.IBinder
import android.util.TypedValue

import androidx.activity.OnBackPressedCallback
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsControllerCompat

import com.ftinc.scoop.Scoop
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.socks.library.KLog

import java.util.Locale

import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic

import sanity.podcast.freak.PreferenceDataManager
import sanity.podcast.freak.R
import sanity.podcast.freak.CommonOperations.crashLog
import sanity.podcast.freak.fragments.PlaybackControlsFragment
import sanity.podcast.freak.services.player.URLPlayerService
import sanity.podcast.freak.CommonOperations.startActivity
import sanity.podcast.freak.CommonOperations.updateAccentColor

@Suppress("LeakingThis")
abstract class MyActivity : AppCompatActivity(), ServiceConnection {
    @JvmField
    protected var controlsFragment: PlaybackControlsFragment? = null
    @JvmField
    protected var isServiceBound = false
    protected lateinit var firebaseRemoteConfig: FirebaseRemoteConfig
    protected lateinit var firebaseAnalytics: FirebaseAnalytics
    @JvmField
    protected var service: URLPlayerService? = null
    protected var currentTheme: String? = null
    /**
     * Holds bindService's result so that onStop calls unbindService only for a connection that was
     * actually registered; unbinding an unregistered connection throws IllegalArgumentException.
     */
    private var bindRequested = false

    /**
     * Returns true when it consumed the back press; false passes the press on to the dispatcher.
     */
    interface BackHandler {
        fun handleBack(): Boolean
    }

    // On API 25 and below super.onResume() may throw; mark the activity as called and go on.
    private fun resumeSafely() {
        try {
            super.onResume()
        } catch (e: IllegalArgumentException) {
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) throw e
            try {
                // Activity checks this flag after onResume and throws SuperNotCalledException if
                // it is unset, so it is set by reflection; if that fails, the original exception
                // is rethrown.
                val field = Activity::class.java.getDeclaredField("mCalled")
                field.isAccessible = true
                field.setBoolean(this, true)
            } catch (_: Exception) {
                throw e
            }
            crashLog("onResume: isTopOfTask IllegalArgumentException ignored")
        }
    }

    private fun applyScoopFlavor() {
        // currentTheme is null on the first call, so the flavor is always applied once; later
        // calls skip when the applied flavor name still matches.
        if (currentTheme != null && currentTheme == Scoop.getInstance().currentFlavor.name) return
        Scoop.getInstance().apply(this)
        currentTheme = Scoop.getInstance().currentFlavor.name
        updateAccentColor(this)
    }

    private fun configureSystemBars() {
        enableEdgeToEdge()
        val tv = TypedValue()
        theme.resolveAttribute(R.attr.isLightTheme, tv, true)
        // Nonzero data means the theme is light, so the bars get dark icons.
        val isLight = tv.data != 0
        WindowCompat.getInsetsController(window, window.decorView)
            .isAppearanceLightStatusBars = isLight
        WindowCompat.getInsetsController(window, window.decorView)
            .isAppearanceLightNavigationBars = isLight
        // From Q on, the system contrast scrim is turned off so edge-to-edge content shows
        // through; before Q, the bar colour is set to transparent directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            window.isNavigationBarContrastEnforced = false
        } else {
            @Suppress("DEPRECATION")
            window.navigationBarColor = Color.TRANSPARENT
            WindowCompat.getInsetsController(window, window.decorView)
                .isAppearanceLightNavigationBars = isLight
        }
    }

    protected fun addBackHandler(handler: BackHandler) {
        onBackPressedDispatcher.addCallback(
            this, object : OnBackPressedCallback(true) {
                override fun handleOnBackPressed() {
                    if (handler.handleBack()) return
                    // Disabled before re-dispatching so the dispatcher skips this callback and
                    // reaches the next one or the default action; the finally block re-enables it
                    // so later presses come back here even if dispatch throws.
                    isEnabled = false
                    try {
                        onBackPressedDispatcher.onBackPressed()
                    } finally {
                        isEnabled = true
                    }
                }
            }
        )
    }

    override fun attachBaseContext(base: Context?) {
        // The saved language is applied before super so every resource of this activity resolves
        // in that locale.
        val lang = PreferenceDataManager.getLanguage(base!!)
        val ctx = wrapContext(base, lang)
        super.attachBaseContext(ctx)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        crashLog("onCreate - ${javaClass.simpleName}")
        firebaseAnalytics = FirebaseAnalytics.getInstance(this)
        firebaseRemoteConfig = FirebaseRemoteConfig.getInstance()
        applyScoopFlavor()
        configureSystemBars()
        // While this activity is in front, the hardware volume keys change media volume.
        volumeControlStream = AudioManager.STREAM_MUSIC
    }

    override fun onResume() {
        resumeSafely()
        // For example, if currentTheme is "Dark" but the flavor is now "Light", the activity
        // finishes and relaunches with the same intent so onCreate applies the new flavor.
        if (currentTheme != Scoop.getInstance().currentFlavor.name) {
            KLog.d("changing theme")
            val intent = intent
            finish()
            startActivity(this, intent)
        }
        // With an action bar, the status bar icons are forced light, overriding the theme-based
        // choice in configureSystemBars.
        supportActionBar?.let {
            WindowInsetsControllerCompat(window, window.decorView)
                .isAppearanceLightStatusBars = false
        }
        controlsFragment?.let { fragment ->
            if (isServiceBound && service != null) {
                val s = service!!
                fragment.playlist = s.playlist
                fragment.setSectionNum(s.sectionNum)
                fragment.setTotalTime(s.totalTime)
                fragment.setTime(s.time)
            }
        }
    }

    override fun onServiceConnected(name: ComponentName?, binder: IBinder?) {
        // The binder must be a URLPlayerBinder; any other binder makes this cast throw
        // ClassCastException.
        service = (binder as URLPlayerService.URLPlayerBinder).service
        isServiceBound = true
        controlsFragment?.let { fragment ->
            service?.let { s ->
                fragment.playlist = s.playlist
                fragment.setSectionNum(s.sectionNum)
                fragment.setTotalTime(s.totalTime)
                fragment.setTime(s.time)
            }
        }
    }

    override fun onServiceDisconnected(name: ComponentName?) {
        // bindRequested stays true here, so onStop still unbinds the connection.
        service = null; isServiceBound = false
    }

    override fun onStart() {
        super.onStart()
        val intent = Intent(this, URLPlayerService::class.java)
        bindRequested = bindService(intent, this, BIND_AUTO_CREATE)
        // as? yields null when the layout has no such fragment or it has another type.
        controlsFragment =
            supportFragmentManager.findFragmentById(R.id.fragment_playback_controls) as? PlaybackControlsFragment
    }

    override fun onStop() {
        super.onStop()
        if (bindRequested) {
            unbindService(this)
            bindRequested = false
        }
    }

    companion object {
        @JvmStatic
        fun wrapContext(context: Context, languageCode: String): Context {
            // Also changes the JVM default locale, so locale-dependent formatting elsewhere
            // follows the chosen language.
            val locale = Locale(languageCode)
            Locale.setDefault(locale)
            val configuration = context.resources.configuration
            configuration.setLocale(locale)
            return context.createConfigurationContext(configuration)
        }
    }
}
