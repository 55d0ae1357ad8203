/*
 * Emits one interaction derived from the captured press into owner.sink. It emits a Release for
 * caseIndex 0 or 1, the press itself for 2, and a Cancel for any other value. invoke builds a
 * fresh instance through create and starts it at label 0, so each invocation runs its own state
 * machine. When the emit suspends, resumption re-enters invokeSuspend at label 1, which only
 * rethrows a failure before returning Unit. A null sink ends the body at once with Unit.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "EXPOSED_SUPER_CLASS")

package unnamed

import androidx.compose.foundation.interaction.Interaction
import androidx.compose.foundation.interaction.PressInteraction
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn
import kotlin.coroutines.jvm.internal.SuspendLambda
import kotlinx.coroutines.CoroutineScope

class ChainInvoker(
    @JvmField val owner: ChainOwner,
    @JvmField val action: PressInteraction.Press,
    completion: Continuation<Any?>?,
    @JvmField val caseIndex: Int
) : SuspendLambda(2, completion), Function2<CoroutineScope, Continuation<Any?>, Any?> {
    /**
     * 0 before the emit and 1 once it has been started; any other value means invokeSuspend was
     * resumed without invoke.
     */
    @JvmField
    var label = 0

    override fun invokeSuspend(result: Result<Any?>): Any? {
        val suspended = COROUTINE_SUSPENDED
        when (label) {
            0 -> {
                result.getOrThrow()
                // The sink is read once; when it is null nothing is emitted and the body returns
                // Unit without suspending.
                val sink = owner.sink
                if (sink != null) {
                    // Cases 0 and 1 wrap the action in an event, case 2 emits it as is.
                    val event: Interaction = when (caseIndex) {
                        0, 1 -> PressInteraction.Release(action)
                        2 -> action
                        else -> PressInteraction.Cancel(action)
                    }
                    // Set before starting the emit so that a later resume lands in branch 1
                    // instead of emitting again.
                    label = 1
                    if (suspend { sink.emit(event) }.startCoroutineUninterceptedOrReturn(this) === suspended) return suspended
                }
            }
            1 -> result.getOrThrow()
            else -> throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
        }
        return Unit
    }

    /**
     * caseIndex 0 to 2 is kept as is. Any other value becomes 3, which invokeSuspend emits as
     * PressInteraction.Cancel.
     */
    override fun create(value: Any?, completion: Continuation<*>): Continuation<Unit> = ChainInvoker(
        owner,
        action,
        completion as Continuation<Any?>,
        when (caseIndex) {
            0 -> 0
            1 -> 1
            2 -> 2
            else -> 3
        }
    )

    override fun invoke(scope: CoroutineScope, completion: Continuation<Any?>): Any? =
        (create(scope, completion) as ChainInvoker).invokeSuspend(Result.success(Unit))
}
