/*
 * Merges wheel deltas. plus adds both axes, keeps the later event time and this delta's immediate
 * flag, and ignores the other's flag. For example, (0, 10) at 100 plus (0, 5) at 120 gives (0, 15)
 * at 120.
 */
package unnamed

import androidx.compose.ui.geometry.Offset
import kotlin.math.max

/**
 * A wheel delta packed as an offset (x in the high 32 bits, y in the low 32 bits), the time of its
 * event and whether it is scrolled at once instead of animated.
 */
data class ScrollOffset(val delta: Long, val timeMillis: Long, val immediate: Boolean) {
    operator fun plus(other: ScrollOffset): ScrollOffset =
        ScrollOffset((Offset(delta) + Offset(other.delta)).packedValue, max(timeMillis, other.timeMillis), immediate)
}
