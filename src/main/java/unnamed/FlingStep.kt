/*
 * Wheel and fling scrolling. FlingStep runs inside a scroll. It animates the AnimationState in
 * state toward target and scrolls each frame's delta through scroller. Offsets drained from the
 * scroller's channel are folded in along the way, and after each animation it asks the scroller
 * for the next event. AnimationBlock runs a FlingStep as a user-input scroll. FlingLaunch and
 * FlingRunner carry packed velocities to the fling code, with FlingRunner going through an
 * overscroll effect when one is set. ScrollDelayLambda either receives the next queued offset or
 * holds a scroll open.
 */
package unnamed

import androidx.compose.animation.core.AnimationState
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateTo
import androidx.compose.animation.core.tween
import androidx.compose.foundation.MutatePriority
import androidx.compose.ui.input.pointer.util.VelocityTracker1D
import androidx.compose.ui.unit.Velocity
import androidx.compose.ui.util.packFloats
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.withTimeoutOrNull
import kotlin.jvm.internal.Ref
import kotlin.math.abs
import kotlin.math.roundToInt

object DecayMath {
    // Under half a pixel counts as no scroll.
    fun isNegligible(value: Float): Boolean = abs(value) < 0.5f

    /**
     * withTimeoutOrNull cancels the block and returns null once timeoutMillis passes. So null can
     * mean either a timeout or a block that returned null.
     */
    suspend fun awaitWithin(timeoutMillis: Long, block: ScrollDelayLambda): Any? =
        withTimeoutOrNull(timeoutMillis) { block(this) }
}

/** Velocity trackers of the wheel deltas, one per axis. */
class WheelVelocityTrackers {
    val x = AxisVelocityTracker()
    val y = AxisVelocityTracker()
}

class AxisVelocityTracker {
    /**
     * With differential data, each point is a change since the last one rather than a position, so
     * wheel deltas go in as they arrive.
     */
    private val tracker = VelocityTracker1D(isDataDifferential = true)

    /**
     * VelocityTracker1D takes the time first, so the two arguments are swapped here.
     */
    fun addPoint(delta: Float, timeMillis: Long) = tracker.addDataPoint(timeMillis, delta)

    /**
     * The result is clamped to plus or minus maximum.
     */
    fun velocity(maximum: Float): Float = tracker.calculateVelocity(maximum)
}

/**
 * The wheel animation run under the scroll: animates toward the value in [target], folding in
 * offsets queued meanwhile, then waits for the next event until none comes in time.
 */
class FlingStep(
    private val target: Ref.FloatRef,
    private val state: Ref.ObjectRef<Any?>,
    private val pending: Ref.ObjectRef<Any?>,
    private val stepScale: Float,
    private val scroller: FlingScroller,
    private val speedCap: Float,
    private val physics: ScrollPhysics
) : suspend (ScrollBehavior) -> Unit {

    /**
     * The inner loop starts a new animation for as long as queued offsets keep moving the target.
     * The outer loop repeats while scroller.awaitNextEvent, called with 50 ms, returns true.
     */
    override suspend fun invoke(behavior: ScrollBehavior) {
        do {
            while (animate(behavior)) continue
        } while (scroller.awaitNextEvent(pending, target, physics, state, 50L))
    }

    // True when offsets queued during the animation moved the target on.
    private suspend fun animate(behavior: ScrollBehavior): Boolean {
        @Suppress("UNCHECKED_CAST")
        val animation = state.element as AnimationState<Float, AnimationVector1D>
        // For example, with a target of 120 and the animation at 20, 100 is left to scroll.
        val remaining = target.element - animation.value
        // Immediate offsets and steps under stepScale are scrolled at once.
        if ((pending.element as ScrollOffset).immediate || abs(remaining) < stepScale) {
            scroller.toScrollDelta(behavior, remaining)
            // A fresh state at the target, at rest, makes the next animation start from there.
            state.element = AnimationState(target.element)
            return false
        }
        // last is the value already scrolled. Each frame scrolls only the difference from it.
        var last = animation.value
        var retarget = false
        // The duration is the distance over speedCap, capped at 100 ms. For example, 100 left at a
        // speedCap of 2 gives 50 ms, while 600 left would give 300 and is cut to 100.
        val millis = (abs(remaining) / speedCap).roundToInt().coerceAtMost(100)
        animation.animateTo(target.element, tween(millis, easing = LinearEasing), sequentialAnimation = true) {
            val delta = value - last
            // last moves only when a delta is scrolled, so small deltas add up. For example, two
            // frames of 0.3 scroll nothing and then 0.6.
            if (!DecayMath.isNegligible(delta)) {
                last += delta
                // The target took less than the step: it is at its edge.
                if (!DecayMath.isNegligible(delta - scroller.toScrollDelta(behavior, delta))) {
                    cancelAnimation()
                    return@animateTo
                }
            }
            // A null drain means nothing was queued, and the frame ends there.
            val queued = FlingScroller.drainPending(scroller.fileOrChannel as Channel<ScrollOffset>) ?: return@animateTo
            scroller.applyOffset(queued)
            pending.element = (pending.element as ScrollOffset).plus(queued)
            // The new target is the whole pending delta, run through the physics' reversal and
            // axis mapping. Cancelling makes animate return true, so the next animation starts
            // toward it from the current value.
            target.element = physics.toFloat(physics.reverseIfNeeded((pending.element as ScrollOffset).delta))
            retarget = true
            cancelAnimation()
        }
        // false means the animation reached its target or stopped at an edge.
        return retarget
    }
}

/** Runs [step] as a user-input scroll of [physics]. */
class AnimationBlock(
    private val physics: ScrollPhysics,
    private val step: FlingStep
) : suspend (CoroutineScope) -> Unit {
    /**
     * UserInput priority means a later scroll at the same or a higher priority cancels this one.
     */
    override suspend fun invoke(scope: CoroutineScope) = physics.scroll(MutatePriority.UserInput) { step(this) }
}

/** Flings [node] with [velocity] (x in the high 32 bits, y in the low 32 bits). */
class FlingLaunch(
    private val node: ScrollNode,
    private val velocity: Long
) : suspend (CoroutineScope) -> Unit {
    /**
     * Splits the packed velocity into its x and y parts for flingVelocityJob.
     */
    override suspend fun invoke(scope: CoroutineScope) = node.flingVelocityJob(PackedVelocity.x(velocity), PackedVelocity.y(velocity))
}

object FlingRunner {
    /**
     * Flings the axis part of [velocity] through the nested scroll chain. With an overscroll effect,
     * showing effects take their part first and the leftover is absorbed at the edge.
     */
    suspend fun run(physics: ScrollPhysics, velocity: Long) {
        // Runs the velocity through the physics' toFloat and toOffset, keeping only its axis part.
        val axisVelocity = physics.toOffset(physics.toFloat(velocity))
        val fling = TimedRetryAction(physics)
        val overscroll = physics.overscroll
        // Without an overscroll effect, the whole axis velocity goes to the fling. With one,
        // applyFling passes the available velocity to the fling, and the consumed part is packed
        // back.
        if (overscroll == null) {
            fling(Velocity(PackedVelocity.x(axisVelocity), PackedVelocity.y(axisVelocity)))
        } else {
            overscroll.applyFling(axisVelocity) { available ->
                val consumed = fling(Velocity(PackedVelocity.x(available), PackedVelocity.y(available)))
                PackedVelocity(packFloats(consumed.x, consumed.y))
            }
        }
    }
}

/**
 * Kind 7 waits for the next offset queued on [owner], a FlingScroller. Otherwise it is the block a
 * scroll of [owner], a ScrollableState, runs: it holds the scroll for [timeout] ms, so a scroll of
 * lower priority waits and one of equal or higher priority cancels it.
 */
class ScrollDelayLambda(private val owner: Any, private val timeout: Int?, private val kind: Int?) : suspend (Any?) -> Any? {
    /**
     * Any kind other than 7 needs a non-null timeout; a null one throws NullPointerException at
     * the !!.
     */
    override suspend fun invoke(scope: Any?): Any? =
        if (kind == 7) ((owner as FlingScroller).fileOrChannel as Channel<ScrollOffset>).receive() else delay(timeout!!.toLong())
}
