package unnamed

import androidx.compose.runtime.MutableState
import kotlin.coroutines.CoroutineContext
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.FlowCollector

/**
 * Collector whose behaviour is chosen by [kind]:
 * 0 - stores the result of a state-held callback into a state,
 * 1 - skips values until the predicate first fails, then passes everything on,
 * 2 - flags and forwards items while the list state holds more than one entry,
 * otherwise - emits into the downstream collector under [target] as context.
 */
class StateFilterCollector(
    val target: Any?,
    val delegate: Any?,
    val source: Any?,
    val kind: Int
) : FlowCollector<Any?> {

    /**
     * Kind 3 has no case of its own, so it takes the emitting branch with the context as target.
     */
    constructor(collector: FlowCollector<Any?>, context: CoroutineContext) :
        this(context, ThreadContexts.threadContextElements(context), EmitToCollector(collector), 3)

    /**
     * Arguments are reordered: the flag state becomes target, the receiver delegate, and the list
     * state source.
     */
    constructor(listState: MutableState<Any?>, flagState: MutableState<Any?>, receiver: PayloadReceiver) :
        this(flagState, receiver, listState, 2)

    override suspend fun emit(value: Any?) {
        when (kind) {
            0 -> {
                val args = delegate as CallbackArguments
                (target as MutableState<Any?>).value = if (value as Boolean) {
                    @Suppress("UNCHECKED_CAST")
                    ((source as MutableState<Any?>).value as (Any?, Any?) -> Any?)(args.first.get(), args.second.value) as Boolean
                } else {
                    false
                }
            }
            1 -> {
                val passing = target as Ref.BooleanRef
                // Once set, the predicate is never consulted again and every later value goes
                // straight through.
                if (passing.element) {
                    (delegate as FlowCollector<Any?>).emit(value)
                    return
                }
                // The first value that fails the predicate is forwarded too, not dropped.
                if (!((source as Predicate).test(value) as Boolean)) {
                    passing.element = true
                    (delegate as FlowCollector<Any?>).emit(value)
                }
            }
            2 -> {
                val item = value as Item
                if (((source as MutableState<Any?>).value as List<*>).size > 1) {
                    (target as MutableState<Any?>).value = true
                    (delegate as PayloadReceiver).receive(item.payload)
                }
            }
            else -> ThreadContexts.withContextUndispatched(target as CoroutineContext, value, delegate, source as EmitToCollector)
        }
    }
}
