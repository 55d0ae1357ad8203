package unnamed

import android.view.ViewGroup

object zp {
    @JvmField
    val a = ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
}
