package unnamed

/** Runs when a flow completes; [cause] is null on normal completion. */
fun interface fr {
    suspend fun d(collector: z70, cause: Throwable?)
}
