/*
 * The tween specs for elevation changes. Entering uses 120 ms with FastOutSlowIn. Leaving uses one
 * shared cubic curve: 150 ms after a press, drag or focus, and 120 ms after a hover.
 */
package unnamed

import androidx.compose.animation.core.AnimationSpec
import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.TweenSpec
import androidx.compose.ui.unit.Dp

/** Elevation specs: entering an interaction, leaving a press, drag or focus, and leaving a hover. */
object ElevationSpecs {
    val incoming: AnimationSpec<Dp> = TweenSpec(durationMillis = 120, easing = FastOutSlowInEasing)
    val outgoing: AnimationSpec<Dp> = TweenSpec(durationMillis = 150, easing = CubicBezierEasing(0.4f, 0.0f, 0.6f, 1.0f))
    val hoveredOutgoing: AnimationSpec<Dp> = TweenSpec(durationMillis = 120, easing = CubicBezierEasing(0.4f, 0.0f, 0.6f, 1.0f))
}
