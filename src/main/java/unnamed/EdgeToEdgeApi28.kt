/*
 * From API 28, lets the content reach into the display cutout on the short edges; bar setup is
 * inherited unchanged.
 */
package unnamed

import android.view.Window
import android.view.WindowManager

open class EdgeToEdgeApi28 : EdgeToEdgeImpl() {
    override fun adjustLayoutInDisplayCutoutMode(window: Window) {
        window.attributes.layoutInDisplayCutoutMode =
            WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
    }
}
