/*
 * Runs one action from owner.actions as a coroutine body: caseIndex 0 calls primary.perform, and
 * any other value calls secondary.execute, each with this as the continuation. invoke builds a
 * fresh instance through create and starts it at label 0. If the action suspends, resumption at
 * label 1 only rethrows a failure, and both paths return Unit.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "EXPOSED_SUPER_CLASS")

package unnamed

import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.jvm.internal.SuspendLambda
import kotlinx.coroutines.CoroutineScope

class SuspendInvoker(
    @JvmField val owner: Owner,
    completion: Continuation<Any?>?,
    @JvmField val caseIndex: Int
) : SuspendLambda(2, completion), Function2<CoroutineScope, Continuation<Any?>, Any?> {
    @JvmField
    var label = 0

    override fun invokeSuspend(result: Result<Any?>): Any? {
        val suspended = COROUTINE_SUSPENDED
        when (caseIndex) {
            0 -> when (label) {
                0 -> {
                    result.getOrThrow()
                    val actions = owner.actions
                    // Set before the call so that a resume after suspension goes to branch 1 and
                    // does not perform the action again.
                    label = 1
                    if (actions.primary.perform(this) === suspended) return suspended
                }
                1 -> result.getOrThrow()
                else -> throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
            }
            else -> when (label) {
                0 -> {
                    result.getOrThrow()
                    val actions = owner.actions
                    label = 1
                    if (actions.secondary.execute(this) === suspended) return suspended
                }
                1 -> result.getOrThrow()
                else -> throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
            }
        }
        return Unit
    }

    /**
     * caseIndex is reduced to 0 or 1, which keeps the same branch in invokeSuspend as before.
     */
    override fun create(value: Any?, completion: Continuation<*>): Continuation<Unit> =
        SuspendInvoker(owner, completion as Continuation<Any?>, if (caseIndex == 0) 0 else 1)

    override fun invoke(scope: CoroutineScope, completion: Continuation<Any?>): Any? =
        (create(scope, completion) as SuspendInvoker).invokeSuspend(Result.success(Unit))
}
