package unnamed

object yc2 {
    /** Runs [action]; a failure of its own is thrown with [cause] attached as suppressed. */
    suspend fun f(collector: z70, action: fr, cause: Throwable?) {
        try {
            action.d(collector, cause)
        } catch (error: Throwable) {
            if (cause != null && cause !== error) error.addSuppressed(cause)
            throw error
        }
    }
}
