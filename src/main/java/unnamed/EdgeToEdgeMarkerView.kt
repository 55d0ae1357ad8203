/*
 * A view that reruns the edge-to-edge setup on each configuration change, such as a switch to dark
 * mode.
 */
package unnamed

import android.content.Context
import android.content.res.Configuration
import android.view.View

class EdgeToEdgeMarkerView(private val setup: Runnable, context: Context) : View(context) {
    override fun onConfigurationChanged(newConfig: Configuration?) {
        super.onConfigurationChanged(newConfig)
        setup.run()
    }
}
