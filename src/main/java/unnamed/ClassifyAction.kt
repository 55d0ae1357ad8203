/*
 * A suspending function that, given a TextClassifier, forwards it with the owner, text and packed
 * range to SelectionClassifier.classify.
 */
package unnamed

import android.view.textclassifier.TextClassifier

/** Classifies [text] within the packed [range] for [owner]. */
class ClassifyAction(
    private val range: Long,
    private val owner: SelectionClassifier,
    private val text: CharSequence
) : suspend (TextClassifier) -> Unit {

    override suspend fun invoke(classifier: TextClassifier) = SelectionClassifier.classify(owner, text, range, classifier)
}
