@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "EXPOSED_SUPER_CLASS")

package unnamed

import androidx.compose.foundation.MutatePriority
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn
import kotlin.coroutines.jvm.internal.SuspendLambda
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.sync.Mutex

/**
 * Runs block on receiver while a Mutation is registered on mutationLock. Label 0 creates and
 * registers the mutation and then waits on mutex. Label 1 runs the block. Label 2 receives the
 * result of a suspended block. The mutex is always released before returning or throwing after
 * the block starts.
 */
class ScopedTask(
    @JvmField val priority: MutatePriority,
    @JvmField val mutationLock: MutationLock,
    @JvmField val block: Function2<Any?, Continuation<Any?>, Any?>,
    @JvmField val receiver: Any,
    completion: Continuation<Any?>?
) : SuspendLambda(2, completion), Function2<CoroutineScope, Continuation<Any?>, Any?> {
    @JvmField
    var lockState: Mutex? = null

    // Holds the block while waiting for the lock, then the lock owner while the block runs.
    @JvmField
    var pending: Any? = null

    @JvmField
    var target: Any? = null

    @JvmField
    var pendingOwner: MutationLock? = null

    @JvmField
    var label = 0

    // Holds the coroutine scope until the lock object is created.
    @JvmField
    var token: Any? = null

    override fun invokeSuspend(result: Result<Any?>): Any? {
        val suspended = COROUTINE_SUSPENDED
        val currentOwner: MutationLock
        val mutex: Mutex
        val mutation: Mutation
        var outcome: Any? = null
        var failure: Throwable? = null
        // A failure from the resumed block is kept and rethrown only after cleanup.
        if (label == 2) {
            currentOwner = pending as MutationLock
            mutex = lockState!!
            mutation = token as Mutation
            try {
                outcome = result.getOrThrow()
            } catch (t: Throwable) {
                failure = t
            }
        } else {
            val action: Function2<Any?, Continuation<Any?>, Any?>
            val blockReceiver: Any?
            if (label == 0) {
                result.getOrThrow()
                // token still holds the scope passed to create. A scope without a Job fails on the
                // !!.
                val job = (token as CoroutineScope).coroutineContext[Job]!!
                mutation = Mutation(priority, job)
                currentOwner = mutationLock
                MutationLock.replaceCurrentMutation(currentOwner, mutation)
                mutex = currentOwner.mutex
                // From here token holds the mutation, so labels 1 and 2 read it back as a Mutation.
                token = mutation
                lockState = mutex
                action = block
                pending = action
                blockReceiver = receiver
                target = blockReceiver
                pendingOwner = currentOwner
                label = 1
                if (suspend { mutex.lock() }.startCoroutineUninterceptedOrReturn(this) === suspended) return suspended
            } else if (label == 1) {
                currentOwner = pendingOwner!!
                blockReceiver = target
                action = pending as Function2<Any?, Continuation<Any?>, Any?>
                mutex = lockState!!
                mutation = token as Mutation
                result.getOrThrow()
            } else {
                throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
            }
            // Before the block runs, references to block and receiver are dropped, and pending
            // switches to the owner that cleanup needs.
            try {
                token = mutation
                lockState = mutex
                pending = currentOwner
                target = null
                pendingOwner = null
                label = 2
                outcome = action.invoke(blockReceiver, this)
            } catch (t: Throwable) {
                failure = t
            }
            // A suspended block defers cleanup to the label 2 resume.
            if (failure == null && outcome === suspended) return suspended
        }
        // Clear the current lock holder if it is still this task, then release the mutex.
        try {
            val current = currentOwner.currentMutation
            // Retries only while the holder is still this mutation. If another one has replaced it,
            // the holder is left untouched.
            while (!current.compareAndSet(mutation, null) && current.get() === mutation) {
            }
        } catch (t: Throwable) {
            // The mutex is released even when clearing the holder throws, and release happens only
            // once on either path.
            mutex.unlock(null)
            throw t
        }
        mutex.unlock(null)
        // The block's failure surfaces only after release, so a throwing block cannot leave the
        // mutex held.
        if (failure != null) throw failure
        return outcome
    }

    override fun create(value: Any?, completion: Continuation<*>): Continuation<Unit> {
        return ScopedTask(
            priority,
            mutationLock,
            block,
            receiver,
            completion as Continuation<Any?>
        ).also { it.token = value }
    }

    override fun invoke(scope: CoroutineScope, completion: Continuation<Any?>): Any? =
        (create(scope, completion) as ScopedTask).invokeSuspend(Result.success(Unit))
}
