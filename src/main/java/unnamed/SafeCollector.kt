/*
 * Guards a flow collector so that values reach it only from the coroutine that started collecting.
 */
package unnamed

import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.flow.FlowCollector

/** Forwards to [collector] only from the collecting coroutine, and only until [release] is called. */
class SafeCollector(private val collector: FlowCollector<Any?>, private val collectContext: CoroutineContext) : FlowCollector<Any?> {
    private var released = false

    override suspend fun emit(value: Any?) {
        // Compares the Job instances by identity. An emit from another coroutine or after release
        // fails with IllegalStateException and forwards nothing.
        check(!released && currentCoroutineContext()[Job] === collectContext[Job]) {
            "Flow invariant is violated: emission from another coroutine or after completion"
        }
        collector.emit(value)
    }

    fun release() {
        released = true
    }
}
