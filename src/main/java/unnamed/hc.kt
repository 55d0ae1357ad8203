package unnamed

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.runtime.State
import androidx.compose.ui.unit.Dp

/** An animated elevation; [e] holds the value it is heading for. */
class hc(val animatable: Animatable<Dp, AnimationVector1D>) {
    val e = object : State<o10> {
        override val value get() = o10(animatable.targetValue.value)
    }

    suspend fun f(target: o10) = animatable.snapTo(Dp(target.e))

    companion object {
        /** Animates [owner] to [target] with [spec], from [initialVelocity] or else the current velocity. */
        suspend fun c(owner: hc, target: o10, spec: b52, initialVelocity: o10?, defaults: Int) {
            val velocity = initialVelocity?.let { Dp(it.e) } ?: owner.animatable.velocity
            owner.animatable.animateTo(Dp(target.e), spec, velocity)
        }
    }
}
