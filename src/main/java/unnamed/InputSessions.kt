/*
 * Opens and closes the platform text input session for a text field. start stores the session
 * returned by TextInputService on the owner, and stop disposes it and drops the reference.
 */
package unnamed

import androidx.compose.runtime.State
import androidx.compose.ui.text.input.EditCommand
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.ImeOptions
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.input.TextInputService
import androidx.compose.ui.text.input.TextInputSession

// A text field's current value and IME options.
class InputConfig(private val value: State<TextFieldValue>, val options: ImeOptions) {
    /**
     * Reads the state on every call, so it returns the field's latest value rather than the one at
     * construction.
     */
    fun currentValue(): TextFieldValue = value.value
}

// A text field's input state: whether it has focus and its open input session.
class InputSessionOwner {
    var hasFocus = false

    var session: TextInputSession? = null

    /**
     * Reflects focus only; an open session does not count.
     */
    fun isActive(): Boolean = hasFocus
}

class InputCallbacks(val onEditCommand: (List<EditCommand>) -> Unit, val onImeAction: (ImeAction) -> Unit)

object InputSessions {
    fun start(
        service: TextInputService,
        owner: InputSessionOwner,
        value: TextFieldValue,
        callbacks: InputCallbacks,
        options: ImeOptions
    ) {
        owner.session = service.startInput(value, options, callbacks.onEditCommand, callbacks.onImeAction)
    }

    fun stop(owner: InputSessionOwner) {
        owner.session?.dispose()
        // Cleared after dispose, so a second stop finds null and does nothing.
        owner.session = null
    }
}
