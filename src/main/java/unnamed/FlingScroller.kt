package unnamed

import android.content.res.AssetManager
import android.os.Build
import android.view.ViewConfiguration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.IOException
import java.io.Serializable
import java.util.concurrent.Executor
import kotlin.math.abs
import kotlin.math.min
import kotlin.math.sign

class FlingScroller {

    var isRunning: Boolean = false
    val executorOrLogic: Any?
    val callbackOrContext: Any?
    var key: Any? = null
    val fileOrChannel: Any?
    val versionOrOwner: Any?
    var density: Any? = null
    var velocityTrackers: Any? = null

    companion object {

        /** Merges every offset that is already waiting in [channel], or returns null if none is queued. */
        @JvmStatic
        fun drainPending(channel: EventChannel): ScrollOffset? {
            // Merges every offset already queued on the channel into one; returns null when
            // nothing is waiting.
            val poll = ChannelPoll(12, channel)
            var sum: ScrollOffset? = null
            val items = iterator(PollSequence(poll, null, 2))
            while (items.hasNext()) {
                var next = items.next() as ScrollOffset
                if (sum != null) {
                    // Each later offset is added onto the running sum, so the result covers every
                    // queued delta in order.
                    next = sum.plus(next)
                }
                sum = next
            }
            return sum
        }
    }

    suspend fun scrollWithFling(physics: ScrollPhysics, event: ScrollOffset, stepScale: Float, speedCap: Float) {
        val pending = VectorRef(0)
        pending.value = event
        applyOffset(event)
        // Offsets queued while this event was handled are folded in, so the velocity below
        // reflects their combined delta.
        val queued = drainPending(fileOrChannel as EventChannel)
        if (queued != null) {
            applyOffset(queued)
            pending.value = (pending.value as ScrollOffset).plus(queued)
        }
        val velocity = FloatHolder()
        velocity.value = physics.toFloat(physics.reverseIfNeeded((pending.value as ScrollOffset).delta))
        // A negligible starting velocity skips the fling and leaves the trackers as they are.
        if (DecayMath.isNegligible(velocity.value)) {
            return
        }
        val state = VectorRef(0)
        state.value = AnimationStates.create(0.0f, 30)
        val step = FlingStep(velocity, state, pending, stepScale, this, speedCap, physics, null)
        fling(physics, step)

        val trackers = velocityTrackers as OffsetAnimators
        var packedVelocity = FloatPairs.pack(
            (trackers.x as AnimatableFloat).velocity(Float.MAX_VALUE),
            (trackers.y as AnimatableFloat).velocity(Float.MAX_VALUE)
        )
        // Without tracked velocity, derive one from the last delta, capped by speedCap.
        if (packedVelocity == 0L) {
            // Example: velocity 500 with speedCap 3 gives min(5, 3) = 3, then 3 * 1000 = 3000
            // along the scroll axis.
            val magnitude = min(abs(velocity.value) / 100.0f, speedCap)
            val axisVelocity = physics.reverseFloatIfNeeded(sign(velocity.value)) * magnitude * 1000.0f
            packedVelocity = if (axisVelocity == 0.0f) {
                0L
            } else if (physics.orientation == ScrollOrientation.Horizontal) {
                FloatPairs.pack(axisVelocity, 0.0f)
            } else {
                FloatPairs.pack(0.0f, axisVelocity)
            }
        }

        val owner = versionOrOwner as NestedScrollOwner
        val node = owner.node as ScrollNode
        // Fails when no coroutine scope is attached to the nested dispatcher; the message names
        // the required setup.
        val scope = (node.nestedDispatcher.scopeProvider as ScopeProvider).current() as CoroutineScope?
            ?: throw IllegalStateException("in order to access nested coroutine scope you need to attach dispatcher to the `Modifier.nestedScroll` first.")
        scope.launch(block = FlingLaunch(node, packedVelocity, null, 1))
    }

    suspend fun awaitNextEvent(
        pending: VectorRef,
        velocity: FloatHolder,
        physics: ScrollPhysics,
        state: VectorRef,
        timeoutMillis: Long
    ): Boolean {
        // A negative timeout ends the fling loop without waiting.
        if (timeoutMillis < 0L) return false
        val iz = DecayMath.awaitWithin(timeoutMillis, ScrollDelayLambda(this, null, 7)) as ScrollOffset?
            ?: return false

        // The previous offset's immediate flag is kept; only delta and time come from the new
        // event.
        val immediate = (pending.value as ScrollOffset).immediate
        val delta = iz.delta
        val time = iz.timeMillis

        pending.value = ScrollOffset(delta, time, immediate)
        velocity.value = physics.toSignedFloat(physics.reverseIfNeeded(delta))
        state.value = AnimationStates.create(0.0f, 30)
        applyOffset(iz)

        // True means the caller keeps animating with the new velocity.
        return DecayMath.isNegligible(velocity.value).not()
    }

    fun toScrollDelta(hp: ScrollBehavior, f: Float): Float {
        val b: ScrollPhysics = this.executorOrLogic as ScrollPhysics
        val k: Long = b.toOffset(b.reverseFloatIfNeeded(f))
        val target: ScrollPhysics = hp.physics
        return b.toFloat(b.reverseIfNeeded(target.dispatchScroll(target.currentScope, k, 1)))
    }

    fun onScrollEvent(pd: ScrollEvent): Boolean {
        val c: ScrollContext = this.callbackOrContext as ScrollContext
        val e: DisplayDensity = this.density as DisplayDensity
        val f: ViewConfiguration = c.viewConfiguration as ViewConfiguration

        // Above API 26 the platform scroll factors are used; otherwise 64 converted to pixels.
        // Both are negated.
        val scrollFactorY = -(if (Build.VERSION.SDK_INT > 26) {
            f.scaledVerticalScrollFactor
        } else {
            e.toPx(64.0f)
        })

        val scrollFactorX = -(if (Build.VERSION.SDK_INT > 26) {
            f.scaledHorizontalScrollFactor
        } else {
            e.toPx(64.0f)
        })

        val changes = pd.changes
        val v = changes.fold(PackedOffset(0L)) { r1, change ->
            PackedOffset(PackedOffset.plus(r1.packed, (change as PointerChange).scrollDelta))
        }
        val sum = v.packed
        val scaledX = Float.fromBits((sum shr 32).toInt()) * scrollFactorX
        val scaledY = Float.fromBits((sum and 0xffffffffL).toInt()) * scrollFactorY
        // Packs scaled x into the high 32 bits and y into the low 32 bits, the layout applyOffset
        // reads back.
        val i = (scaledX.toRawBits().toLong() shl 32) or (scaledY.toRawBits().toLong() and 0xffffffffL)

        val a: ScrollPhysics = this.executorOrLogic as ScrollPhysics
        val delta = a.toSignedFloat(a.reverseIfNeeded(i))
        var b = false
        // A zero delta, or one the target cannot scroll toward, is not queued.
        if (delta != 0f) {
            val target = a.target
            b = if (delta > 0f) target.canScrollForward else target.canScrollBackward
        }

        if (b) {
            val dj: EventChannel = this.fileOrChannel as EventChannel
            val iz = ScrollOffset(i, (ListHelpers.endItem(pd.changes) as PointerChange).uptimeMillis, false)
            val result = dj.trySend(iz)
            // The event counts as consumed only if trySend succeeds.
            b = result.isSuccess
        } else {
            // With nothing to scroll, the event is still consumed while a fling is running.
            b = this.isRunning
        }

        return b
    }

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
            when (Build.VERSION.SDK_INT) {
                26 -> ProfileVersions.sdk26
                27 -> ProfileVersions.sdk27
                28, 29, 30 -> ProfileVersions.sdk28To30
                else -> null
            }
        }
        // This constructor stores an Executor and a File, so the scroll methods cast these fields
        // to other types.
        versionOrOwner = fileMap
    }

    @Throws(IOException::class)
    fun openAssetStream(manager: AssetManager, key: String): FileInputStream? {
        return try {
            manager.openFd(key).createInputStream()
        } catch (e: FileNotFoundException) {
            // Only a not-found error whose message mentions "compressed" reaches the callback;
            // every such error returns null, and other IOExceptions propagate.
            if (e.message?.contains("compressed") == true) {
                (callbackOrContext as FallbackHandler).onCompressed()
            }
            null
        }
    }

    fun dispatchResult(
        code: Int,
        obj: Serializable?
    ) {
        (executorOrLogic as Executor).execute(ResultRunnable(code, 1, this, obj))
    }

    constructor(physics: ScrollPhysics, context: ScrollContext, owner: NestedScrollOwner, density: DisplayDensity) {
        executorOrLogic = physics
        callbackOrContext = context
        versionOrOwner = owner
        this.density = density
        // onScrollEvent reports an event as consumed only if trySend on this channel succeeds.
        fileOrChannel = ChannelFactory.create(Int.MAX_VALUE, 6, null)
        velocityTrackers = OffsetAnimators(16)
    }

    fun applyOffset(iz: ScrollOffset) {

        val h = velocityTrackers as OffsetAnimators
        val time = iz.timeMillis
        val offset = iz.delta

        (h.x as AnimatableFloat).addPoint(Float.fromBits((offset shr 32).toInt()), time)
        (h.y as AnimatableFloat).addPoint(Float.fromBits((offset and 0xffffffffL).toInt()), time)
    }

    suspend fun fling(jp: ScrollPhysics, kz: FlingStep) {
        // Read by onScrollEvent to keep consuming events while the animation block runs.
        isRunning = true
        val i1 = AnimationBlock(jp, kz, null, 19)
        try {
            coroutineScope(i1)
        } finally {
            isRunning = false
        }
    }

}
