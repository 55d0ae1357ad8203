package unnamed

import androidx.compose.foundation.MutatePriority

typealias Dispatcher = MutatePriority
