/*
 * From API 30, lets the content reach into the display cutout on every edge, not only the short
 * ones.
 */
package unnamed

import android.view.Window
import android.view.WindowManager

open class EdgeToEdgeApi30 : EdgeToEdgeApi29() {
    override fun adjustLayoutInDisplayCutoutMode(window: Window) {
        window.attributes.layoutInDisplayCutoutMode =
            WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS
    }
}
