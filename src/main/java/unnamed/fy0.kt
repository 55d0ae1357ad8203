package unnamed

object fy0 {
    /** Packs the range from [start] to [end] as [m22] holds it. */
    fun d(start: Int, end: Int) = (start.toLong() shl 32) or (end.toLong() and 0xFFFFFFFFL)
}
