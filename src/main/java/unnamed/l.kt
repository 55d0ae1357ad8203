package unnamed

import android.view.textclassifier.TextClassifier
import kotlin.coroutines.Continuation

/** Classifies [text] within the packed [range] for [owner]. */
class l(
    private val range: Long,
    completion: Continuation<Any?>?,
    private val owner: ed1,
    private val text: CharSequence
) : suspend (TextClassifier) -> Unit {

    override suspend fun invoke(classifier: TextClassifier) = ed1.a(owner, text, range, classifier)
}
