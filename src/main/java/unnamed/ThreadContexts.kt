/*
 * Counts and installs a coroutine context's ThreadContextElements around code started directly on
 * the current thread.
 */
package unnamed

import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn
import kotlin.coroutines.intrinsics.suspendCoroutineUninterceptedOrReturn
import kotlinx.coroutines.ThreadContextElement

object ThreadContexts {
    /** Number of thread context elements in [context]; 0 means none has to be installed. */
    fun threadContextElements(context: CoroutineContext): Any =
        context.fold(0) { count, element -> if (element is ThreadContextElement<*>) count + 1 else count }

    /**
     * Runs [block] with [value] in [context] on the current thread, without dispatching, with the
     * context's thread context elements installed while it runs ([countOrElement] 0: there are none).
     */
    @Suppress("UNCHECKED_CAST")
    suspend fun withContextUndispatched(context: CoroutineContext, value: Any?, countOrElement: Any?, block: suspend (Any?) -> Unit): Unit =
        suspendCoroutineUninterceptedOrReturn { caller ->
            val elements = if (countOrElement == 0) emptyList() else context.fold(emptyList<ThreadContextElement<Any?>>()) { list, element ->
                if (element is ThreadContextElement<*>) list + element as ThreadContextElement<Any?> else list
            }
            // Each element saves the thread's prior state. The finally block restores them in
            // reverse order, undoing the elements like a stack.
            val states = elements.map { it.updateThreadContext(context) }
            try {
                // Starts block without dispatch, on a continuation in context that forwards its
                // result to caller. The returned result or suspension marker becomes this call's
                // own. finally runs as soon as block returns or first suspends, so the elements
                // stay installed only until then.
                block.startCoroutineUninterceptedOrReturn(value, Continuation(context) { caller.resumeWith(it) })
            } finally {
                for (index in elements.indices.reversed()) elements[index].restoreThreadContext(context, states[index])
            }
        }
}
