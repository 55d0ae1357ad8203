/*
 * Applies edge-to-edge through impl. It reads each style's dark-mode choice from the view's
 * resources when it runs, so a rerun after a configuration change sees the new mode.
 */
package unnamed

import android.view.View
import androidx.activity.ComponentActivity

class EdgeToEdgeSetUp(
    private val impl: EdgeToEdgeImpl,
    private val statusBarStyle: SystemBarStyle,
    private val navigationBarStyle: SystemBarStyle,
    private val activity: ComponentActivity,
    private val view: View
) : Runnable {
    override fun run() {
        impl.setUp(
            statusBarStyle,
            navigationBarStyle,
            activity.window,
            view,
            statusBarStyle.detectDarkMode(view.resources),
            navigationBarStyle.detectDarkMode(view.resources)
        )
    }
}
