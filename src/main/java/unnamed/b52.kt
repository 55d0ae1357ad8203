package unnamed

import androidx.compose.animation.core.AnimationSpec
import androidx.compose.ui.unit.Dp

typealias b52 = AnimationSpec<Dp>
