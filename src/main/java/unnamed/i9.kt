package unnamed

import android.view.textclassifier.TextClassifier
import kotlin.coroutines.Continuation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.sync.withLock

/** Runs [block] with the owner's classifier session, creating a new one when there is none or it was destroyed. */
class i9(
    private val owner: ed1,
    private val block: suspend (TextClassifier) -> Any?,
    completion: Continuation<Any?>?,
    label: Int
) : suspend (CoroutineScope) -> Any? {

    override suspend fun invoke(scope: CoroutineScope): Any? {
        val session = owner.e.withLock {
            owner.session?.takeUnless { it.isDestroyed } ?: owner.createSession().also { owner.session = it }
        }
        return block(session)
    }
}
