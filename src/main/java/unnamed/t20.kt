package unnamed

import androidx.compose.foundation.interaction.DragInteraction

typealias t20 = DragInteraction.Start
