/*
 * Pairs a callback's two arguments: one is read through a Source on each get, the other from a
 * State.
 */
package unnamed

import androidx.compose.runtime.State

/** The two arguments of a state-held callback: [first] supplies the first, [second] holds the second. */
class CallbackArguments(val first: Source, val second: State<Any?>) {

    fun interface Source {
        fun get(): Any?
    }
}
