package unnamed

import android.view.Window
import android.view.WindowManager

open class z30 : y30() {
    override fun a(window: Window) {
        window.attributes.layoutInDisplayCutoutMode =
            WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS
    }
}
