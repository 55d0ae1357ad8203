package unnamed

/** An item carrying the payload [c]. */
class dg(val c: Any?)
