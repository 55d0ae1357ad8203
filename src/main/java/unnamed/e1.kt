package unnamed

import android.view.textclassifier.TextSelection

object e1 {
    fun k(text: CharSequence, start: Int, end: Int) = TextSelection.Request.Builder(text, start, end)
}
