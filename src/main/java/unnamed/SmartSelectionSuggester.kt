package unnamed

import android.os.Build
import android.view.textclassifier.TextClassifier

class SmartSelectionSuggester(
    private val selectionRange: Long,
    private val classifier: ed1,
    private val textToAnalyze: CharSequence
) : suspend (TextClassifier) -> m22 {

    override suspend fun invoke(textClassifier: TextClassifier): m22 {
        val start = m22.f(selectionRange)
        val end = m22.e(selectionRange)
        val builder = e1.k(textToAnalyze, start, end).setDefaultLocales(classifier.b())
        val sdk = Build.VERSION.SDK_INT
        if (sdk >= 31) {
            k7.y(builder)
        }
        val selection = textClassifier.suggestSelection(builder.build())
        val range = fy0.d(selection.selectionStartIndex, selection.selectionEndIndex)
        // Below API 31, or without a classification, the range goes to the classifier helper
        // instead of being stored in state.
        if (sdk < 31 || selection.textClassification == null) {
            ed1.a(classifier, textToAnalyze, range, textClassifier)
            return m22(range)
        }
        val lock = classifier.e
        // The state write happens under the lock, which the finally block releases even if the
        // write throws.
        lock.lock()
        try {
            classifier.g.value = jz1(textToAnalyze, range, selection.textClassification)
        } finally {
            lock.unlock(null)
        }
        return m22(range)
    }
}
