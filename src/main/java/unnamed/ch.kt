package unnamed

import android.view.View
import androidx.activity.ComponentActivity

class ch(
    private val impl: w30,
    private val statusBarStyle: ky1,
    private val navigationBarStyle: ky1,
    private val activity: ComponentActivity,
    private val view: View,
    id: Int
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
