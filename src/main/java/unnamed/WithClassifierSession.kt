/*
 * Gets or rebuilds the owner's shared classifier session under the owner's mutex, then runs the
 * block on it.
 */
package unnamed

import android.view.textclassifier.TextClassifier
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.sync.withLock

/** Runs [block] with the owner's classifier session, creating a new one when there is none or it was destroyed. */
class WithClassifierSession(
    private val owner: SelectionClassifier,
    private val block: suspend (TextClassifier) -> Any?
) : suspend (CoroutineScope) -> Any? {

    override suspend fun invoke(scope: CoroutineScope): Any? {
        // The mutex covers only the check-and-create, so two callers cannot each create a session,
        // while block itself runs unlocked.
        val session = owner.mutex.withLock {
            owner.session?.takeUnless { it.isDestroyed } ?: owner.createSession().also { owner.session = it }
        }
        return block(session)
    }
}
