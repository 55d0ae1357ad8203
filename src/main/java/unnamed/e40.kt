package unnamed

import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.TweenSpec

/** Elevation specs: [a] entering an interaction, [b] leaving a press, drag or focus, [c] leaving a hover. */
object e40 {
    val a: b52 = TweenSpec(durationMillis = 120, easing = FastOutSlowInEasing)
    val b: b52 = TweenSpec(durationMillis = 150, easing = CubicBezierEasing(0.4f, 0.0f, 0.6f, 1.0f))
    val c: b52 = TweenSpec(durationMillis = 120, easing = CubicBezierEasing(0.4f, 0.0f, 0.6f, 1.0f))
}
