package unnamed

import androidx.compose.runtime.MutableState

typealias f11 = MutableState<Any?>
