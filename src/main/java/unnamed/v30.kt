package unnamed

import android.graphics.Color

object v30 {
    @JvmField
    val a: Int = Color.argb(0xe6, 0xFF, 0xFF, 0xFF)

    @JvmField
    val b: Int = Color.argb(0x80, 0x1b, 0x1b, 0x1b)

    @JvmField
    var c: w30? = null
}
