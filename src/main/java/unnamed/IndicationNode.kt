package unnamed

import androidx.compose.foundation.interaction.FocusInteraction
import androidx.compose.foundation.interaction.HoverInteraction
import androidx.compose.foundation.interaction.Interaction
import androidx.compose.foundation.interaction.PressInteraction
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.ContentDrawScope
import androidx.compose.ui.node.DrawModifierNode
import androidx.compose.ui.node.invalidateDraw

typealias UiInteraction = Interaction

typealias PressEvent = PressInteraction.Press

typealias ReleaseEvent = PressInteraction.Release

typealias CancelEvent = PressInteraction.Cancel

typealias FocusEvent = FocusInteraction.Focus

typealias UnfocusEvent = FocusInteraction.Unfocus

typealias HoverEnterEvent = HoverInteraction.Enter

typealias HoverExitEvent = HoverInteraction.Exit

// Draws the content with a dark overlay while pressed, and a lighter one while hovered or focused.
class IndicationNode : Modifier.Node(), DrawModifierNode {
    var isPressed = false

    var isFocused = false

    var isHovered = false

    override fun ContentDrawScope.draw() {
        drawContent()
        if (isPressed) {
            drawRect(color = Color.Black.copy(alpha = 0.3f), size = size)
        } else if (isHovered || isFocused) {
            drawRect(color = Color.Black.copy(alpha = 0.1f), size = size)
        }
    }
}

object DrawInvalidation {
    fun invalidateDraw(node: DrawModifierNode) {
        node.invalidateDraw()
    }
}
