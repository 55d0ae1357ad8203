/*
 * Checks that an IndicationNode counts overlapping presses and asks for a redraw only when its
 * pressed state flips. The node is attached to a real composition in a Robolectric activity and
 * then fed interactions through a FlowJobWatcher. Before each emission the window is drawn, so the
 * Compose view's dirty flag afterwards shows whether that emission asked for a redraw.
 */
package unnamed

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper.getMainLooper
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.interaction.PressInteraction
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.node.ModifierNodeElement
import androidx.compose.ui.unit.dp
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class IndicationNodeTest {
    /**
     * Hands Compose the node the test already holds and ignores updates, so the attached node is
     * the one the test reads; equality and hash follow that node's identity.
     */
    private class Element(val node: IndicationNode) : ModifierNodeElement<IndicationNode>() {
        override fun create() = node
        override fun update(node: IndicationNode) {}
        override fun hashCode() = node.hashCode()
        override fun equals(other: Any?) = other is Element && other.node === node
    }

    // A redraw request shows as the compose view turning dirty after it was drawn.
    @Test
    fun pressesCountedRedrawOnChange() {
        val node = IndicationNode()
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        activity.setContent { Box(Modifier.size(10.dp).then(Element(node))) }
        // Runs pending composition and layout so the node is attached before any interaction is
        // emitted.
        shadowOf(getMainLooper()).idle()
        val root = activity.window.decorView
        // The content frame's first child is the ComposeView created by setContent, and that
        // view's first child draws the composition; its dirty flag is the one checked.
        val view = (activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup).getChildAt(0)
        val watcher = FlowJobWatcher(Ref.IntRef(), Ref.IntRef(), Ref.IntRef(), node, 2)
        val press = PressInteraction.Press(Offset.Zero)
        val seen = mutableListOf<Boolean>()
        for (i in listOf(press, PressInteraction.Press(Offset.Zero), PressInteraction.Release(press))) {
            // Drawing the whole window clears the dirty flags, so only the emit that follows can
            // set the flag again.
            root.draw(Canvas(Bitmap.createBitmap(50, 50, Bitmap.Config.ARGB_8888)))
            runBlocking { watcher.emit(i) }
            seen += listOf(node.isPressed, view.isDirty)
        }
        // Trace as (pressed, dirty) pairs: the first press flips pressed on and redraws (true,
        // true). The second press keeps it on with no redraw (true, false). Releasing the first
        // press still leaves one press open, so the state stays pressed and no redraw happens
        // (true, false).
        assertEquals(listOf(true, true, true, false, true, false), seen)
    }
}
