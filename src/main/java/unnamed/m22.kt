package unnamed

/** A text range packed in [a]: start in the high 32 bits, end in the low 32 bits. */
@JvmInline
value class m22(val a: Long) {

    companion object {
        /** Whether the range is empty. */
        fun c(range: Long) = (range ushr 32).toInt() == range.toInt()

        /** The lower end of the range. */
        fun f(range: Long) = minOf((range ushr 32).toInt(), range.toInt())

        /** The upper end of the range. */
        fun e(range: Long) = maxOf((range ushr 32).toInt(), range.toInt())
    }
}
