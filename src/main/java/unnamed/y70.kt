package unnamed

/** A flow: [a] sends its values to the collector. */
fun interface y70 {
    suspend fun a(collector: z70)
}
