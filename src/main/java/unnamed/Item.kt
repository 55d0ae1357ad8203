package unnamed

/** An item carrying the [payload]. */
class Item(val payload: Any?)
