/*
 * Runs a flow's transform for one upstream value, with the downstream collector as the transform's
 * receiver. The scope passed to invoke is not used.
 */
package unnamed

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector

// The transform a transformLatest-style flow applies to each upstream value.
class LatestTransformFlow(val transform: suspend FlowCollector<Any?>.(Any?) -> Unit)

// Collector started by FlowJobWatcher kind 0 for one value; it is cancelled when the next value comes.
class LatestTransformCoroutine(
    private val flow: LatestTransformFlow,
    private val collector: FlowCollector<Any?>,
    private val value: Any?
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        flow.transform(collector, value)
    }
}
