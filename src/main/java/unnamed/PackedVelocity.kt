/*
 * Unpacks x and y velocities packed into one Long by reading each half as float bits; minus
 * subtracts per component and repacks.
 */
package unnamed

import androidx.compose.ui.util.packFloats

/** A velocity packed with x in the high 32 bits and y in the low 32 bits. */
class PackedVelocity(val packedValue: Long) {
    companion object {
        fun x(velocity: Long): Float = Float.fromBits((velocity shr 32).toInt())

        fun y(velocity: Long): Float = Float.fromBits(velocity.toInt())

        fun minus(a: Long, b: Long): Long = packFloats(x(a) - x(b), y(a) - y(b))
    }
}
