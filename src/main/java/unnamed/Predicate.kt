/*
 * A suspending test on a flow value; its result is untyped, not Boolean.
 */
package unnamed

/** A predicate over flow values. */
fun interface Predicate {
    suspend fun test(value: Any?): Any?
}
