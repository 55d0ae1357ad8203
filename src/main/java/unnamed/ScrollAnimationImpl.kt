/*
 * Tracks the pointer over an overscrolling area and draws that area's edge effects.
 * OverscrollCallback writes the active pointer's id and position into the controller during each
 * gesture. ScrollAnimationImpl reads the controller's invalidator on every draw, reports its size,
 * paints each edge effect rotated to its side, and calls invalidate while any effect is still
 * moving.
 */
package unnamed

import android.os.Build
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.ui.graphics.drawscope.ContentDrawScope
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.node.DelegatableNode
import androidx.compose.ui.node.DelegatingNode
import androidx.compose.ui.node.DrawModifierNode
import androidx.compose.ui.unit.LayoutDirection

/** Keeps the pointer over the overscroll in [controller]: its id and position, -1 once all are up. */
class OverscrollCallback(private val controller: OverscrollController) : suspend (PointerInputScope) -> Unit {
    override suspend fun invoke(scope: PointerInputScope) = scope.awaitEachGesture {
        // requireUnconsumed is false, so a down already consumed by a child still starts tracking.
        val down = awaitFirstDown(requireUnconsumed = false)
        controller.pointerId = down.id.value
        controller.offset = down.position.packedValue
        while (true) {
            val changes = awaitPointerEvent().changes
            // The tracked pointer is kept while it stays down. If it lifts, another pressed
            // pointer takes over, and when none is pressed the gesture ends.
            val change = changes.firstOrNull { it.pressed && it.id.value == controller.pointerId }
                ?: changes.firstOrNull { it.pressed } ?: break
            controller.pointerId = change.id.value
            controller.offset = change.position.packedValue
        }
        controller.pointerId = -1L
    }
}

/**
 * Draws the content, then each unfinished edge effect turned to its edge (below API 31 inside
 * [padding]); redraws while one is still moving. Pointer input goes to [pointerNode].
 */
class ScrollAnimationImpl(
    pointerNode: DelegatableNode,
    private val controller: OverscrollController,
    private val effects: EdgeEffects,
    private val padding: PaddingValues? = null
) : DelegatingNode(), DrawModifierNode {
    init {
        delegate(pointerNode)
    }

    override fun ContentDrawScope.draw() {
        // Reading the state redraws on each invalidate.
        controller.invalidator.value
        controller.updateSize(size.packedValue)
        drawContent()
        val canvas = drawContext.canvas.nativeCanvas
        val width = size.width
        val height = size.height
        // Padding applies only below API 31; from 31 on the effects draw at the node's edges.
        val inset = padding.takeIf { Build.VERSION.SDK_INT < 31 }
        var moving = false
        val edges = listOf(effects.topEffect, effects.bottomEffect, effects.startEffect, effects.endEffect)
        for ((edge, effect) in edges.withIndex()) {
            if (effect == null || effect.isFinished) continue
            val save = canvas.save()
            when (edge) {
                0 -> canvas.translate(0f, inset?.calculateTopPadding()?.toPx() ?: 0f)
                1 -> {
                    // Rotating 180° about (width, 0) and shifting by (-width, height - pad) maps
                    // effect point (x, y) to (width - x, height - pad - y). With width 100, height
                    // 200 and no padding, (0, 0) lands at (100, 200), so the effect grows up from
                    // the bottom.
                    canvas.translate(-width, height - (inset?.calculateBottomPadding()?.toPx() ?: 0f))
                    canvas.rotate(180f, width, 0f)
                }
                2 -> {
                    canvas.translate(inset?.calculateLeftPadding(LayoutDirection.Ltr)?.toPx() ?: 0f, 0f)
                    // Maps (x, y) to (pad + y, height - x): the effect runs along the left edge
                    // and grows rightward.
                    canvas.rotate(270f)
                    canvas.translate(-height, 0f)
                }
                else -> {
                    canvas.translate(-(inset?.calculateRightPadding(LayoutDirection.Ltr)?.toPx() ?: 0f), 0f)
                    // Maps (x, y) to (width - pad - y, x): the effect runs along the right edge
                    // and grows leftward.
                    canvas.rotate(90f)
                    canvas.translate(0f, -width)
                }
            }
            // draw comes before the or, so every effect still draws after an earlier one has
            // reported movement.
            moving = effect.draw(canvas) || moving
            canvas.restoreToCount(save)
        }
        if (moving) controller.invalidate()
    }
}
