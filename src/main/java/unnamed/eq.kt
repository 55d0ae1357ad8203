package unnamed

import androidx.compose.runtime.Composable

fun interface eq {
    @Composable
    fun invoke()
}
