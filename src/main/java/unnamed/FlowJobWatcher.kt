/*
 * Gives a FlowCollector three behaviours chosen by kind, with the same five constructor values
 * read as different types in each mode. Kind 0 keeps one child coroutine per emitted value: it
 * cancels and joins the previous job held in a shared Ref, then launches a
 * LatestTransformCoroutine for the new value and stores its job there. Kind 1 starts or stops a
 * text input session from each emitted boolean. Any other kind counts press, focus and hover
 * interactions in shared IntRef counters and pushes the derived flags into an IndicationNode. The
 * Ref holders come from outside, so their counts and jobs carry over from one emission to the
 * next.
 */
package unnamed

import androidx.compose.foundation.interaction.FocusInteraction
import androidx.compose.foundation.interaction.HoverInteraction
import androidx.compose.foundation.interaction.Interaction
import androidx.compose.foundation.interaction.PressInteraction
import androidx.compose.ui.node.invalidateDraw
import androidx.compose.ui.text.input.TextInputService
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch

/**
 * The parameters are untyped because their meaning depends on kind: jobRef, for example, is a
 * Ref.ObjectRef<Job?> in kind 0, an InputSessionOwner in kind 1 and the press counter otherwise.
 */
class FlowJobWatcher(
    private val jobRef: Any?,
    private val scope: Any?,
    private val flowHolder: Any?,
    private val collector: Any?,
    private val kind: Int
) : FlowCollector<Any?> {

    override suspend fun emit(value: Any?) {
        when (kind) {
            0 -> {
                // Cancels the collector started for the previous value before starting a new one.
                @Suppress("UNCHECKED_CAST")
                val jobHolder = jobRef as Ref.ObjectRef<Job?>
                val previousJob = jobHolder.element
                if (previousJob != null) {
                    previousJob.cancel(ScopedCancellationException("Child of the scoped flow was cancelled", 0))
                    // Joining waits until the old collector has really finished, so two transforms
                    // of this holder never run at the same time.
                    previousJob.join()
                }
                // UNDISPATCHED runs the new coroutine at once in the current thread up to its
                // first suspension, so it has started before emit returns.
                @Suppress("UNCHECKED_CAST")
                jobHolder.element = (scope as CoroutineScope).launch(
                    start = CoroutineStart.UNDISPATCHED,
                    block = LatestTransformCoroutine(
                        flowHolder as LatestTransformFlow,
                        collector as FlowCollector<Any?>,
                        value
                    )
                )
            }
            1 -> {
                val isActive = value as Boolean
                val config = flowHolder as InputConfig
                val session = jobRef as InputSessionOwner
                // Only a true value with an active session starts input; false, or true with an
                // inactive session, stops it.
                if (isActive && session.isActive()) {
                    InputSessions.start(
                        scope as TextInputService,
                        session,
                        config.currentValue(),
                        collector as InputCallbacks,
                        config.options
                    )
                } else {
                    InputSessions.stop(session)
                }
            }
            else -> {
                val interaction = value as Interaction
                val hoverCount = flowHolder as Ref.IntRef
                val focusCount = scope as Ref.IntRef
                val pressCount = jobRef as Ref.IntRef
                // Counters rather than booleans let overlapping interactions stack: two Press then
                // one Release leaves the count at 1, so the node is still pressed. Release and
                // Cancel both end a press.
                if (interaction is PressInteraction.Press) {
                    pressCount.element++
                } else if (interaction is PressInteraction.Release) {
                    pressCount.element--
                } else if (interaction is PressInteraction.Cancel) {
                    pressCount.element--
                } else if (interaction is FocusInteraction.Focus) {
                    focusCount.element++
                } else if (interaction is FocusInteraction.Unfocus) {
                    focusCount.element--
                } else if (interaction is HoverInteraction.Enter) {
                    hoverCount.element++
                } else if (interaction is HoverInteraction.Exit) {
                    hoverCount.element--
                }
                // Comparing with 0 means a count that drops below zero still reads as not pressed,
                // focused or hovered.
                val pressed = pressCount.element > 0
                val focused = focusCount.element > 0
                val hovered = hoverCount.element > 0

                val node = collector as IndicationNode
                var changed = false
                if (node.isPressed != pressed) {
                    node.isPressed = pressed
                    changed = true
                }
                if (node.isFocused != focused) {
                    node.isFocused = focused
                    changed = true
                }
                if (node.isHovered != hovered) {
                    node.isHovered = hovered
                    changed = true
                }
                // Redraw happens only if a flag flipped: a second HoverInteraction.Enter moves the
                // count from 1 to 2 while isHovered stays true, so no invalidateDraw.
                if (changed) {
                    node.invalidateDraw()
                }
            }
        }
    }
}
