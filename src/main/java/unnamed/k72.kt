package unnamed

import android.view.View
import androidx.lifecycle.ViewModelStoreOwner
import androidx.lifecycle.findViewTreeViewModelStoreOwner

object k72 {
    @JvmStatic
    fun n(view: View): ViewModelStoreOwner? = view.findViewTreeViewModelStoreOwner()
}
