/*
 * Tests flow collectors and animation actions: filtering and state-storing collectors, completion
 * callbacks, a segment scanner fed packed byte tables, and OffsetSettleAction's choice of
 * animation spec. frames records a Dp animation under a fake clock, so spec choices are compared
 * by their frame sequences.
 */
package unnamed

import androidx.compose.animation.core.*
import androidx.compose.foundation.interaction.HoverInteraction
import androidx.compose.foundation.interaction.Interaction
import androidx.compose.foundation.interaction.PressInteraction
import androidx.compose.runtime.MonotonicFrameClock
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.*
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOf
import org.junit.Assert.*
import org.junit.Test

class FlowPiecesTest {

    @Test
    fun stateFilterCollectorKinds() = runBlocking {
        val out = mutableListOf<Any?>()
        // Values pass through the predicate with a shared flag, and whatever passes lands in out,
        // which is checked at the end together with the later collector's payloads.
        val drop = StateFilterCollector(Ref.BooleanRef(), FlowCollector<Any?> { out += it }, Predicate { (it as Int) < 3 }, 1)
        for (v in listOf(1, 2, 3, 1)) drop.emit(v)

        val result = mutableStateOf<Any?>(null)
        val stored = StateFilterCollector(result, CallbackArguments({ 5 }, mutableStateOf(5)), mutableStateOf<Any?>({ a: Any?, b: Any? -> a == b }), 0)
        // The result holder follows each emitted boolean.
        assertEquals(listOf(true, false), listOf(true, false).map { stored.emit(it); result.value })

        val list = mutableStateOf<Any?>(null)
        val flag = mutableStateOf<Any?>(false)
        val flagged = StateFilterCollector(list, flag, PayloadReceiver { out += it })
        // Growing the list from one item to two turns the flag from false to true.
        assertEquals(listOf(false, true), listOf(listOf(1), listOf(1, 2)).map { list.value = it; flagged.emit(Item(it.size)); flag.value })
        assertEquals(listOf<Any?>(3, 1, 2), out)

        val local = ThreadLocal<String>()
        val context = local.asContextElement("inside")
        // Inside emit the collector sees exactly the given context and its thread-local value,
        // which is gone again afterwards.
        StateFilterCollector(FlowCollector<Any?> { assertSame(context, currentCoroutineContext()); out += local.get() }, context).emit(0)
        assertEquals("inside", out.last())
        assertNull(local.get())
    }

    @Test
    fun safeFlowCollectorCompletion() = runBlocking {
        val out = mutableListOf<Any?>()
        val causes = mutableListOf<Throwable?>()
        // On normal completion the action gets a null cause and may still emit, so 99 follows 1
        // and 2.
        SafeFlowCollector(flowOf(1, 2), CompletionAction { c, cause -> causes += cause; c.emit(99) }).collect { out += it }
        assertEquals(listOf<Any?>(1, 2, 99), out)
        val boom = Exception()
        // A thrown error reaches the action as its cause and is rethrown to the caller.
        val thrown = runCatching { SafeFlowCollector(flow { throw boom }, CompletionAction { _, cause -> causes += cause }).collect { } }
        assertSame(boom, thrown.exceptionOrNull())
        assertEquals(listOf(null, boom), causes)
    }

    private fun scan(vararg words: String): List<Any?> {
        // Each hex word is cut into two-character chunks, and chunk i becomes byte i of a Long,
        // least significant first.
        val table = words.map { w -> w.chunked(2).foldIndexed(0L) { i, word, b -> word or (b.toLong(16) shl 8 * i) } }
        val sink = ByteSink()
        // The lookup pairs the table with the indices 0 to 8n-1, and the result is every yielded
        // value followed by the sink's final index.
        return sequence { scanSegment(BufferSegment(BufferSegment.Lookup(table.toLongArray(), Array(words.size * 8) { it })), sink) }.toList() + sink.index
    }

    @Test
    fun segmentScannerYieldsOccupiedSlots() {
        assertEquals(listOf<Any?>(0, 2, 2), scan("11802A80FE8080FF", "8080808080808080"))
        assertEquals(listOf<Any?>(7, 17, 22, 22), scan("8080808080808010", "80FE808080808080", "8005808080807F33", "00"))
    }

    private fun frames(from: Float, run: suspend CoroutineScope.(Animatable<Dp, AnimationVector1D>) -> Unit): List<Float> {
        val anim = Animatable(from.dp, Dp.VectorConverter)
        val seen = mutableListOf(anim.value.value)
        val clock = object : MonotonicFrameClock {
            var t = 0L
            override suspend fun <R> withFrameNanos(onFrame: (Long) -> R): R {
                // Each frame moves time forward by 16 ms and records the value after it, and the
                // list starts and ends with the value outside any frame.
                t += 16_000_000L
                return onFrame(t).also { seen += anim.value.value }
            }
        }
        runBlocking(clock) { run(anim) }
        return seen + anim.value.value
    }

    private fun settle(from: Float, animate: Boolean, interaction: Interaction?) =
        frames(from) { OffsetSettleAction(ElevationAnimation(it), 6.dp, animate, ButtonElevation(2.dp), interaction)(this) }

    @Test
    fun offsetSettleActionSpecs() {
        val outgoing = CubicBezierEasing(0.4f, 0f, 0.6f, 1f)
        // With animate false the value snaps, so only the start and end values are recorded.
        assertEquals(listOf(0f, 6f), settle(0f, false, PressInteraction.Press(Offset.Zero)))
        assertEquals(listOf(3f, 6f), settle(3f, true, null))
        // Equal frame lists show that hover enter uses a 120 ms FastOutSlowIn tween, while no
        // interaction uses 150 ms from 0 but 120 ms from 2, both with the outgoing curve.
        assertEquals(frames(0f) { it.animateTo(6.dp, tween(120, easing = FastOutSlowInEasing)) }, settle(0f, true, HoverInteraction.Enter()))
        assertEquals(frames(0f) { it.animateTo(6.dp, tween(150, easing = outgoing)) }, settle(0f, true, null))
        assertEquals(frames(2f) { it.animateTo(6.dp, tween(120, easing = outgoing)) }, settle(2f, true, null))
        // Starting at the target, nothing animates.
        assertEquals(listOf(6f, 6f), settle(6f, true, PressInteraction.Press(Offset.Zero)))
    }
}
