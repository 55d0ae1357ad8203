package unnamed

import kotlinx.coroutines.CoroutineScope

typealias qv = CoroutineScope
