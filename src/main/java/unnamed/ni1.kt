package unnamed

/** A predicate over flow values. */
fun interface ni1 {
    suspend fun g(value: Any?): Any?
}
