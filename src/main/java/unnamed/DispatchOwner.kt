/*
 * dispatch starts a coroutine that runs block inside scroll at the given priority. There the block
 * holds the scroll, and a later scroll of equal or higher priority cancels it.
 * startCoroutineUninterceptedOrReturn starts the coroutine on the caller's thread, and
 * continuation gets the result if it suspends.
 */
package unnamed

import androidx.compose.foundation.MutatePriority
import androidx.compose.foundation.gestures.ScrollableState
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn

/** Holds the [state] whose scroller DispatchJob scrolls. */
class DispatchOwner(val state: DispatchState)

class DispatchState(val scroller: ScrollableState)

/** Runs [block] as a scroll at [priority]; returns its result or COROUTINE_SUSPENDED. */
fun ScrollableState.dispatch(priority: MutatePriority, block: ScrollDelayLambda, continuation: Continuation<Any?>): Any? =
    suspend { scroll(priority) { block(this) } }.startCoroutineUninterceptedOrReturn(continuation)
