package unnamed

import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.PressInteraction

typealias Action = PressInteraction.Press

typealias ActionEvent = PressInteraction.Release

typealias ActionCompletion = PressInteraction.Cancel

class ChainOwner(val sink: MutableInteractionSource?)
