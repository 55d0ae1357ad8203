/*
 * Keeps the mutation that holds the lock in an atomic reference, so a newcomer can take its place
 * across threads.
 */
package unnamed

import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.sync.Mutex

/**
 * Lets one mutation at a time run while holding mutex; currentMutation is the registered holder,
 * which a mutation of equal or higher priority replaces and cancels.
 */
class MutationLock {
    val mutex = Mutex()

    val currentMutation = AtomicReference<Mutation?>(null)

    companion object {
        fun replaceCurrentMutation(owner: MutationLock, mutation: Mutation) {
            while (true) {
                val previous = owner.currentMutation.get()
                // A lower-priority newcomer fails here. For example, with UserInput registered, a
                // Default mutation throws and the holder keeps running.
                if (previous != null && !mutation.canInterrupt(previous)) {
                    throw CancellationException("Current mutation had a higher priority")
                }
                // Retries if another thread swapped the reference since get. The previous holder
                // is cancelled only after the swap succeeds, so only one caller cancels it.
                if (owner.currentMutation.compareAndSet(previous, mutation)) {
                    previous?.cancel()
                    return
                }
            }
        }
    }
}
