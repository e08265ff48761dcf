package sanity.podcast.freak.activities

import android.Manifest
import android.content.pm.PackageManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import sanity.podcast.freak.ScreenTestHost
import sanity.podcast.freak.ScreenText
import sanity.podcast.freak.UserDataManager

/**
 * The first run's onboarding. (Alone in its class: Compose's UI dispatcher keeps the first test's
 * Choreographer for the whole JVM.)
 */
class OnboardingTest : ScreenTestHost() {
    @Test
    fun onboardingSubscribesPickedSuggestionsAndIsNotShownAgain() {
        assertEquals(listOf(MenuActivity::class.java.name, OnboardingActivity::class.java.name), launch())
        val onboarding = Robolectric.buildActivity(OnboardingActivity::class.java).setup().get()
        // The US top chart, all preselected; one is unpicked.
        val screen = onboarding.window.decorView
        ScreenText.waitFor(screen) { ScreenText.texts(screen).contains("Synth Club Members") }
        ScreenText.click(screen, "Late Shift Laughs")
        ScreenText.click(screen, "Subscribe")
        ScreenText.waitFor(screen) { shadowOf(onboarding).lastRequestedPermission != null }

        // New episodes are announced, so notifications are asked for; any answer ends it.
        val request = shadowOf(onboarding).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), request.requestedPermissions.toList())
        onboarding.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        assertTrue(onboarding.isFinishing)
        assertEquals(listOf("Byte Sized Tech", "Synth Club Members"),
            UserDataManager.getInstance(app).subscribedPodcasts.map { it.collectionName }.sorted())
        assertEquals(listOf(MenuActivity::class.java.name), launch())
    }

    /** Starts the launcher; returns the screens it opened, sorted. */
    private fun launch(): List<String> {
        while (shadowOf(app).nextStartedActivity != null) continue
        Robolectric.buildActivity(SplashActivity::class.java).setup()
        return generateSequence { shadowOf(app).nextStartedActivity }.map { it.component!!.className }.sorted().toList()
    }
}
