/*
 * Moves an elevation animation to a target Dp, either by snapping or by animating with a spec
 * chosen from an interaction. A non-null velocityType picks the spec directly. Otherwise the spec
 * comes from the interaction inferred from the animation's current value, meaning the state being
 * left.
 */
package unnamed

import androidx.compose.animation.core.AnimationSpec
import androidx.compose.foundation.interaction.DragInteraction
import androidx.compose.foundation.interaction.FocusInteraction
import androidx.compose.foundation.interaction.HoverInteraction
import androidx.compose.foundation.interaction.Interaction
import androidx.compose.foundation.interaction.PressInteraction
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope

class OffsetSettleAction(
    private val animation: ElevationAnimation,
    private val target: Dp,
    private val animate: Boolean,
    private val spec: ButtonElevation,
    private val velocityType: Interaction?
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        val curVal = animation.target.value
        // Returns early when the animation is already heading to this target, so a repeated call
        // does not restart it.
        if (curVal == target) {
            return
        }
        if (!animate) {
            animation.snapTo(target)
            return
        }
        val curVal2 = animation.target.value
        // interaction that corresponds to the current value
        val previous: Any? = if (curVal2 == 0.dp) {
            PressInteraction.Press(Offset.Zero)
        } else if (curVal2 == spec.hoveredElevation) {
            HoverInteraction.Enter()
        } else if (curVal2 == 0.dp) {
            FocusInteraction.Focus()
        } else {
            null
        }
        val fallbackSpec = ElevationSpecs.outgoing
        val enterSpec = ElevationSpecs.incoming
        var animationSpec: AnimationSpec<Dp>? = null
        // A given interaction takes precedence. Press, drag start, hover enter and focus all use
        // the incoming spec. Any other interaction leaves the spec null, so the value snaps, and
        // the current value is not consulted.
        if (velocityType != null) {
            if (velocityType is PressInteraction.Press || velocityType is DragInteraction.Start ||
                velocityType is HoverInteraction.Enter || velocityType is FocusInteraction.Focus
            ) {
                animationSpec = enterSpec
            }
        } else if (previous != null) {
            // With no incoming interaction, leaving a press uses the outgoing spec, leaving a
            // hover uses the hovered outgoing spec, and leaving a focus uses the outgoing spec.
            if (previous is PressInteraction.Press || previous is DragInteraction.Start) {
                animationSpec = fallbackSpec
            } else if (previous is HoverInteraction.Enter) {
                animationSpec = ElevationSpecs.hoveredOutgoing
            } else if (previous is FocusInteraction.Focus) {
                animationSpec = fallbackSpec
            }
        }
        // A null spec means no interaction matched. For example, with velocityType null and a
        // current value of 5.dp that differs from hoveredElevation, previous is null and the value
        // jumps.
        if (animationSpec != null) {
            animation.animateTo(target, animationSpec)
        } else {
            animation.snapTo(target)
        }
    }
}
