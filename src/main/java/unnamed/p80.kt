package unnamed

import androidx.compose.foundation.interaction.FocusInteraction

typealias p80 = FocusInteraction.Focus
