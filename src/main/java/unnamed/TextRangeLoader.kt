package unnamed

import kotlinx.coroutines.withContext

class TextRangeLoader(private val controller: SelectionToolbarState) : suspend () -> Unit {

    override suspend fun invoke() {
        // The flag below is set on every path, including a missing selection or a missing
        // classifier.
        controller.readClipboard()
        val selected = SelectionToolbarState.selected(controller)
        if (selected != null) {
            val text = selected.text
            val range = selected.range.packedValue
            val classifier = controller.classifier
            if (classifier != null) {
                // nothing to do for empty text or a collapsed range
                if (!(text.length == 0 || SelectionRange.isCollapsed(range))) {
                    val action = ClassifyAction(range, classifier, text)
                    withContext(classifier.coroutineContext, WithClassifierSession(classifier, action))
                }
            }
        }
        controller.toolbarShown = true
    }
}
