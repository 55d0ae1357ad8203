/*
 * Paints a black overlay over the node's content to show its interaction state, reading the three
 * flags on each draw.
 */
package unnamed

import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.ContentDrawScope
import androidx.compose.ui.node.DrawModifierNode

// Draws the content with a dark overlay while pressed, and a lighter one while hovered or focused.
class IndicationNode : Modifier.Node(), DrawModifierNode {
    var isPressed = false

    var isFocused = false

    var isHovered = false

    override fun ContentDrawScope.draw() {
        drawContent()
        // Pressed wins over hover and focus, so at most one overlay is drawn, after the content
        // and across the node's full size.
        if (isPressed) {
            drawRect(color = Color.Black.copy(alpha = 0.3f), size = size)
        } else if (isHovered || isFocused) {
            drawRect(color = Color.Black.copy(alpha = 0.1f), size = size)
        }
    }
}
