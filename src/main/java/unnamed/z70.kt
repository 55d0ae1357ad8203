package unnamed

/** Receives the values of a flow, one [m] call per value. */
fun interface z70 {
    suspend fun m(value: Any?)
}
