/*
 * Holds what a text selection toolbar needs. readClipboard is the only way clipEntry changes, and
 * selected pairs the text with the latest selection for classification.
 */
package unnamed

import android.content.ClipData
import android.content.ClipboardManager

/**
 * Selection state of a text field: its [text] and [latestSelection], the [classifier] of the
 * selection, and [toolbarShown], set once the selection toolbar was shown.
 */
class SelectionToolbarState(
    private val clipboard: ClipboardManager,
    var text: String?,
    var latestSelection: SelectionRange?,
    var classifier: SelectionClassifier?
) {
    var toolbarShown = false
    var clipEntry: ClipData? = null
        private set

    /** Reads the clipboard's current entry, which the toolbar offers to paste. */
    fun readClipboard() {
        // primaryClip is null when the clipboard holds no clip, and clipEntry then becomes null.
        clipEntry = clipboard.primaryClip
    }

    class Selected(val text: String, val range: SelectionRange)

    companion object {
        /** The text and selection to classify, or null while the field has either missing. */
        fun selected(owner: SelectionToolbarState): Selected? {
            val text = owner.text ?: return null
            return owner.latestSelection?.let { Selected(text, it) }
        }
    }
}
