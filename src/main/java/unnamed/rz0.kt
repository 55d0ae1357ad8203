package unnamed

import android.view.View
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.findViewTreeLifecycleOwner

object rz0 {
    @JvmStatic
    fun l(view: View): LifecycleOwner? = view.findViewTreeLifecycleOwner()
}
