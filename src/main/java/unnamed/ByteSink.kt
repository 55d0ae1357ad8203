/*
 * Holds the one mutable index that a scan moves as it walks the slots.
 */
package unnamed

/** The slot last visited by a scan; -1 before the first. */
class ByteSink {
    var index = -1
}
