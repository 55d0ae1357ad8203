package unnamed

import kotlin.coroutines.Continuation

/** Emits each value it is invoked with into [collector]. */
class i(private val collector: z70, completion: Continuation<Any?>?, label: Int) : suspend (Any?) -> Unit {

    override suspend fun invoke(value: Any?) = collector.m(value)
}
