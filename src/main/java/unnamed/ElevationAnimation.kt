/*
 * Wraps an Animatable of Dp for an elevation. target reads the animatable's target value on each
 * access, so it shows the new destination as soon as an animation toward it starts. snapTo jumps
 * there at once.
 */
package unnamed

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationSpec
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.runtime.State
import androidx.compose.ui.unit.Dp

/** An animated elevation; [target] holds the value it is heading for. */
class ElevationAnimation(val animatable: Animatable<Dp, AnimationVector1D>) {
    val target = object : State<Dp> {
        override val value get() = animatable.targetValue
    }

    suspend fun snapTo(target: Dp) = animatable.snapTo(target)

    /** Animates to [target] with [spec], from the current velocity. */
    suspend fun animateTo(target: Dp, spec: AnimationSpec<Dp>) {
        animatable.animateTo(target, spec)
    }
}
