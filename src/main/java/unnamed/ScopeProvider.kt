@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package unnamed

import androidx.compose.ui.input.nestedscroll.NestedScrollDispatcher
import kotlinx.coroutines.CoroutineScope

/** Gives the coroutine scope of the node the dispatcher is attached to, or null before that. */
typealias ScopeProvider = () -> CoroutineScope?

val NestedScrollDispatcher.scopeProvider: ScopeProvider
    get() = calculateNestedScrollScope

fun ScopeProvider.current(): CoroutineScope? = invoke()
