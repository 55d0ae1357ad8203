/*
 * Forwards each value it is invoked with to the collector's emit.
 */
package unnamed

import kotlinx.coroutines.flow.FlowCollector

/** Emits each value it is invoked with into [collector]. */
class EmitToCollector(private val collector: FlowCollector<Any?>) : suspend (Any?) -> Unit {

    override suspend fun invoke(value: Any?) = collector.emit(value)
}
