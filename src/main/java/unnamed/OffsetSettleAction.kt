package unnamed

import kotlinx.coroutines.CoroutineScope

class OffsetSettleAction(
    private val animation: hc,
    private val target: Float,
    private val animate: Boolean,
    private val spec: dk,
    private val velocityType: ik0?
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        val curVal = (animation.e.value as o10).e
        // Already at the target: no snap and no animation.
        if (o10.b(curVal, target)) {
            return
        }
        if (!animate) {
            animation.f(o10(target))
            return
        }
        val curVal2 = (animation.e.value as o10).e
        // interaction that corresponds to the current value
        val previous: Any? = if (o10.b(curVal2, 0.0f)) {
            bf1(0L)
        } else if (o10.b(curVal2, spec.a)) {
            df0()
        } else if (o10.b(curVal2, 0.0f)) {
            p80()
        } else {
            null
        }
        val fallbackSpec = e40.b
        val enterSpec = e40.a
        var animationSpec: b52? = null
        // A supplied velocity type takes precedence over the interaction inferred from the current
        // value.
        if (velocityType != null) {
            if (velocityType is bf1 || velocityType is t20 || velocityType is df0 || velocityType is p80) {
                animationSpec = enterSpec
            }
        } else if (previous != null) {
            if (previous is bf1 || previous is t20) {
                animationSpec = fallbackSpec
            } else if (previous is df0) {
                animationSpec = e40.c
            } else if (previous is p80) {
                animationSpec = fallbackSpec
            }
        }
        // When no spec was chosen, the value snaps to the target instead of animating.
        if (animationSpec != null) {
            hc.c(animation, o10(target), animationSpec, null, 12)
        } else {
            animation.f(o10(target))
        }
    }
}
