/*
 * Coroutine body that, on its first run, reads owner.state and hands the scroller a
 * ScrollDelayLambda built from that scroller and timeout, passing itself as the continuation.
 * invoke creates a new instance with the same owner and timeout and starts it at label 0.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "EXPOSED_SUPER_CLASS")

package unnamed

import androidx.compose.foundation.MutatePriority
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.jvm.internal.SuspendLambda
import kotlinx.coroutines.CoroutineScope

/**
 * Coroutine body that runs a ScrollDelayLambda with timeout through state.scroller on
 * MutatePriority.Default. It has one suspension point.
 */
class DispatchJob(
    @JvmField val owner: DispatchOwner,
    @JvmField val timeout: Int,
    completion: Continuation<Any?>?
) : SuspendLambda(2, completion), Function2<CoroutineScope, Continuation<Any?>, Any?> {
    @JvmField
    var label = 0

    override fun invokeSuspend(result: Result<Any?>): Any? {
        val suspended = COROUTINE_SUSPENDED
        when (label) {
            0 -> {
                result.getOrThrow()
                val state = owner.state
                // Set before dispatch so that when dispatch suspends, resumption goes to branch 1,
                // which only rethrows a failure and returns Unit.
                label = 1
                val scroller = state.scroller
                val outcome = scroller.dispatch(MutatePriority.Default, ScrollDelayLambda(scroller, timeout, null), this)
                if (outcome === suspended) return suspended
            }
            1 -> result.getOrThrow()
            else -> throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
        }
        return Unit
    }

    /**
     * The value argument, which is the scope, is not kept; only owner and timeout carry over to
     * the new instance.
     */
    override fun create(value: Any?, completion: Continuation<*>): Continuation<Unit> = DispatchJob(
        owner,
        timeout,
        completion as Continuation<Any?>
    )

    override fun invoke(scope: CoroutineScope, completion: Continuation<Any?>): Any? =
        (create(scope, completion) as DispatchJob).invokeSuspend(Result.success(Unit))
}
