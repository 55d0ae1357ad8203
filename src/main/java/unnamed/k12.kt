package unnamed

import android.content.ClipData
import android.content.ClipboardManager

/**
 * Selection state of a text field: its [text] and [latestSelection], the behaviours [j] that classify
 * the selection, and [B], set once the selection toolbar was shown.
 */
class k12(private val clipboard: ClipboardManager, var text: String?, var latestSelection: m22?, var j: ed1?) {
    var B = false
    var clipEntry: ClipData? = null
        private set

    /** Reads the clipboard's current entry, which the toolbar offers to paste. */
    fun s() {
        clipEntry = clipboard.primaryClip
    }

    class Selected(val e: String, val f: m22)

    companion object {
        /** The text and selection to classify, or null while the field has either missing. */
        fun a(owner: k12): Selected? {
            val text = owner.text ?: return null
            return owner.latestSelection?.let { Selected(text, it) }
        }
    }
}
