/*
 * Pairs a job with its priority. A mutation may replace another of equal or lower priority, and
 * the replaced job is cancelled with kind 1.
 */
package unnamed

import androidx.compose.foundation.MutatePriority
import kotlinx.coroutines.Job

class Mutation(val priority: MutatePriority, val job: Job) {
    constructor(job: Job) : this(MutatePriority.Default, job)

    fun canInterrupt(other: Mutation): Boolean = priority >= other.priority

    fun cancel() {
        job.cancel(ScopedCancellationException("Mutation interrupted", 1))
    }
}
