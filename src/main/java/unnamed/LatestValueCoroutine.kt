/*
 * Shows one value as in progress, then publishes the handler's result for it.
 */
package unnamed

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/**
 * Worker launched for one value: firstState shows the value being handled, secondState receives the
 * handler's result.
 */
class LatestValueCoroutine(
    private val value: Any?,
    private val handler: ValueHandler,
    private val firstState: MutableState<*>,
    private val secondState: MutableState<*>
) : suspend (CoroutineScope) -> Unit {
    /**
     * firstState is written before the handler runs and secondState only after it returns, so a
     * handler that throws leaves secondState at its previous result. The casts are unchecked, so
     * the states receive values of any type.
     */
    @Suppress("UNCHECKED_CAST")
    override suspend fun invoke(scope: CoroutineScope) {
        (firstState as MutableState<Any?>).value = value
        (secondState as MutableState<Any?>).value = handler.handle(value)
    }
}
