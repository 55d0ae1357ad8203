package unnamed

import android.view.View
import android.view.Window

open class a40 : z30() {
    @Suppress("DEPRECATION")
    override fun setUp(
        statusBarStyle: ky1,
        navigationBarStyle: ky1,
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
