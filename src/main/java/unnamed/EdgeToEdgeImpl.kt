/*
 * The base edge-to-edge setup, which later API levels extend. setUp colors each bar with its
 * style's scrim for the dark or light case, then calls layOutUnderBars. Subclasses override setUp
 * and adjustLayoutInDisplayCutoutMode, which does nothing at this level.
 */
package unnamed

import android.view.View
import android.view.Window
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsControllerCompat

open class EdgeToEdgeImpl {
    @Suppress("DEPRECATION")
    open fun setUp(
        statusBarStyle: SystemBarStyle,
        navigationBarStyle: SystemBarStyle,
        window: Window,
        view: View,
        statusBarIsDark: Boolean,
        navigationBarIsDark: Boolean
    ) {
        window.statusBarColor = statusBarStyle.getScrim(statusBarIsDark)
        window.navigationBarColor = navigationBarStyle.getScrim(navigationBarIsDark)
        layOutUnderBars(window, view, statusBarIsDark, navigationBarIsDark)
    }

    // Lays the content out under the bars and picks light or dark bar icons.
    protected fun layOutUnderBars(window: Window, view: View, statusBarIsDark: Boolean, navigationBarIsDark: Boolean) {
        // Setting fits-system-windows to false stops the window from insetting its content, so the
        // content draws under the bars.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        WindowInsetsControllerCompat(window, view).run {
            // Light bar appearance means dark icons, chosen when the bar behind them is not dark.
            isAppearanceLightStatusBars = !statusBarIsDark
            isAppearanceLightNavigationBars = !navigationBarIsDark
        }
    }

    open fun adjustLayoutInDisplayCutoutMode(window: Window) {
    }
}
