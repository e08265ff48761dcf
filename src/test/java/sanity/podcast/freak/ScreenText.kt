package sanity.podcast.freak

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import java.io.File

/** What a window shows: the texts of its visible views and Compose nodes, and a PNG of it; a tap on a Compose text. */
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

    /** Clicks the innermost clickable Compose node that shows [text]. */
    @JvmStatic
    fun click(root: View, text: String) {
        fun SemanticsNode.shows(): Boolean =
            config.getOrNull(SemanticsProperties.Text)?.any { it.text == text } == true || children.any { it.shows() }
        fun SemanticsNode.target(): SemanticsNode? = children.firstNotNullOfOrNull { it.target() }
            ?: takeIf { config.getOrNull(SemanticsActions.OnClick) != null && shows() }
        composeRoot(root).semanticsOwner.unmergedRootSemanticsNode.target()!!.config[SemanticsActions.OnClick].action!!.invoke()
    }

    @JvmStatic
    fun savePng(root: View, file: File) {
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        file.parentFile?.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
