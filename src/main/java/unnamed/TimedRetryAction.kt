/*
 * Runs a fling through nested scrolling: parents pre-consume, ScrollPhysics flings the rest,
 * parents post-consume, and the total consumed is returned.
 */
package unnamed

import androidx.compose.ui.unit.Velocity

class TimedRetryAction(
    private val scrollPhysics: ScrollPhysics) : suspend (Velocity) -> Velocity {

    override suspend fun invoke(velocity: Velocity): Velocity {
        val dispatcher = scrollPhysics.dispatcher
        val preConsumed = dispatcher.dispatchPreFling(velocity)
        // With velocity 100 and preConsumed 20, available is 80; if the fling leaves 30 and
        // parents post-consume 10, the result is 100 − (30 − 10) = 80.
        val available = velocity - preConsumed
        val remaining = scrollPhysics.performFling(available)
        val postConsumed = scrollPhysics.dispatcher.dispatchPostFling(available - remaining, remaining)
        // Total velocity consumed by the fling and by the nested scroll parents.
        return velocity - (remaining - postConsumed)
    }
}
