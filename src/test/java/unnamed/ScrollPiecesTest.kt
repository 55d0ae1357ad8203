@file:Suppress("UNCHECKED_CAST", "INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package unnamed

import android.graphics.Canvas
import android.os.Looper
import android.view.ViewConfiguration
import android.widget.EdgeEffect
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.MutatePriority
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.gestures.FlingBehavior
import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.gestures.ScrollScope
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.MonotonicFrameClock
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.nestedscroll.NestedScrollConnection
import androidx.compose.ui.input.nestedscroll.NestedScrollDispatcher
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.input.pointer.PointerEvent
import androidx.compose.ui.input.pointer.PointerId
import androidx.compose.ui.input.pointer.PointerInputChange
import androidx.compose.ui.input.pointer.PointerType
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import androidx.compose.ui.util.packFloats
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.yield
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.util.ReflectionHelpers
import java.util.concurrent.Executors
import androidx.compose.ui.unit.Velocity as UnitVelocity

// Robolectric's own EdgeEffect shadow turns every effect off; this one keeps the effect's type.
@Implements(EdgeEffect::class)
class EdgeEffectShadow {
    @RealObject lateinit var effect: EdgeEffect

    @Implementation
    protected fun getCurrentEdgeEffectBehavior(): Int = ReflectionHelpers.getField(effect, "mEdgeEffectType")
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [EdgeEffectShadow::class])
class ScrollPiecesTest {
    private val ctx = ApplicationProvider.getApplicationContext<android.content.Context>()

    private fun overscroll() = OverscrollController(ctx, Density(ctx), Color.Gray.value.toLong(), PaddingValues(0.dp))
        .apply { updateSize(packFloats(200f, 100f)) }

    private fun writes(block: () -> Unit): Int {
        var n = 0
        Snapshot.observe(writeObserver = { n++ }, block = block)
        return n
    }

    // Scrolls a tenth of the velocity; returns the velocity of what did not move.
    private val fling = object : FlingBehavior {
        override suspend fun ScrollScope.performFling(initialVelocity: Float) =
            initialVelocity - scrollBy(initialVelocity / 10) * 10
    }

    // A dispatcher attached under a parent that takes a fifth before a fling and half of what is left after.
    private fun attached(): NestedScrollDispatcher {
        val parent = object : NestedScrollConnection {
            override suspend fun onPreFling(available: UnitVelocity) = available / 5f
            override suspend fun onPostFling(consumed: UnitVelocity, available: UnitVelocity) = available / 2f
        }
        val dispatcher = NestedScrollDispatcher()
        Robolectric.buildActivity(ComponentActivity::class.java).setup().get().setContent {
            Box(Modifier.nestedScroll(parent).nestedScroll(object : NestedScrollConnection {}, dispatcher))
        }
        shadowOf(Looper.getMainLooper()).idle()
        return dispatcher
    }

    private fun physics(state: ScrollState, dispatcher: NestedScrollDispatcher = NestedScrollDispatcher(), overscroll: OverscrollController? = null) =
        ScrollPhysics(state, Orientation.Vertical, true, fling, dispatcher, overscroll)

    private fun wheel(scroller: FlingScroller, dy: Float, time: Long) = scroller.onScrollEvent(PointerEvent(listOf(
        PointerInputChange(PointerId(0), time, Offset.Zero, false, time, Offset.Zero, false, false, PointerType.Mouse, Offset(0f, dy))
    )))

    private fun wheelScroller(physics: ScrollPhysics) =
        FlingScroller(physics, ScrollContext(ViewConfiguration.get(ctx)), NestedScrollOwner(ScrollNode(physics)), Density(ctx))

    @Test
    fun overscrollPullAtTopConsumesDelta() {
        val c = overscroll()
        assertEquals(20f, c.pullTop(packFloats(0f, 20f)))
        assertFalse(c.edgeEffects.topEffect!!.isFinished)
    }

    @Test
    fun overscrollEdgesReleaseAbsorbAndResize() {
        val c = overscroll()
        assertEquals(0, writes { c.release() })
        assertEquals(-20f, c.pullBottom(packFloats(0f, -20f)))
        assertEquals(20f, c.pullStart(packFloats(20f, 0f)))
        assertEquals(-20f, c.pullEnd(packFloats(-20f, 0f)))
        val pulled = with(c.edgeEffects) { listOf(bottom, start, end) }
        assertTrue(pulled.none { it.isFinished })
        assertEquals(1, writes { c.release() })
        // Released: each recedes (state 3) on the following frames.
        assertEquals(listOf(3, 3, 3), pulled.map { ReflectionHelpers.getField<Int>(it, "mState") })

        val f = overscroll()
        f.pullTop(packFloats(0f, 20f))
        var rest = 0L
        // The showing top effect absorbs y; x reaches performFling, which moves nothing, so the start edge absorbs it.
        runBlocking { f.applyFling(packFloats(50f, -100f)) { rest = it; Velocity(0L) } }
        assertEquals(packFloats(50f, 0f), rest)
        assertFalse(f.edgeEffects.startEffect!!.isFinished)

        f.updateSize(packFloats(100.4f, 50.6f))
        assertEquals((100L shl 32) or 51L, f.edgeEffects.size)
    }

    @Test
    fun wheelScrollAnimatesThenFlings() {
        val state = ScrollState(0)
        val dispatcher = NestedScrollDispatcher()
        val physics = physics(state, dispatcher)
        val scroller = wheelScroller(physics)
        assertTrue(wheel(scroller, 1f, 5L))
        val clock = object : MonotonicFrameClock {
            var frame = 0L
            override suspend fun <R> withFrameNanos(onFrame: (Long) -> R) = onFrame(16_000_000L * ++frame)
        }
        runBlocking(clock) {
            dispatcher.scope = this // what attaching to Modifier.nestedScroll does
            scroller.scrollWithFling(physics, FlingScroller.drainPending(scroller.fileOrChannel as EventChannel)!!, 6f, 1f)
            assertEquals(64, state.value)
        }
        // Then a fling at the capped speed, 640 px/s: a tenth of it more.
        assertEquals(128, state.value)
    }

    @Test
    fun wheelEventsQueueOnlyTowardScrollableSide() {
        val scroller = wheelScroller(physics(ScrollState(0)))
        assertFalse(wheel(scroller, -1f, 1L))
        scroller.isRunning = true
        assertTrue(wheel(scroller, -1f, 2L))
        assertNull(FlingScroller.drainPending(scroller.fileOrChannel as EventChannel))
        assertTrue(wheel(scroller, 1f, 3L))
        assertTrue(wheel(scroller, 1f, 4L))
        val sum = FlingScroller.drainPending(scroller.fileOrChannel as EventChannel)!!
        assertEquals(-128f to 4L, Offset(sum.delta).y to sum.timeMillis)
    }

    @Test
    fun profileAssetOpensAndResultsReachCallback() {
        val told = mutableListOf<String>()
        val callback = object : FallbackHandler {
            override fun onDiagnosticReceived(code: Int, data: Any?) { told += "diagnostic $code" }
            override fun onResultReceived(code: Int, data: Any?) { told += "result $code $data ${Thread.currentThread().name}" }
        }
        val executor = Executors.newSingleThreadExecutor { Thread(it, "writer") }
        val writer = FlingScroller(ctx.assets, executor, callback, "images/android-logo-mask.png", null)
        assertEquals(12104, writer.openAssetStream(ctx.assets, "images/android-logo-mask.png")!!.readBytes().size)
        assertNull(writer.openAssetStream(ctx.assets, "missing"))
        assertNull(writer.openAssetStream(ctx.assets, "geoid_map/README.md"))
        writer.dispatchResult(1, "done")
        executor.submit {}.get()
        assertEquals(listOf("diagnostic 5", "result 1 done writer"), told)
    }

    @Test
    fun flingVelocityJobFlingsThroughParents() {
        val state = ScrollState(0)
        runBlocking { ScrollNode(physics(state, attached())).flingVelocityJob(0f, -1000f) }
        assertEquals(80, state.value)
    }

    @Test
    fun flingConsumptionCountsParentsFlingAndOverscroll() {
        val state = ScrollState(0)
        val physics = physics(state, attached())
        // At the top: parents take 200 before and 400 of the 800 left after; the fling moves nothing.
        assertEquals(UnitVelocity(0f, 600f), runBlocking { TimedRetryAction(physics)(UnitVelocity(0f, 1000f)) })
        assertEquals(UnitVelocity(0f, -1000f), runBlocking { TimedRetryAction(physics)(UnitVelocity(0f, -1000f)) })
        assertEquals(80, state.value)

        val c = overscroll()
        // The fling stops at the top after 80 px; the top edge absorbs the 200 px/s left.
        runBlocking { FlingRunner.run(physics(state, overscroll = c), packFloats(0f, 1000f)) }
        assertEquals(0, state.value)
        assertFalse(c.edgeEffects.topEffect!!.isFinished)
    }

    @Test
    fun dispatchJobHoldsScrollUntilDoneOrInterrupted() = runBlocking<Unit> {
        val state = ScrollState(0)
        val run = { ms: Int -> launch(block = DispatchJob(DispatchOwner(DispatchState(state)), ms, null) as suspend CoroutineScope.() -> Unit) }
        val done = run(20)
        yield()
        assertTrue(state.isScrollInProgress)
        done.join()
        assertFalse(done.isCancelled || state.isScrollInProgress)
        val held = run(60_000)
        yield()
        state.scroll(MutatePriority.UserInput) { scrollBy(5f) }
        assertTrue(held.isCancelled)
        assertEquals(5, state.value)
    }
}
