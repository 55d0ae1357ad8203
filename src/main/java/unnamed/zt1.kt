package unnamed

import androidx.compose.material3.SnackbarHostState

typealias zt1 = SnackbarHostState
