/*
 * Handles mouse-wheel scrolling with a fling, and separately opens assets and posts results on an
 * executor. The two constructors fill the same untyped fields with different objects, so each
 * method works only on an instance built by the matching constructor and otherwise fails its cast.
 * In scroll mode, onScrollEvent scales wheel deltas and queues them on a channel. scrollWithFling
 * then feeds the event and everything queued into the velocity trackers and runs the fling while
 * isRunning is true. Finally it launches a nested fling with the tracked velocity, or with one
 * derived from the last delta.
 */
package unnamed

import android.content.res.AssetManager
import android.os.Build
import android.view.ViewConfiguration
import androidx.compose.animation.core.AnimationState
import androidx.compose.foundation.gestures.Orientation
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerEvent
import androidx.compose.ui.unit.Density
import androidx.compose.ui.util.packFloats
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.IOException
import java.io.Serializable
import java.util.concurrent.Executor
import kotlin.jvm.internal.Ref
import kotlin.math.abs
import kotlin.math.min
import kotlin.math.sign

class FlingScroller {

    /**
     * True only while fling runs; onScrollEvent reports events as consumed during that time even
     * when the target cannot scroll.
     */
    var isRunning: Boolean = false
    /**
     * Holds a ScrollPhysics in scroll mode and an Executor in asset mode.
     */
    val executorOrLogic: Any?
    val callbackOrContext: Any?
    var key: Any? = null
    /**
     * Holds the unbounded offset channel in scroll mode and the possibly null File in asset mode.
     */
    val fileOrChannel: Any?
    val versionOrOwner: Any?
    var density: Any? = null
    /**
     * Stays null after the asset constructor, so applyOffset and scrollWithFling need the scroll
     * constructor.
     */
    var velocityTrackers: Any? = null

    companion object {

        /** Merges every offset that is already waiting in [channel], or returns null if none is queued. */
        @JvmStatic
        fun drainPending(channel: Channel<ScrollOffset>): ScrollOffset? {
            // tryReceive yields null once the channel is empty, which ends the sequence; items are
            // folded in arrival order with ScrollOffset.plus.
            val poll = { channel.tryReceive().getOrNull() }
            var sum: ScrollOffset? = null
            val items = generateSequence(poll).iterator()
            while (items.hasNext()) {
                var next = items.next()
                if (sum != null) {
                    next = sum.plus(next)
                }
                sum = next
            }
            return sum
        }
    }

    suspend fun scrollWithFling(physics: ScrollPhysics, event: ScrollOffset, stepScale: Float, speedCap: Float) {
        val pending = Ref.ObjectRef<Any?>()
        pending.element = event
        // The triggering event is recorded before draining, so the trackers see samples in arrival
        // order.
        applyOffset(event)
        val queued = drainPending(fileOrChannel as Channel<ScrollOffset>)
        if (queued != null) {
            applyOffset(queued)
            // Velocity is taken from the combined delta, e.g. deltas 30 and 20 give 50.
            pending.element = (pending.element as ScrollOffset).plus(queued)
        }
        val velocity = Ref.FloatRef()
        velocity.element = physics.toFloat(physics.reverseIfNeeded((pending.element as ScrollOffset).delta))
        // A negligible delta returns early, with no fling animation and no nested fling.
        if (DecayMath.isNegligible(velocity.element)) {
            return
        }
        val state = Ref.ObjectRef<Any?>()
        state.element = AnimationState(0.0f)
        // FlingStep shares these refs so awaitNextEvent can replace the delta, velocity and
        // animation state mid-fling.
        val step = FlingStep(velocity, state, pending, stepScale, this, speedCap, physics)
        fling(physics, step)

        val trackers = velocityTrackers as WheelVelocityTrackers
        // packFloats puts x in the high 32 bits and y in the low, so 0L means both tracked
        // velocities are zero.
        var packedVelocity = packFloats(
            trackers.x.velocity(Float.MAX_VALUE),
            trackers.y.velocity(Float.MAX_VALUE)
        )
        // Without tracked velocity, derive one from the last delta, capped by speedCap.
        if (packedVelocity == 0L) {
            // Example: velocity 250 with speedCap 5 gives min(2.5, 5) = 2.5, so 2500 along the
            // axis; velocity 800 is capped at 5, giving 5000.
            val magnitude = min(abs(velocity.element) / 100.0f, speedCap)
            val axisVelocity = physics.reverseFloatIfNeeded(sign(velocity.element)) * magnitude * 1000.0f
            // Only the orientation's axis receives the derived velocity; the other stays 0.
            packedVelocity = if (axisVelocity == 0.0f) {
                0L
            } else if (physics.orientation == Orientation.Horizontal) {
                packFloats(axisVelocity, 0.0f)
            } else {
                packFloats(0.0f, axisVelocity)
            }
        }

        val owner = versionOrOwner as NestedScrollOwner
        val node = owner.node
        val scope = node.nestedDispatcher.coroutineScope
        // The nested fling is launched on the dispatcher's scope, so this method returns without
        // waiting for it.
        scope.launch(block = FlingLaunch(node, packedVelocity))
    }

    /**
     * Returns false on a negative timeout or when no event arrives in time. Otherwise it replaces
     * the pending delta, resets the animation and records the event, and returns whether the new
     * velocity is large enough to keep flinging.
     */
    suspend fun awaitNextEvent(
        pending: Ref.ObjectRef<Any?>,
        velocity: Ref.FloatRef,
        physics: ScrollPhysics,
        state: Ref.ObjectRef<Any?>,
        timeoutMillis: Long
    ): Boolean {
        if (timeoutMillis < 0L) return false
        val next = DecayMath.awaitWithin(timeoutMillis, ScrollDelayLambda(this, null, 7)) as ScrollOffset?
            ?: return false

        // The previous event's immediate flag is carried into the replacement.
        val immediate = (pending.element as ScrollOffset).immediate
        val delta = next.delta
        val time = next.timeMillis

        pending.element = ScrollOffset(delta, time, immediate)
        velocity.element = physics.toFloat(physics.reverseIfNeeded(delta))
        // A fresh state starting at 0 restarts the animation from the new delta.
        state.element = AnimationState(0.0f)
        applyOffset(next)

        return DecayMath.isNegligible(velocity.element).not()
    }

    /**
     * Converts an axis scalar into an offset, scrolls it through the behavior's physics, and
     * converts the consumed amount back; reversal is applied both ways so the sign convention
     * matches the input.
     */
    fun toScrollDelta(behavior: ScrollBehavior, delta: Float): Float {
        val physics: ScrollPhysics = this.executorOrLogic as ScrollPhysics
        val offset: Long = physics.toOffset(physics.reverseFloatIfNeeded(delta))
        val target: ScrollPhysics = behavior.physics
        return physics.toFloat(physics.reverseIfNeeded(target.dispatchScroll(target.currentScope, offset, 1)))
    }

    fun onScrollEvent(event: PointerEvent): Boolean {
        val context: ScrollContext = this.callbackOrContext as ScrollContext
        val density: Density = this.density as Density
        val viewConfiguration: ViewConfiguration = context.viewConfiguration

        // Both factors are negated; above API 26 the ViewConfiguration factors are used, while API
        // 26 and lower fall back to 64 dp in pixels.
        val scrollFactorY = -(if (Build.VERSION.SDK_INT > 26) {
            viewConfiguration.scaledVerticalScrollFactor
        } else {
            density.toPx(64.0f)
        })

        val scrollFactorX = -(if (Build.VERSION.SDK_INT > 26) {
            viewConfiguration.scaledHorizontalScrollFactor
        } else {
            density.toPx(64.0f)
        })

        val changes = event.changes
        // Deltas of all pointer changes are summed, so one event can carry several wheel steps.
        val total = changes.fold(Offset.Zero) { sum, change ->
            sum + change.scrollDelta
        }
        val sum = total.packedValue
        // Unpacks x from the high 32 bits and y from the low, scales each axis, then repacks in
        // the same layout.
        val scaledX = Float.fromBits((sum shr 32).toInt()) * scrollFactorX
        val scaledY = Float.fromBits((sum and 0xffffffffL).toInt()) * scrollFactorY
        val packed = (scaledX.toRawBits().toLong() shl 32) or (scaledY.toRawBits().toLong() and 0xffffffffL)

        val physics: ScrollPhysics = this.executorOrLogic as ScrollPhysics
        val delta = physics.toFloat(physics.reverseIfNeeded(packed))
        var consumed = false
        // A zero delta is never sent; it counts as consumed only while a fling runs.
        if (delta != 0f) {
            val target = physics.target
            // A positive delta needs canScrollForward and a negative one canScrollBackward.
            consumed = if (delta > 0f) target.canScrollForward else target.canScrollBackward
        }

        if (consumed) {
            val channel: Channel<ScrollOffset> = this.fileOrChannel as Channel<ScrollOffset>
            val offset = ScrollOffset(packed, event.changes.last().uptimeMillis, false)
            // The channel has Int.MAX_VALUE capacity, so trySend fails only once the channel is
            // closed.
            val result = channel.trySend(offset)
            consumed = result.isSuccess
        } else {
            consumed = this.isRunning
        }

        return consumed
    }

    /**
     * Asset mode leaves density and velocityTrackers null; versionOrOwner receives the version
     * bytes for the running SDK.
     */
    constructor(manager: AssetManager, executor: Executor, callback: FallbackHandler, assetPath: String, file: File?) {
        isRunning = false
        executorOrLogic = executor
        callbackOrContext = callback
        key = assetPath
        fileOrChannel = file
        // Profile version bytes for the running SDK, or null where none applies.
        val fileMap = if (Build.VERSION.SDK_INT >= 31) {
            ProfileVersions.sdk31Plus
        } else {
            // Levels 26 to 30 are mapped one by one; anything below 26 falls through to the else
            // branch.
            when (Build.VERSION.SDK_INT) {
                26 -> ProfileVersions.sdk26
                27 -> ProfileVersions.sdk27
                28, 29, 30 -> ProfileVersions.sdk28To30
                else -> null
            }
        }
        versionOrOwner = fileMap
    }

    @Throws(IOException::class)
    fun openAssetStream(manager: AssetManager, key: String): FileInputStream? {
        // Returns null for a missing asset. Other IOExceptions propagate to the caller.
        return try {
            manager.openFd(key).createInputStream()
        } catch (e: FileNotFoundException) {
            // Only a not-found error whose message mentions "compressed" triggers onCompressed
            // before null is returned.
            if (e.message?.contains("compressed") == true) {
                (callbackOrContext as FallbackHandler).onCompressed()
            }
            null
        }
    }

    /**
     * The result is handled on the executor's thread, not the caller's.
     */
    fun dispatchResult(
        code: Int,
        obj: Serializable?
    ) {
        (executorOrLogic as Executor).execute(ResultRunnable(code, this, obj))
    }

    /**
     * Scroll mode leaves key null and isRunning false.
     */
    constructor(physics: ScrollPhysics, context: ScrollContext, owner: NestedScrollOwner, density: Density) {
        executorOrLogic = physics
        callbackOrContext = context
        versionOrOwner = owner
        this.density = density
        fileOrChannel = Channel<ScrollOffset>(Int.MAX_VALUE)
        velocityTrackers = WheelVelocityTrackers()
    }

    fun applyOffset(event: ScrollOffset) {

        val trackers = velocityTrackers as WheelVelocityTrackers
        val time = event.timeMillis
        val offset = event.delta

        // Each axis is recorded separately with the same timestamp: x from the high 32 bits, y
        // from the low.
        trackers.x.addPoint(Float.fromBits((offset shr 32).toInt()), time)
        trackers.y.addPoint(Float.fromBits((offset and 0xffffffffL).toInt()), time)
    }

    suspend fun fling(physics: ScrollPhysics, step: FlingStep) {
        isRunning = true
        val block = AnimationBlock(physics, step)
        try {
            coroutineScope(block)
        } finally {
            // Resetting in finally keeps isRunning false after cancellation or an exception.
            isRunning = false
        }
    }

}
