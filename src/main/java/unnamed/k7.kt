package unnamed

import android.view.textclassifier.TextSelection
import androidx.annotation.RequiresApi

object k7 {
    @RequiresApi(31)
    fun y(builder: TextSelection.Request.Builder): TextSelection.Request.Builder = builder.setIncludeTextClassification(true)
}
