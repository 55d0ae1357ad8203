package unnamed

import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext

/** Forwards to [collector] only from the collecting coroutine, and only until [r] is called. */
class lm1(private val collector: z70, private val collectContext: CoroutineContext) : z70 {
    private var released = false

    override suspend fun m(value: Any?) {
        check(!released && currentCoroutineContext()[Job] === collectContext[Job]) {
            "Flow invariant is violated: emission from another coroutine or after completion"
        }
        collector.m(value)
    }

    fun r() {
        released = true
    }
}
