package unnamed

import androidx.compose.foundation.interaction.Interaction

typealias ik0 = Interaction
