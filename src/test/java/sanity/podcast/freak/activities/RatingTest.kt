/*
 * Tests what MenuActivity shows at start, driven by keys in the "prefs" SharedPreferences. A
 * rating count of 5 brings up the rate dialog, whose feedback button leads through
 * FeedbackActivity to a send intent. A stored version that differs from the installed one brings
 * up the changelog instead and leaves the rating count alone. Each test commits its keys before
 * building the menu, then idles the main looper 50 ms so the posted dialog shows.
 */
package sanity.podcast.freak.activities

import android.content.Context
import android.content.Intent
import android.os.Looper
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import sanity.podcast.freak.ScreenTestHost
import sanity.podcast.freak.R
import java.time.Duration

/** What the menu asks on a later start: a rating (with feedback for a low one) or, after an update, the changelog. */
class RatingTest : ScreenTestHost() {
    @Test
    fun feedbackFromRateDialogOpensFeedbackScreen() {
        // The fifth counted start of the menu asks for a rating.
        prefs().edit().putInt("RATE_COUNT_MY", 5).commit()
        val menu = Robolectric.buildActivity(MenuActivity::class.java).setup().get()
        // Lets the dialog posted during setup appear before the latest dialog is read.
        idle()
        val rate = ShadowDialog.getLatestDialog()
        rate.findViewById<TextView>(R.id.button_feedback)!!.performClick()
        // The feedback button both closes the dialog and records RATE_SHOWN.
        assertTrue(!rate.isShowing && prefs().getBoolean("RATE_SHOWN", false))

        // The feedback screen is built from the intent the button started.
        val feedback = Robolectric.buildActivity(FeedbackActivity::class.java, nextStarted()).setup().get()
        feedback.findViewById<EditText>(R.id.etFeedback)!!.setText("Downloads stop on Wi-Fi")
        feedback.findViewById<Button>(R.id.btFeedback)!!.performClick()
        // The started intent carries the send intent in EXTRA_INTENT, as a chooser does; the typed
        // getParcelableExtra needs API 33 or later.
        val send = nextStarted().getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals("Downloads stop on Wi-Fi", send.getStringExtra(Intent.EXTRA_TEXT))
        assertTrue(feedback.isFinishing)
        // The menu stays the task root below the finished feedback screen.
        assertTrue(menu.isTaskRoot)
    }

    @Test
    fun firstStartAfterUpdateShowsChangelogInsteadOfRating() {
        prefs().edit().putString("VERSION_KEY", "2.23.1").putInt("RATE_COUNT_MY", 5).commit()
        Robolectric.buildActivity(MenuActivity::class.java).setup()
        idle()
        val dialog = ShadowDialog.getLatestDialog() as android.app.AlertDialog
        assertEquals("Change log", shadowOf(dialog).title)
        // Showing the changelog leaves the rating count at 5 for a later start.
        assertEquals(5, prefs().getInt("RATE_COUNT_MY", 0))
        // The stored version becomes the running one, so the next start will not show the
        // changelog again.
        assertEquals("2.24.4", prefs().getString("VERSION_KEY", null))
    }

    private fun nextStarted(): Intent = shadowOf(app).nextStartedActivity

    private fun prefs() = app.getSharedPreferences("prefs", Context.MODE_PRIVATE)

    /**
     * Advances the main looper 50 ms, running every task due in that time.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
}
