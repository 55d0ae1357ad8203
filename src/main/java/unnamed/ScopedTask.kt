@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "EXPOSED_SUPER_CLASS")

package unnamed

import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn
import kotlin.coroutines.jvm.internal.SuspendLambda
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

/**
 * Runs block on receiver while a Lock is registered on lockOwner. Label 0 creates and registers
 * the lock and then waits on state. Label 1 runs the block. Label 2 receives the result of a
 * suspended block. The state is always released before returning or throwing after the block
 * starts.
 */
class ScopedTask(
    @JvmField val dispatcher: Dispatcher,
    @JvmField val lockOwner: LockOwner,
    @JvmField val block: Function2<Any?, Continuation<Any?>, Any?>,
    @JvmField val receiver: Receiver,
    completion: Continuation<Any?>?
) : SuspendLambda(2, completion), Function2<CoroutineScope, Continuation<Any?>, Any?> {
    @JvmField
    var lockState: State? = null

    // Holds the block while waiting for the lock, then the lock owner while the block runs.
    @JvmField
    var pending: Any? = null

    @JvmField
    var target: Receiver? = null

    @JvmField
    var pendingOwner: LockOwner? = null

    @JvmField
    var label = 0

    // Holds the coroutine scope until the lock object is created.
    @JvmField
    var token: Any? = null

    override fun invokeSuspend(result: Result<Any?>): Any? {
        val suspended = COROUTINE_SUSPENDED
        val currentOwner: LockOwner
        val state: State
        val lock: Lock
        var outcome: Any? = null
        var failure: Throwable? = null
        // A failure from the resumed block is kept and rethrown only after cleanup.
        if (label == 2) {
            currentOwner = pending as LockOwner
            state = lockState!!
            lock = token as Lock
            try {
                outcome = result.getOrThrow()
            } catch (t: Throwable) {
                failure = t
            }
        } else {
            val action: Function2<Any?, Continuation<Any?>, Any?>
            val blockReceiver: Receiver?
            if (label == 0) {
                result.getOrThrow()
                // token still holds the scope passed to create. A scope without a Job fails on the
                // !!.
                val job = (token as CoroutineScope).coroutineContext[Job]!!
                lock = Lock(dispatcher, job)
                currentOwner = lockOwner
                MutationLock.replaceCurrentMutation(currentOwner, lock)
                state = currentOwner.lock
                // From here token holds the lock, so labels 1 and 2 read it back as a Lock.
                token = lock
                lockState = state
                action = block
                pending = action
                blockReceiver = receiver
                target = blockReceiver
                pendingOwner = currentOwner
                label = 1
                if (suspend { state.lock() }.startCoroutineUninterceptedOrReturn(this) === suspended) return suspended
            } else if (label == 1) {
                currentOwner = pendingOwner!!
                blockReceiver = target
                action = pending as Function2<Any?, Continuation<Any?>, Any?>
                state = lockState!!
                lock = token as Lock
                result.getOrThrow()
            } else {
                throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
            }
            // Before the block runs, references to block and receiver are dropped, and pending
            // switches to the owner that cleanup needs.
            try {
                token = lock
                lockState = state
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
        // Clear the current lock holder if it is still this task, then release the state.
        try {
            val current = currentOwner.currentMutation
            // Retries only while the holder is still this lock. If another lock has replaced it,
            // the holder is left untouched.
            while (!current.compareAndSet(lock, null) && current.get() === lock) {
            }
        } catch (t: Throwable) {
            // State is released even when clearing the holder throws, and release happens only
            // once on either path.
            state.unlock(null)
            throw t
        }
        state.unlock(null)
        // The block's failure surfaces only after release, so a throwing block cannot leave the
        // state held.
        if (failure != null) throw failure
        return outcome
    }

    override fun create(value: Any?, completion: Continuation<*>): Continuation<Unit> {
        return ScopedTask(
            dispatcher,
            lockOwner,
            block,
            receiver,
            completion as Continuation<Any?>
        ).also { it.token = value }
    }

    override fun invoke(scope: CoroutineScope, completion: Continuation<Any?>): Any? =
        (create(scope, completion) as ScopedTask).invokeSuspend(Result.success(Unit))
}
