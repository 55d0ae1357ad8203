/*
 * A completion callback for flows. invokeSafely calls it and, if the callback itself throws,
 * attaches the flow's original cause to that error as suppressed. The same-object check is needed
 * because Throwable.addSuppressed throws IllegalArgumentException when given the throwable itself.
 * For example, a rethrown cause is passed on as is.
 */
package unnamed

import kotlinx.coroutines.flow.FlowCollector

/** Runs when a flow completes; [cause] is null on normal completion. */
fun interface CompletionAction {
    suspend fun onCompletion(collector: FlowCollector<Any?>, cause: Throwable?)

    companion object {
        /** Runs [action]; a failure of its own is thrown with [cause] attached as suppressed. */
        suspend fun invokeSafely(collector: FlowCollector<Any?>, action: CompletionAction, cause: Throwable?) {
            try {
                action.onCompletion(collector, cause)
            } catch (error: Throwable) {
                if (cause != null && cause !== error) error.addSuppressed(cause)
                throw error
            }
        }
    }
}
