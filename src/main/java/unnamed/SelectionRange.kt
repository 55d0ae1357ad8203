/*
 * Packs a text range's two ends into one Long and reads them back.
 */
package unnamed

/** A text range packed in [packedValue]: start in the high 32 bits, end in the low 32 bits. */
@JvmInline
value class SelectionRange(val packedValue: Long) {

    companion object {
        /** Packs the range from [start] to [end]. */
        fun pack(start: Int, end: Int) = (start.toLong() shl 32) or (end.toLong() and 0xFFFFFFFFL)

        /** Whether the range is empty. */
        fun isCollapsed(range: Long) = (range ushr 32).toInt() == range.toInt()

        /** The lower end of the range. */
        fun min(range: Long) = minOf((range ushr 32).toInt(), range.toInt())

        /** The upper end of the range. */
        fun max(range: Long) = maxOf((range ushr 32).toInt(), range.toInt())
    }
}
