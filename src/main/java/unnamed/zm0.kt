package unnamed

import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.withContext

object zm0 {
    suspend fun <T> e0(context: CoroutineContext, block: suspend CoroutineScope.() -> T): T = withContext(context, block)
}
