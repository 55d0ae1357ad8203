package unnamed

suspend fun SequenceScope<Any?>.scanSegment(segment: BufferSegment, sink: ByteSink) {
    val words = segment.lookup.words
    // The final word is never scanned; fewer than two words means nothing is yielded.
    val j = words.size - 2
    if (j < 0) return

    var k = 0
    while (true) {
        val n = words[k]
        if (((n.inv() shl 7) and n and -9187201950435737472L) != -9187201950435737472L) {
            // l is 8 for every word before j and 7 for word j.
            val l = 8 - ((k - j).inv() ushr 31)
            var m = 0
            while (m < l) {
                if ((n shr (m * 8)) and 255L < 128L) {
                    // Example: word 2, byte 3 gives index 19.
                    sink.index = (k shl 3) + m
                    yield(segment.lookup.values[sink.index])
                }
                m++
            }
            if (l != 8) return
        }

        if (k == j) return
        k++
    }
}
