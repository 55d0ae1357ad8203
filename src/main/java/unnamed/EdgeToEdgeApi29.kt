/*
 * From API 29, colors the bars with contrast-enforced scrims and turns off the system's own
 * status-bar contrast. Navigation-bar contrast stays enforced only when the style's nightMode is
 * 0. After coloring, the shared layout step lays the content out under the bars and picks icon
 * colors.
 */
package unnamed

import android.view.View
import android.view.Window

open class EdgeToEdgeApi29 : EdgeToEdgeApi28() {
    @Suppress("DEPRECATION")
    override fun setUp(
        statusBarStyle: SystemBarStyle,
        navigationBarStyle: SystemBarStyle,
        window: Window,
        view: View,
        statusBarIsDark: Boolean,
        navigationBarIsDark: Boolean
    ) {
        window.statusBarColor = statusBarStyle.getScrimWithEnforcedContrast(statusBarIsDark)
        window.navigationBarColor = navigationBarStyle.getScrimWithEnforcedContrast(navigationBarIsDark)
        window.isStatusBarContrastEnforced = false
        window.isNavigationBarContrastEnforced = navigationBarStyle.nightMode == 0
        layOutUnderBars(window, view, statusBarIsDark, navigationBarIsDark)
    }
}
