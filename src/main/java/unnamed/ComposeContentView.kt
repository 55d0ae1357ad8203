/*
 * A Compose host view whose content is set after construction.
 * shouldCreateCompositionOnAttachedToWindow stays false until setContent runs, so attaching an
 * empty view builds no composition. setContent keeps the content in Compose state, so a later call
 * recomposes with the new block.
 */
package unnamed

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.platform.AbstractComposeView

class ComposeContentView(context: Context) : AbstractComposeView(context) {
    private val content = mutableStateOf<ComposableContent?>(null)

    override var shouldCreateCompositionOnAttachedToWindow: Boolean = false
        private set

    @Composable
    override fun Content() {
        content.value?.invoke()
    }

    /**
     * Reports this class's own name to accessibility.
     */
    override fun getAccessibilityClassName(): CharSequence = javaClass.name

    fun setContent(content: ComposableContent) {
        // The flag is raised before the content is stored. If the view is already attached, the
        // composition is built now; otherwise it is built on attach.
        shouldCreateCompositionOnAttachedToWindow = true
        this.content.value = content
        if (isAttachedToWindow) {
            createComposition()
        }
    }
}
