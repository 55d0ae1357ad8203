/*
 * Animates a value change over 300 ms of frames. A caller stores the target with settle, rewinds
 * startFrameNanos and offset, runs animate until offset reaches 1, and then copies the target into
 * currentState. animate and its callers share startFrameNanos and offset, so both must be reset
 * before each run. Otherwise the fraction is measured from the previous run's start.
 */
package unnamed

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.withFrameNanos
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn

private const val ANIMATION_NANOS = 300_000_000L

/**
 * The seekable state FlowCollectJob drives: anchor holds the target value, currentState the current
 * one, and offset the fraction of the animation between them.
 */
class Host(initial: Any?) {
    val anchor: MutableState<Any?> = mutableStateOf(initial)

    val currentState: MutableState<Any?> = mutableStateOf(initial)

    // Frame time the running animation started at; Long.MIN_VALUE until its first frame.
    var startFrameNanos = Long.MIN_VALUE

    var offset = 0f
        private set

    // Ends a running animation: its fraction jumps to the end.
    fun reset() {
        offset = 1f
    }

    fun setOffset(fraction: Float) {
        offset = fraction
    }

    fun settle(value: Any?) {
        anchor.value = value
    }

    // Advances offset to 1 over the frames of the context's MonotonicFrameClock.
    suspend fun animate() {
        while (offset < 1f) {
            withFrameNanos { frameNanos ->
                if (startFrameNanos == Long.MIN_VALUE) startFrameNanos = frameNanos
                // Elapsed time over 300 ms, capped at 1. For example, 150 ms after the first frame
                // gives 0.5, and 400 ms gives 1, which ends the loop.
                offset = ((frameNanos - startFrameNanos).toFloat() / ANIMATION_NANOS).coerceAtMost(1f)
            }
        }
    }

    companion object {
        /**
         * Starts animate directly on the caller's continuation. It returns the suspension marker
         * while frames remain, or Unit when offset is already 1.
         */
        fun animateTo(host: Host, continuation: Continuation<Any?>): Any? =
            host::animate.startCoroutineUninterceptedOrReturn(continuation)
    }
}
