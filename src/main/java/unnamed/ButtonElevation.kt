package unnamed

import androidx.compose.ui.unit.Dp

/** Button elevations: the hovered one. */
class ButtonElevation(val hoveredElevation: Dp)
