package sanity.podcast.freak

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.time.Duration

/**
 * What a window shows: the texts of its visible views and Compose nodes, and a PNG of it; a tap on a
 * Compose text, and frames drawn until the window shows what a test waits for.
 */
object ScreenText {
    @JvmStatic
    fun texts(root: View): List<String> {
        val out = mutableListOf<String>()
        fun semantics(node: SemanticsNode) {
            node.config.getOrNull(SemanticsProperties.Text)?.forEach { out += it.text }
            node.children.forEach { semantics(it) }
        }
        fun walk(v: View) {
            if (!v.isShown) return
            if (v is TextView && v.text.isNotBlank()) out += v.text.toString()
            if (v is ViewRootForTest) semantics(v.semanticsOwner.unmergedRootSemanticsNode)
            if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        walk(root)
        return out
    }

    @JvmStatic
    fun composeRoot(root: View): ViewRootForTest {
        fun View.find(): ViewRootForTest? = this as? ViewRootForTest
            ?: (this as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { g.getChildAt(it).find() } }
        return root.find()!!
    }

    /** Clicks the innermost clickable Compose node that shows [text], then draws a frame. */
    @JvmStatic
    fun click(root: View, text: String) {
        fun SemanticsNode.shows(): Boolean =
            config.getOrNull(SemanticsProperties.Text)?.any { it.text == text } == true || children.any { it.shows() }
        fun SemanticsNode.target(): SemanticsNode? = children.firstNotNullOfOrNull { it.target() }
            ?: takeIf { config.getOrNull(SemanticsActions.OnClick) != null && shows() }
        composeRoot(root).semanticsOwner.unmergedRootSemanticsNode.target()!!.config[SemanticsActions.OnClick].action!!.invoke()
        frame(root)
    }

    /** Draws frames until [condition] holds, for 15 s at most. */
    @JvmStatic
    fun waitFor(root: View, condition: () -> Boolean) {
        repeat(300) {
            if (condition()) return
            frame(root)
        }
        assertTrue(texts(root).toString(), condition())
    }

    /** 50 ms for background threads, then the main thread's due work and the Compose layout a device does when drawing. */
    @JvmStatic
    fun frame(root: View) {
        Thread.sleep(50)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        composeRoot(root).measureAndLayoutForTest()
    }

    @JvmStatic
    fun savePng(root: View, file: File) {
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        file.parentFile?.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
