package unnamed

import androidx.compose.runtime.MutableState
import kotlin.coroutines.CoroutineContext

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
) : z70 {

    /**
     * Kind 3 has no case of its own, so it takes the emitting branch with the context as target.
     */
    constructor(collector: z70, context: CoroutineContext) :
        this(context, kg1.T(context), i(collector, null, 27), 3)

    /**
     * Arguments are reordered: the flag state becomes target, the receiver delegate, and the list
     * state source.
     */
    constructor(listState: MutableState<Any?>, flagState: MutableState<Any?>, receiver: fa1) :
        this(flagState, receiver, listState, 2)

    override suspend fun m(value: Any?) {
        when (kind) {
            0 -> {
                val args = delegate as j42
                (target as MutableState<Any?>).value = if (value as Boolean) {
                    @Suppress("UNCHECKED_CAST")
                    ((source as MutableState<Any?>).value as (Any?, Any?) -> Any?)(args.a.g(), args.d.value) as Boolean
                } else {
                    false
                }
            }
            1 -> {
                val passing = target as zi1
                // Once set, the predicate is never consulted again and every later value goes
                // straight through.
                if (passing.e) {
                    (delegate as z70).m(value)
                    return
                }
                // The first value that fails the predicate is forwarded too, not dropped.
                if (!((source as ni1).g(value) as Boolean)) {
                    passing.e = true
                    (delegate as z70).m(value)
                }
            }
            2 -> {
                val item = value as dg
                if (((source as MutableState<Any?>).value as List<*>).size > 1) {
                    (target as MutableState<Any?>).value = true
                    (delegate as fa1).h(item.c)
                }
            }
            else -> p61.J(target as CoroutineContext, value, delegate, source as i)
        }
    }
}
