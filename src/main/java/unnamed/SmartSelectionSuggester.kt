/*
 * Asks the platform TextClassifier to adjust the packed selection range and records a
 * classification for the suggested range. From API 31 the classification arrives with the
 * selection and is stored under the classifier's mutex. Otherwise, or when none is returned, a
 * separate classify call is made.
 */
package unnamed

import android.os.Build
import android.view.textclassifier.TextClassifier
import android.view.textclassifier.TextSelection

class SmartSelectionSuggester(
    private val selectionRange: Long,
    private val classifier: SelectionClassifier,
    private val textToAnalyze: CharSequence
) : suspend (TextClassifier) -> SelectionRange {

    override suspend fun invoke(textClassifier: TextClassifier): SelectionRange {
        val start = SelectionRange.min(selectionRange)
        val end = SelectionRange.max(selectionRange)
        val builder = TextSelection.Request.Builder(textToAnalyze, start, end).setDefaultLocales(classifier.defaultLocales())
        val sdk = Build.VERSION.SDK_INT
        // The request can include a classification only from API 31, which saves a second
        // classifier call.
        if (sdk >= 31) {
            builder.setIncludeTextClassification(true)
        }
        val selection = textClassifier.suggestSelection(builder.build())
        val range = SelectionRange.pack(selection.selectionStartIndex, selection.selectionEndIndex)
        // On both branches the returned range is the suggested one, not the input range.
        if (sdk < 31 || selection.textClassification == null) {
            SelectionClassifier.classify(classifier, textToAnalyze, range, textClassifier)
            return SelectionRange(range)
        }
        val lock = classifier.mutex
        lock.lock()
        try {
            classifier.classification.value = SelectionClassification(textToAnalyze, range, selection.textClassification)
        } finally {
            lock.unlock(null)
        }
        return SelectionRange(range)
    }
}
