package unnamed

/** Receives the payload of an item. */
fun interface fa1 {
    fun h(value: Any?)
}
