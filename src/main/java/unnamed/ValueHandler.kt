/*
 * A single suspending callback that maps one picked value to a result.
 */
package unnamed

// The work LoginCoroutine's channel dispatcher launches for each value it picks.
fun interface ValueHandler {
    suspend fun handle(value: Any?): Any?
}
