package sanity.podcast.freak

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import sanity.podcast.freak.services.player.URLPlayerService

/** What the screen test classes start from: a fresh library, the local server and the player service. */
@RunWith(AppTestRunner::class)
abstract class ScreenTestHost {
    protected val app: Application = ApplicationProvider.getApplicationContext()
    private lateinit var player: URLPlayerService

    @Before
    fun setUp() {
        AppHost.freshDatabase()
        AppHost.server()
        player = AppHost.playerService()
    }

    @After
    fun tearDown() = player.onDestroy()
}
