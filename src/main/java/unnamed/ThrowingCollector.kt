/*
 * Fails collection at the first value, so the upstream collect ends with the held error.
 */
package unnamed

import kotlinx.coroutines.flow.FlowCollector

/** Collector for a failed flow: every emission rethrows the failure [error]. */
class ThrowingCollector(val error: Throwable) : FlowCollector<Any?> {

    override suspend fun emit(value: Any?) {
        throw error
    }
}
