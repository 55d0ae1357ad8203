package unnamed

/** Collector for a failed flow: every emission rethrows the failure [e]. */
class g32(val e: Throwable) : z70 {

    override suspend fun m(value: Any?) {
        throw e
    }
}
