package unnamed

import androidx.compose.foundation.interaction.HoverInteraction

typealias df0 = HoverInteraction.Enter
