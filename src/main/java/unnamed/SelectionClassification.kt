package unnamed

import android.view.textclassifier.TextClassification

/** The classification of [text] within the packed range [selection]. */
data class SelectionClassification(val text: CharSequence, val selection: Long, val textClassification: TextClassification?)
