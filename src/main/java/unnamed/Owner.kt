/*
 * Groups two suspend blocks that a caller starts on its own continuation; neither class does more
 * than start its block.
 */
package unnamed

import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn

class Owner(val actions: Actions) {
    class Actions(val primary: Primary, val secondary: Secondary)

    // Both take the caller's continuation and return COROUTINE_SUSPENDED when the block suspends.
    class Primary(private val block: suspend () -> Unit) {
        /**
         * A return other than the marker is the block's own result, delivered synchronously, and
         * the continuation is then not resumed.
         */
        fun perform(continuation: Continuation<Any?>): Any? = block.startCoroutineUninterceptedOrReturn(continuation)
    }

    class Secondary(private val block: suspend () -> Unit) {
        fun execute(continuation: Continuation<Any?>): Any? = block.startCoroutineUninterceptedOrReturn(continuation)
    }
}
