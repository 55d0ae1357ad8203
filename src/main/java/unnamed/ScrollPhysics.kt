/*
 * Routes one axis of scrolls and flings through the nested scroll chain to a ScrollableState.
 * scroll opens a mutation on the target and stores its ScrollScope in currentScope before running
 * the block. dispatchScroll and the fling scope in performFling then scroll through that stored
 * scope. Values move between packed two-axis offsets in nested space and the target's single
 * float, with the sign flipped when reverseDirection is set.
 */
package unnamed

import android.view.ViewConfiguration
import androidx.compose.foundation.MutatePriority
import androidx.compose.foundation.gestures.FlingBehavior
import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.gestures.ScrollScope
import androidx.compose.foundation.gestures.ScrollableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.nestedscroll.NestedScrollDispatcher
import androidx.compose.ui.input.nestedscroll.NestedScrollSource
import androidx.compose.ui.unit.Velocity
import androidx.compose.ui.util.packFloats

/**
 * Scrolls [target] along [orientation] through the nested scroll chain of [dispatcher]. Offsets and
 * velocities are in nested scroll space; with reverseDirection they are negated for the target.
 */
class ScrollPhysics(
    val target: ScrollableState,
    val orientation: Orientation,
    private val reverseDirection: Boolean,
    private val flingBehavior: FlingBehavior,
    val dispatcher: NestedScrollDispatcher,
    val overscroll: OverscrollController? = null
) {
    /**
     * Reading it before any scroll call has run throws UninitializedPropertyAccessException.
     */
    lateinit var currentScope: ScrollScope

    /**
     * Keeps only the axis value and drops the cross axis.
     */
    fun toFloat(offset: Long): Float = if (orientation == Orientation.Horizontal) Offset(offset).x else Offset(offset).y

    fun toOffset(value: Float): Long =
        if (orientation == Orientation.Horizontal) packFloats(value, 0f) else packFloats(0f, value)

    fun reverseIfNeeded(offset: Long): Long = if (reverseDirection) (-Offset(offset)).packedValue else offset

    fun reverseFloatIfNeeded(value: Float): Float = if (reverseDirection) -value else value

    /** Source 1 is user input, any other a fling. Returns what the parents and the target consumed. */
    fun dispatchScroll(scope: ScrollScope, offset: Long, source: Int): Long {
        val nestedSource = if (source == 1) NestedScrollSource.UserInput else NestedScrollSource.SideEffect
        // Parents consume first; the target gets only the remainder, and what it leaves is offered
        // to the parents again afterwards.
        val preConsumed = dispatcher.dispatchPreScroll(Offset(offset), nestedSource)
        val available = Offset(offset) - preConsumed
        val scrolled = scope.scrollBy(toFloat(reverseIfNeeded(available.packedValue)))
        // Example with reverseDirection: for offset y -30, parents pre-consume -10, so available
        // is -20 and the target is asked for +20. If it scrolls 15, consumed is -15 and -5 is left
        // for post-scroll.
        val consumed = Offset(reverseIfNeeded(toOffset(scrolled)))
        val postConsumed = dispatcher.dispatchPostScroll(consumed, available - consumed, nestedSource)
        return (preConsumed + consumed + postConsumed).packedValue
    }

    suspend fun scroll(priority: MutatePriority, block: suspend ScrollBehavior.() -> Unit) {
        target.scroll(priority) {
            // Stored before the block runs, so dispatchScroll calls from the fling scope scroll
            // inside this mutation.
            currentScope = this
            ScrollBehavior(this@ScrollPhysics).block()
        }
    }

    /** Flings the axis part of [available]; returns the velocity left when the fling stops. */
    suspend fun performFling(available: Velocity): Velocity {
        var left = available
        scroll(MutatePriority.Default) {
            val flingScope = object : ScrollScope {
                // Fling pixels arrive in target space. They are flipped to nested space and
                // dispatched as a fling (source 0), and the consumed amount is flipped back for
                // the fling behavior.
                override fun scrollBy(pixels: Float): Float = reverseFloatIfNeeded(
                    toFloat(dispatchScroll(currentScope, toOffset(reverseFloatIfNeeded(pixels)), 0))
                )
            }
            val horizontal = orientation == Orientation.Horizontal
            val velocity = reverseFloatIfNeeded(if (horizontal) available.x else available.y)
            val rest = reverseFloatIfNeeded(with(flingBehavior) { flingScope.performFling(velocity) })
            // Only the axis velocity is replaced by what the fling left; the cross-axis part of
            // available passes through unchanged.
            left = if (horizontal) available.copy(x = rest) else available.copy(y = rest)
        }
        return left
    }
}

/** The scope a wheel animation scrolls in: steps go through [physics] as user input. */
class ScrollBehavior(val physics: ScrollPhysics)

/** A scrollable node: its flings run through [physics] and the nested dispatcher it holds. */
class ScrollNode(val physics: ScrollPhysics) {
    val nestedDispatcher: NestedScrollDispatcher get() = physics.dispatcher
}

/** Told when wheel scrolling stops; the fling runs on [node]. */
class NestedScrollOwner(val node: ScrollNode)

/** Mouse-wheel settings: the platform scroll factors of [viewConfiguration]. */
class ScrollContext(val viewConfiguration: ViewConfiguration)
