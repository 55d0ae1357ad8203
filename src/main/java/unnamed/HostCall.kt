/*
 * Runs one animated change of a Host to a new value. The controller is told first, then the host's
 * target is set and its clock rewound. currentState changes only after animate returns, so a run
 * that is cancelled or throws leaves the old value there.
 */
package unnamed

import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope

// Drives host to value: the controller takes it as target, the host animates to it and then holds it.
class HostCall(
    private val host: Host,
    private val value: Any?,
    private val controller: Controller
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        controller.begin(value)
        host.settle(value)
        host.startFrameNanos = Long.MIN_VALUE
        host.setOffset(0f)
        host.animate()
        host.currentState.value = value
    }
}

// Runs call in a coroutineScope, taking the caller's continuation.
fun runHost(call: HostCall, continuation: Continuation<Any?>): Any? =
    suspend { coroutineScope(call) }.startCoroutineUninterceptedOrReturn(continuation)
