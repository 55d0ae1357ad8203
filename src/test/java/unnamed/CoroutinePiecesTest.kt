/*
 * Drives the coroutine pieces directly under runBlocking: the priority mutation lock, the
 * newest-value channel dispatcher, the interaction and owner-action invokers, the frame-driven
 * host animation, the latest-value flow transform and the text input session watcher. Most pieces
 * take a trailing int that the tests vary to reach different behaviour, and they are either cast
 * to plain suspend functions or launched as scope blocks.
 */
@file:Suppress("UNCHECKED_CAST")

package unnamed

import androidx.compose.foundation.MutatePriority.PreventUserInput
import androidx.compose.foundation.MutatePriority.UserInput
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.PressInteraction
import androidx.compose.runtime.MonotonicFrameClock
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.text.input.ImeOptions
import androidx.compose.ui.text.input.PlatformTextInputService
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.input.TextInputService
import java.lang.reflect.Proxy
import kotlin.coroutines.Continuation
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.*
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.*
import org.junit.Assert.*
import org.junit.Test

class CoroutinePiecesTest {
    /**
     * On the JVM a suspend lambda is a two-argument function whose second argument is a
     * continuation, which is the form ScopedTask takes, and the result is cast back to a scope
     * block.
     */
    private fun task(p: androidx.compose.foundation.MutatePriority, lock: MutationLock, block: suspend (Any?) -> Any?) =
        ScopedTask(p, lock, block as Function2<Any?, Continuation<Any?>, Any?>, "r", null) as suspend CoroutineScope.() -> Any?

    private fun CoroutineScope.run(body: Any) = launch(block = body as suspend CoroutineScope.() -> Unit)

    @Test
    fun mutationsInterruptByPriority() = runBlocking<Unit> {
        val lock = MutationLock()
        val log = mutableListOf<String>()
        val bRuns = CompletableDeferred<Unit>()
        // UNDISPATCHED runs each block up to its first suspension, so a holds the lock before b
        // starts.
        val a = async(start = CoroutineStart.UNDISPATCHED) { coroutineScope(LoginCoroutine(lock, { log += "a"; awaitCancellation() }, 2)) }
        val b = async(start = CoroutineStart.UNDISPATCHED) { coroutineScope(task(UserInput, lock) { log += "b"; bRuns.complete(Unit); awaitCancellation() }) }
        bRuns.await()
        // This attempt finds b's higher priority in place and fails without running.
        val low = runCatching { coroutineScope(LoginCoroutine(lock, { 3 }, 3)) }
        assertEquals("Current mutation had a higher priority", low.exceptionOrNull()?.message)
        // PreventUserInput interrupts b, and its block sees the mutex held during its own run.
        assertEquals(4, coroutineScope(task(PreventUserInput, lock) { log += "c ${lock.mutex.isLocked}"; 4 }))
        assertEquals(listOf("a", "b", "c true"), log)
        // Both interrupted holders end with the interruption message; afterwards no mutation is
        // recorded and the mutex is free.
        for (d in listOf(a, b)) assertEquals("Mutation interrupted", runCatching { d.await() }.exceptionOrNull()?.message)
        assertNull(lock.currentMutation.get())
        assertFalse(lock.mutex.isLocked)
    }

    @Test
    fun dispatchesNewestBufferedValue() = runBlocking {
        val channel = Channel<Any?>(Channel.UNLIMITED)
        channel.send(1)
        channel.send(2)
        // Both values are buffered and the channel is closed before the dispatcher runs, so it
        // sees 1 and 2 together and handles only 2.
        channel.close()
        val seen = mutableListOf<Any?>()
        val first = mutableStateOf<Any?>(null)
        val second = mutableStateOf<Any?>(null)
        coroutineScope(LoginCoroutine(channel, ValueHandler { seen += it; "done $it" }, first, second))
        // first gets the value and second gets the handler's result.
        assertEquals(listOf(listOf<Any?>(2), 2, "done 2"), listOf(seen, first.value, second.value))
    }

    @Test
    fun chainInvokerEmitsToSink() = runBlocking {
        val sink = MutableInteractionSource()
        val press = PressInteraction.Press(Offset.Zero)
        val got = async(start = CoroutineStart.UNDISPATCHED) { sink.interactions.take(4).toList() }
        // An owner with no sink emits nothing, so the collector's four items all come from indices
        // 0 to 3.
        run(ChainInvoker(ChainOwner(null), press, null, 2)).join()
        for (i in 0..3) run(ChainInvoker(ChainOwner(sink), press, null, i)).join()
        val events = got.await()
        assertEquals(listOf("Release", "Release", "Press", "Cancel"), events.map { it.javaClass.simpleName })
        // The cancel carries the same press object that was passed to the invoker.
        assertSame(press, (events[3] as PressInteraction.Cancel).press)
    }

    @Test
    fun suspendInvokerRunsOwnersActions() = runBlocking {
        val log = mutableListOf<String>()
        val owner = Owner(Owner.Actions(Owner.Primary { yield(); log += "primary" }, Owner.Secondary { log += "secondary" }))
        // The primary action yields before logging, and join makes it finish before the secondary
        // runs.
        run(SuspendInvoker(owner, null, 0)).join()
        run(SuspendInvoker(owner, null, 1)).join()
        assertEquals(listOf("primary", "secondary"), log)
    }

    @Test
    fun flowCollectJobSnapsAndAnimatesHost() {
        val clock = object : MonotonicFrameClock {
            var now = 0L
            // Every frame advances the clock by 100 ms.
            override suspend fun <R> withFrameNanos(onFrame: (Long) -> R) = onFrame(now).also { now += 100_000_000 }
        }
        val host = Host("a")
        val controller = Controller()
        runBlocking(clock) {
            (FlowCollectJob(host, "b", controller, null) as suspend () -> Unit)()
            assertEquals(listOf(-3f, "b", "b", 1f, false), listOf(controller.resetMode, host.anchor.value, host.currentState.value, host.offset, controller.isRunning))
            (FlowCollectJob(host, "b", controller, null) as suspend () -> Unit)()
            // A second run with the same target records a different reset mode.
            assertEquals(-4f, controller.resetMode)
            (FlowCollectJob(controller, host, "c", null) as suspend () -> Unit)()
            assertEquals(listOf("c", "c", 1f, false), listOf(controller.target, host.currentState.value, host.offset, controller.isRunning))
        }
    }

    @Test
    fun latestCollectorCancelsPrevious() = runBlocking {
        val log = mutableListOf<Any?>()
        val job = Ref.ObjectRef<Job?>()
        // Each value's block emits and then waits forever, so only the next value or the final
        // cancel ends it, logging "end v".
        val flow = LatestTransformFlow { v -> try { emit(v); awaitCancellation() } finally { log += "end $v" } }
        coroutineScope {
            flowOf(1, 2).collect(FlowJobWatcher(job, this, flow, FlowCollector<Any?> { log += it }, 0))
            // The job left running for the last value is cancelled so that coroutineScope can
            // complete.
            job.element!!.cancel()
        }
        assertEquals(listOf(1, "end 1", 2, "end 2"), log)
    }

    @Test
    fun inputSessionFollowsWritableAndFocus() = runBlocking {
        // The proxy answers every platform call with null, so no real input method is involved.
        val platform = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(PlatformTextInputService::class.java)) { _, _, _ -> null }
        val owner = InputSessionOwner()
        val config = InputConfig(mutableStateOf(TextFieldValue("x")), ImeOptions.Default)
        val watcher = FlowJobWatcher(owner, TextInputService(platform as PlatformTextInputService), config, InputCallbacks({}, {}), 1)
        // Being writable alone opens no session; focus is needed too, and going unwritable closes
        // and clears the session.
        watcher.emit(true)
        assertNull(owner.session)
        owner.hasFocus = true
        watcher.emit(true)
        val session = owner.session!!
        assertTrue(session.isOpen)
        watcher.emit(false)
        assertNull(owner.session)
        assertFalse(session.isOpen)
    }
}
