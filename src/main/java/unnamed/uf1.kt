package unnamed

import androidx.compose.runtime.MutableState

typealias uf1 = MutableState<Any?>
