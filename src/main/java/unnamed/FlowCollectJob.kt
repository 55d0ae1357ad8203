/*
 * Suspend body with two behaviours, chosen by which public constructor built it; the two
 * constructors differ only in parameter order. Case 0 runs runHost on a HostCall of host, value
 * and controller, then calls controller.release. Case 1 resets host, records value as its current
 * state, settles host on it and stores a reset mode on controller. It suspends on Host.animateTo
 * only when that mode is -3, and it also ends with controller.release. invoke copies the job
 * through the same constructor and starts it at label 0.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "EXPOSED_SUPER_CLASS")

package unnamed

import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.jvm.internal.SuspendLambda

class FlowCollectJob private constructor(
    @JvmField val caseIndex: Int,
    @JvmField val controller: Controller,
    @JvmField val host: Host,
    @JvmField val value: Any?,
    completion: Continuation<Any?>?
) : SuspendLambda(1, completion), Function1<Continuation<Any?>, Any?> {
    @JvmField
    var label = 0

    constructor(
        controller: Controller,
        host: Host,
        value: Any?,
        completion: Continuation<Any?>?
    ) : this(0, controller, host, value, completion)

    constructor(
        host: Host,
        value: Any?,
        controller: Controller,
        completion: Continuation<Any?>?
    ) : this(1, controller, host, value, completion)

    override fun invokeSuspend(result: Result<Any?>): Any? {
        val suspended = COROUTINE_SUSPENDED
        if (caseIndex == 0) {
            when (label) {
                0 -> {
                    result.getOrThrow()
                    val call = HostCall(host, value, controller)
                    label = 1
                    if (runHost(call, this) === suspended) return suspended
                }
                1 -> result.getOrThrow()
                else -> throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
            }
            controller.release()
            return Unit
        }
        when (label) {
            0 -> {
                result.getOrThrow()
                host.reset()
                val current = host.currentState
                host.startFrameNanos = Long.MIN_VALUE
                host.setOffset(0f)
                // Compared before current.value is overwritten below. The anchor check runs first,
                // so a value equal to both the anchor and the current state gives -4.
                val mode = if (value == host.anchor.value) {
                    -4f
                } else if (value == current.value) {
                    -5f
                } else {
                    -3f
                }
                controller.begin(value)
                controller.setStartMs(0L)
                current.value = value
                host.setOffset(0f)
                host.settle(value)
                controller.setResetMode(mode)
                // Modes -4 and -5 finish without suspending and release the controller right away.
                if (mode == -3f) {
                    label = 1
                    if (Host.animateTo(host, this) === suspended) return suspended
                }
            }
            1 -> result.getOrThrow()
            else -> throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
        }
        controller.release()
        return Unit
    }

    /**
     * Rebuilds through the matching constructor so that the new job keeps the same caseIndex.
     */
    override fun invoke(completion: Continuation<Any?>): Any? {
        val job = if (caseIndex == 0) {
            FlowCollectJob(controller, host, value, completion)
        } else {
            FlowCollectJob(host, value, controller, completion)
        }
        return job.invokeSuspend(Result.success(Unit))
    }
}
