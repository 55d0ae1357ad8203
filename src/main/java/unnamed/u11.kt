package unnamed

import android.view.View
import androidx.savedstate.SavedStateRegistryOwner
import androidx.savedstate.findViewTreeSavedStateRegistryOwner

object u11 {
    @JvmStatic
    fun m(view: View): SavedStateRegistryOwner? = view.findViewTreeSavedStateRegistryOwner()
}
