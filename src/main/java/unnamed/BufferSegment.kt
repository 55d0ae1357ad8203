package unnamed

/** A view of an open-addressing table, read through [lookup]. */
class BufferSegment(val lookup: Lookup) {

    /**
     * [words] holds one control byte per slot, eight to a word, lowest byte first: below 0x80 marks an
     * occupied slot, 0x80 an empty one, 0xFE a deleted one, 0xFF the end. [values] holds the slots' values.
     */
    class Lookup(val words: LongArray, val values: Array<Any?>)
}
