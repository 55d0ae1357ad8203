/*
 * Shared edge-to-edge defaults: the light and dark bar scrims and the chosen implementation.
 */
package unnamed

import android.graphics.Color

object EdgeToEdge {
    /**
     * The light scrim is near-opaque white (alpha 0xe6 of 0xff); the dark one is half-transparent
     * dark gray.
     */
    @JvmField
    val defaultLightScrim: Int = Color.argb(0xe6, 0xFF, 0xFF, 0xFF)

    @JvmField
    val defaultDarkScrim: Int = Color.argb(0x80, 0x1b, 0x1b, 0x1b)

    // The implementation for this SDK level, once MainActivity has chosen it.
    @JvmField
    var impl: EdgeToEdgeImpl? = null
}
