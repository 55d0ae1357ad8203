package unnamed

import kotlin.coroutines.coroutineContext

class SafeFlowCollector(private val upstream: em, private val dispatcher: fr) : y70 {

    override suspend fun a(collector: z70) {
        try {
            upstream.a(collector)
        } catch (error: Throwable) {
            yc2.f(g32(error), dispatcher, error)
            // Reported to the handler first, then rethrown so the caller still sees the failure.
            throw error
        }
        val safeCollector = lm1(collector, coroutineContext)
        try {
            dispatcher.d(safeCollector, null)
        } finally {
            safeCollector.r()
        }
    }
}
