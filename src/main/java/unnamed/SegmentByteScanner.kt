/*
 * Lazily yields the value of each slot whose byte is below 128, scanning packed words eight byte
 * slots at a time. Each slot's index is stored in sink before its value is yielded. Fewer than two
 * words yields nothing, and the word at size - 2 contributes only seven slots.
 */
package unnamed

suspend fun SequenceScope<Any?>.scanSegment(segment: BufferSegment, sink: ByteSink) {
    val words = segment.lookup.words
    val lastWord = words.size - 2
    if (lastWord < 0) return

    var wordIndex = 0
    while (true) {
        val word = words[wordIndex]
        // Words that fail this mask test are skipped without reading any slot.
        if (((word.inv() shl 7) and word and -9187201950435737472L) != -9187201950435737472L) {
            // slots is 8 for every word before lastWord and 7 for lastWord.
            val slots = 8 - ((wordIndex - lastWord).inv() ushr 31)
            var slot = 0
            while (slot < slots) {
                if ((word shr (slot * 8)) and 255L < 128L) {
                    // The index is word * 8 + slot, e.g. word 2, slot 3 gives 19.
                    sink.index = (wordIndex shl 3) + slot
                    yield(segment.lookup.values[sink.index])
                }
                slot++
            }
            if (slots != 8) return
        }

        if (wordIndex == lastWord) return
        wordIndex++
    }
}
