package unnamed

import androidx.compose.foundation.interaction.PressInteraction
import androidx.compose.ui.geometry.Offset

typealias bf1 = PressInteraction.Press

/** A press at the position packed as two float bit patterns, x in the high 32 bits. */
fun bf1(packedPosition: Long) =
    bf1(Offset(Float.fromBits((packedPosition ushr 32).toInt()), Float.fromBits(packedPosition.toInt())))
