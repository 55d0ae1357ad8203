/*
 * Drives the four Android edge-effect glows from the size, pointer position and scroll or fling
 * deltas handed to it. Sizes, offsets and deltas travel as packed Longs, with x or width in the
 * upper 32 bits and y or height in the lower, each half holding a float's raw bits. Each pull
 * function turns a delta on one axis into a fraction of the size, pulls the matching effect at a
 * position taken from normalizedOffset, and returns the pixels to treat as consumed. applyFling
 * lets showing effects take velocity first, runs the fling and feeds what is left to onAbsorb.
 * Redraws are requested by writing to invalidator.
 */
package unnamed

import android.content.Context
import android.os.Build
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.neverEqualPolicy
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.geometry.center
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.input.pointer.SuspendingPointerInputModifierNode
import androidx.compose.ui.node.DelegatableNode
import androidx.compose.ui.unit.Density
import androidx.compose.ui.util.packFloats
import kotlin.math.roundToInt

class OverscrollController(
    context: Context,
    @JvmField val density: Density,
    packedValue: Long,
    drawPadding: PaddingValues
) {
    /**
     * Cleared by applyFling once performFling returns.
     */
    @JvmField
    var isFlinging = false

    /**
     * Pointer position as a packed Offset; while it is Unspecified, normalizedOffset uses the
     * centre of size.
     */
    @JvmField
    var offset = Offset.Unspecified.packedValue

    /**
     * packedValue is read as the bits of a Compose Color and passed to EdgeEffects as an ARGB int.
     */
    @JvmField
    val edgeEffects = EdgeEffects(context, Color(packedValue.toULong()).toArgb())

    /**
     * neverEqualPolicy makes every write of Unit count as a change, which lets invalidate notify
     * readers even though the value never differs.
     */
    @JvmField
    val invalidator = mutableStateOf(Unit, neverEqualPolicy())

    /**
     * Constant true, so invalidate writes on every call.
     */
    @JvmField
    val enabled = true

    /**
     * Packed float width and height. It is 0 until updateSize runs, and applyFling skips all
     * effects while the size is empty.
     */
    @JvmField
    var size = 0L

    @JvmField
    var pointerId = -1L

    @JvmField
    val scrollAnimation: DelegatableNode

    init {
        // The callback receives this controller and is wrapped in a pointer input node, which is
        // then passed to ScrollAnimationImpl.
        val callback = OverscrollCallback(this)
        val node = SuspendingPointerInputModifierNode(callback)
        // From API 31 the animation is built without drawPadding.
        scrollAnimation = if (Build.VERSION.SDK_INT >= 31) {
            ScrollAnimationImpl(node, this, edgeEffects)
        } else {
            ScrollAnimationImpl(node, this, edgeEffects, drawPadding)
        }
    }

    /**
     * Calls onRelease on each primary effect that exists and invalidates if any of them is still
     * not finished afterwards; absent effects count as finished.
     */
    fun release() {
        val effects = edgeEffects
        var needsInvalidate: Boolean
        val top = effects.topEffect
        if (top != null) {
            top.onRelease()
            needsInvalidate = !top.isFinished
        } else {
            needsInvalidate = false
        }
        val bottom = effects.bottomEffect
        if (bottom != null) {
            bottom.onRelease()
            needsInvalidate = !bottom.isFinished || needsInvalidate
        }
        val start = effects.startEffect
        if (start != null) {
            start.onRelease()
            needsInvalidate = !start.isFinished || needsInvalidate
        }
        val end = effects.endEffect
        if (end != null) {
            end.onRelease()
            needsInvalidate = !end.isFinished || needsInvalidate
        }
        if (needsInvalidate) {
            invalidate()
        }
    }

    suspend fun applyFling(velocity: Long, performFling: suspend (Long) -> PackedVelocity) {
        val effects = edgeEffects
        // With no size, the whole velocity goes to performFling and no effect is touched.
        if (Size(size).isEmpty()) {
            performFling(velocity)
            return
        }
        val width = Float.fromBits((size shr 32).toInt())
        val height = Float.fromBits((size and 0xffffffffL).toInt())
        // Velocity taken up by edge effects that are already showing.
        val consumed = packFloats(
            if (EdgeEffects.isActive(effects.startEffect) && PackedVelocity.x(velocity) < 0f) {
                // On each axis the start or top branch is tested first. The end and bottom
                // branches negate both the velocity they pass and the result, so flingConsumption
                // always receives a negative velocity.
                EdgeEffectMath.flingConsumption(effects.start, PackedVelocity.x(velocity), width, density)
            } else if (EdgeEffects.isActive(effects.endEffect) && PackedVelocity.x(velocity) > 0f) {
                -EdgeEffectMath.flingConsumption(effects.end, -PackedVelocity.x(velocity), width, density)
            } else {
                0f
            },
            if (EdgeEffects.isActive(effects.topEffect) && PackedVelocity.y(velocity) < 0f) {
                EdgeEffectMath.flingConsumption(effects.top, PackedVelocity.y(velocity), height, density)
            } else if (EdgeEffects.isActive(effects.bottomEffect) && PackedVelocity.y(velocity) > 0f) {
                -EdgeEffectMath.flingConsumption(effects.bottom, -PackedVelocity.y(velocity), height, density)
            } else {
                0f
            }
        )
        if (consumed != 0L) {
            invalidate()
        }
        val remaining = PackedVelocity.minus(velocity, consumed)
        // Example: an x velocity of -1000, with the start glow active and taking -300, leaves -700
        // for performFling; if performFling reports -600 used, the leftover is -100 and the end
        // effect absorbs 100.
        val leftover = PackedVelocity.minus(remaining, performFling(remaining).packedValue)
        isFlinging = false
        // A positive leftover goes to the start or top effect and a negative one to the end or
        // bottom effect; the negative value is negated so onAbsorb gets a positive amount.
        if (PackedVelocity.x(leftover) > 0f) {
            val effect = effects.start
            val absorbed = PackedVelocity.x(leftover).roundToInt()
            // On API 31 and above the leftover is always absorbed; below it, an effect that is not
            // finished is left as it is. The same rule holds in the other three branches.
            if (Build.VERSION.SDK_INT >= 31) {
                effect.onAbsorb(absorbed)
            } else if (effect.isFinished) {
                effect.onAbsorb(absorbed)
            }
        } else if (PackedVelocity.x(leftover) < 0f) {
            val effect = effects.end
            val absorbed = -PackedVelocity.x(leftover).roundToInt()
            if (Build.VERSION.SDK_INT >= 31) {
                effect.onAbsorb(absorbed)
            } else if (effect.isFinished) {
                effect.onAbsorb(absorbed)
            }
        }
        if (PackedVelocity.y(leftover) > 0f) {
            val effect = effects.top
            val absorbed = PackedVelocity.y(leftover).roundToInt()
            if (Build.VERSION.SDK_INT >= 31) {
                effect.onAbsorb(absorbed)
            } else if (effect.isFinished) {
                effect.onAbsorb(absorbed)
            }
        } else if (PackedVelocity.y(leftover) < 0f) {
            val effect = effects.bottom
            val absorbed = -PackedVelocity.y(leftover).roundToInt()
            if (Build.VERSION.SDK_INT >= 31) {
                effect.onAbsorb(absorbed)
            } else if (effect.isFinished) {
                effect.onAbsorb(absorbed)
            }
        }
        // Releases the glows once the fling is over and invalidates if any of them is still not
        // finished.
        release()
    }

    // Offset as a fraction of the size, falling back to the center when unspecified.
    fun normalizedOffset(): Long {
        var point = offset
        // Masking both sign bits makes the Unspecified check ignore the sign of each half.
        if ((point and 0x7fffffff7fffffffL) == Offset.Unspecified.packedValue) {
            point = Size(size).center.packedValue
        }
        // Example: an offset of (30, 40) in a size of (120, 80) gives (0.25, 0.5). A zero size
        // gives NaN or infinite fractions.
        val x = Float.fromBits((point shr 32).toInt()) / Float.fromBits((size shr 32).toInt())
        val y = Float.fromBits((point and 0xffffffffL).toInt()) / Float.fromBits((size and 0xffffffffL).toInt())
        val packedX = x.toRawBits().toLong()
        // Repacks as raw float bits with x high and y low, so callers unpack it like an Offset.
        return (y.toRawBits().toLong() and 0xffffffffL) or (packedX shl 32)
    }

    fun invalidate() {
        if (enabled) {
            invalidator.value = Unit
        }
    }

    /**
     * Uses the y half of delta. Example: a height of 200 and a y delta of -50 give a fraction of
     * -0.25 and a pull of 0.25 at position 1 minus the x fraction; below API 31 the pull is kept
     * unchanged and -50 is returned.
     */
    fun pullBottom(delta: Long): Float {
        val xFraction = Float.fromBits((normalizedOffset() shr 32).toInt())
        val bits = (delta and 0xffffffffL).toInt()
        val fraction = Float.fromBits(bits) / Float.fromBits((size and 0xffffffffL).toInt())
        val effect = edgeEffects.bottom
        var pull = -fraction
        val position = 1f - xFraction
        val sdk = Build.VERSION.SDK_INT
        if (sdk >= 31) {
            // On API 31 and above, onPullDistance returns the pull the effect actually took, and
            // consumed below is computed from that value.
            pull = EdgeEffectApi31.onPullDistance(effect, pull, position)
        } else {
            effect.onPull(pull, position)
        }
        val consumed = Float.fromBits((size and 0xffffffffL).toInt()) * -pull
        // If the effect is still stretched after the pull, the full y delta is reported instead of
        // consumed; below API 31 the distance counts as 0, so consumed is always returned.
        if ((if (sdk >= 31) EdgeEffectApi31.getDistance(effect) else 0f) == 0f) {
            return consumed
        }
        return Float.fromBits(bits)
    }

    /**
     * Same steps on the x half: the pull is the x delta over width, placed at 1 minus the y
     * fraction, and consumed is width times the pull.
     */
    fun pullStart(delta: Long): Float {
        val yFraction = Float.fromBits((normalizedOffset() and 0xffffffffL).toInt())
        val bits = (delta shr 32).toInt()
        var pull = Float.fromBits(bits) / Float.fromBits((size shr 32).toInt())
        val effect = edgeEffects.start
        val position = 1f - yFraction
        val sdk = Build.VERSION.SDK_INT
        if (sdk >= 31) {
            pull = EdgeEffectApi31.onPullDistance(effect, pull, position)
        } else {
            effect.onPull(pull, position)
        }
        val consumed = Float.fromBits((size shr 32).toInt()) * pull
        if ((if (sdk >= 31) EdgeEffectApi31.getDistance(effect) else 0f) == 0f) {
            return consumed
        }
        return Float.fromBits(bits)
    }

    /**
     * Like pullStart, but the pull is negated and placed at the y fraction itself; consumed is
     * width times the negated pull, so it has the sign of the x delta.
     */
    fun pullEnd(delta: Long): Float {
        val yFraction = Float.fromBits((normalizedOffset() and 0xffffffffL).toInt())
        val bits = (delta shr 32).toInt()
        val fraction = Float.fromBits(bits) / Float.fromBits((size shr 32).toInt())
        val effect = edgeEffects.end
        var pull = -fraction
        val sdk = Build.VERSION.SDK_INT
        if (sdk >= 31) {
            pull = EdgeEffectApi31.onPullDistance(effect, pull, yFraction)
        } else {
            effect.onPull(pull, yFraction)
        }
        val consumed = Float.fromBits((size shr 32).toInt()) * -pull
        if ((if (sdk >= 31) EdgeEffectApi31.getDistance(effect) else 0f) == 0f) {
            return consumed
        }
        return Float.fromBits(bits)
    }

    /**
     * Like pullBottom, but the pull is not negated and is placed at the x fraction itself.
     */
    fun pullTop(delta: Long): Float {
        val xFraction = Float.fromBits((normalizedOffset() shr 32).toInt())
        val bits = (delta and 0xffffffffL).toInt()
        var pull = Float.fromBits(bits) / Float.fromBits((size and 0xffffffffL).toInt())
        val effect = edgeEffects.top
        val sdk = Build.VERSION.SDK_INT
        if (sdk >= 31) {
            pull = EdgeEffectApi31.onPullDistance(effect, pull, xFraction)
        } else {
            effect.onPull(pull, xFraction)
        }
        val consumed = Float.fromBits((size and 0xffffffffL).toInt()) * pull
        if ((if (sdk >= 31) EdgeEffectApi31.getDistance(effect) else 0f) == 0f) {
            return consumed
        }
        return Float.fromBits(bits)
    }

    /**
     * The new size is stored first, and the effects are resized only when it differs from the old
     * one.
     */
    fun updateSize(newSize: Long) {
        val wasZero = size == 0L
        val unchanged = newSize == size
        size = newSize
        if (!unchanged) {
            val width = Float.fromBits((newSize shr 32).toInt()).roundToInt()
            // Rounds each half to an int and repacks with width high; for example, 100.4 x 50.6
            // becomes 100 x 51.
            val intSize = (Float.fromBits((newSize and 0xffffffffL).toInt()).roundToInt().toLong() and 0xffffffffL) or
                (width.toLong() shl 32)
            val effects = edgeEffects
            effects.size = intSize
            val w = (intSize shr 32).toInt()
            val h = (intSize and 0xffffffffL).toInt()
            // Vertical effects take (width, height), horizontal ones (height, width).
            effects.topEffect?.setSize(w, h)
            effects.bottomEffect?.setSize(w, h)
            effects.startEffect?.setSize(h, w)
            effects.endEffect?.setSize(h, w)
            // The secondary effects get the same sizes as their primaries.
            effects.secondaryTop?.setSize(w, h)
            effects.secondaryBottom?.setSize(w, h)
            effects.secondaryStart?.setSize(h, w)
            effects.secondaryEnd?.setSize(h, w)
        }
        // Existing glows are released only when a previous non-zero size changes, so the first
        // sizing does not release them.
        if (!wasZero && !unchanged) {
            release()
        }
    }
}
