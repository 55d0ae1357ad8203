package unnamed

/** Button elevations: [a] is the hovered one, in dp. */
class dk(val a: Float)
