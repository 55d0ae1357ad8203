/*
 * From API 35, leaves both bars fully transparent (color 0) instead of drawing a scrim. Contrast
 * enforcement and the layout step match the API 29 setup.
 */
package unnamed

import android.view.View
import android.view.Window

open class EdgeToEdgeApi35 : EdgeToEdgeApi30() {
    @Suppress("DEPRECATION")
    override fun setUp(
        statusBarStyle: SystemBarStyle,
        navigationBarStyle: SystemBarStyle,
        window: Window,
        view: View,
        statusBarIsDark: Boolean,
        navigationBarIsDark: Boolean
    ) {
        window.statusBarColor = 0
        window.navigationBarColor = 0
        window.isStatusBarContrastEnforced = false
        window.isNavigationBarContrastEnforced = navigationBarStyle.nightMode == 0
        layOutUnderBars(window, view, statusBarIsDark, navigationBarIsDark)
    }
}
