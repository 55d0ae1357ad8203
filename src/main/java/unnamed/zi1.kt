package unnamed

/** A flag shared by the calls of one collector. */
class zi1 {
    var e = false
}
