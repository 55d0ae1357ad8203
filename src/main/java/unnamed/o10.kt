package unnamed

/** A length in dp. */
@JvmInline
value class o10(val e: Float) {

    companion object {
        fun b(first: Float, second: Float) = first.compareTo(second) == 0
    }
}
