/*
 * Wraps an upstream flow so a completion action always runs. On failure the action receives the
 * error before it is rethrown. On success it runs with null through a SafeCollector that is
 * released afterwards.
 */
package unnamed

import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class SafeFlowCollector(private val upstream: Flow<Any?>, private val action: CompletionAction) : Flow<Any?> {

    override suspend fun collect(collector: FlowCollector<Any?>) {
        try {
            upstream.collect(collector)
        } catch (error: Throwable) {
            CompletionAction.invokeSafely(ThrowingCollector(error), action, error)
            throw error
        }
        val safeCollector = SafeCollector(collector, coroutineContext)
        try {
            action.onCompletion(safeCollector, null)
        } finally {
            safeCollector.release()
        }
    }
}
