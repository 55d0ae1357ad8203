/*
 * A single-method callback that is handed an item's payload.
 */
package unnamed

/** Receives the payload of an item. */
fun interface PayloadReceiver {
    fun receive(payload: Any?)
}
