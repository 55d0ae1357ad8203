/*
 * Holds a MutableInteractionSource that may be null.
 */
package unnamed

import androidx.compose.foundation.interaction.MutableInteractionSource

class ChainOwner(val sink: MutableInteractionSource?)
