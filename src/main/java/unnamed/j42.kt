package unnamed

import androidx.compose.runtime.State

/** The two arguments of a state-held callback: [a] supplies the first, [d] holds the second. */
class j42(val a: Source, val d: State<Any?>) {

    fun interface Source {
        fun g(): Any?
    }
}
