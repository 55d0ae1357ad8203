/*
 * A composable block held as an object, so AppContent and ComposeContentView can store and pass
 * it.
 */
package unnamed

import androidx.compose.runtime.Composable

fun interface ComposableContent {
    @Composable
    fun invoke()
}
