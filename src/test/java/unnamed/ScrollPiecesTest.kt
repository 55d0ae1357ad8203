/*
 * Tests scroll pieces one at a time under Robolectric: overscroll edge effects, mouse-wheel
 * scrolling with its follow-up fling, flings passed through nested-scroll parents, a job that
 * holds a scroll open, and asset opening with callback delivery. Shared helpers build each piece
 * from fixed inputs: a 200 by 100 overscroll area, a fling that scrolls a tenth of its velocity,
 * and a parent that takes a fifth before a fling and half of the rest after it. These fixed inputs
 * let the expected positions be worked out by hand. The file-level suppressions allow unchecked
 * casts and access to members the tests could not otherwise reach.
 */
@file:Suppress("UNCHECKED_CAST", "INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package unnamed

import android.os.Looper
import android.view.ViewConfiguration
import android.widget.EdgeEffect
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.MutatePriority
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.gestures.*
import androidx.compose.foundation.layout.*
import androidx.compose.runtime.MonotonicFrameClock
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.nestedscroll.*
import androidx.compose.ui.input.pointer.*
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import androidx.compose.ui.util.packFloats
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.*
import kotlinx.coroutines.channels.Channel
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.*
import org.robolectric.util.ReflectionHelpers.getField
import java.util.concurrent.*
import androidx.compose.ui.unit.Velocity as V

// Robolectric's own EdgeEffect shadow turns every effect off; this one keeps the effect's type.
@Implements(EdgeEffect::class)
class EdgeEffectShadow {
    /**
     * Robolectric injects the framework EdgeEffect being shadowed, so its private field can be
     * read by reflection.
     */
    @RealObject lateinit var effect: EdgeEffect

    @Implementation
    protected fun getCurrentEdgeEffectBehavior(): Int = getField(effect, "mEdgeEffectType")
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [EdgeEffectShadow::class])
class ScrollPiecesTest {
    /**
     * Also supplies the ViewConfiguration and Density that the wheel scroller is built with.
     */
    private val ctx = ApplicationProvider.getApplicationContext<android.content.Context>()

    /**
     * Every call returns a fresh controller, so pulls made in one check never carry into another;
     * packFloats puts the 200 width in the high half and the 100 height in the low half.
     */
    private fun overscroll() = OverscrollController(ctx, Density(ctx), Color.Gray.value.toLong(), PaddingValues(0.dp))
        .apply { updateSize(packFloats(200f, 100f)) }

    /**
     * Counts state writes made while block runs; the release checks expect 0 when nothing is
     * pulled and exactly 1 after three edges are pulled.
     */
    private fun writes(block: () -> Unit): Int {
        var n = 0
        Snapshot.observe(writeObserver = { n++ }, block = block)
        return n
    }

    // Scrolls a tenth of the velocity; returns the velocity of what did not move.
    private val fling = object : FlingBehavior {
        // Example: a velocity of 1000 asks for 100 px; if all 100 move, 1000 - 1000 = 0 is left.
        // If only 80 move at a bound, 1000 - 800 = 200 px/s is left.
        override suspend fun ScrollScope.performFling(initialVelocity: Float) = initialVelocity - scrollBy(initialVelocity / 10) * 10
    }

    // Attached under a parent taking a fifth before a fling and half of the rest after.
    private fun attached() = NestedScrollDispatcher().also {
        // onPreFling consumes a fifth of the offered velocity; onPostFling takes half of what the
        // child left over.
        val parent = object : NestedScrollConnection {
            override suspend fun onPreFling(available: V) = available / 5f
            override suspend fun onPostFling(consumed: V, available: V) = available / 2f
        }
        // The dispatcher only reaches the parent once Modifier.nestedScroll attaches it in a
        // composition; the empty inner connection consumes nothing and exists so the dispatcher
        // has a modifier to attach through.
        Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
            .setContent { Box(Modifier.nestedScroll(parent).nestedScroll(object : NestedScrollConnection {}, it)) }
        // Runs composition so the dispatcher is attached before this helper returns it.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Vertical physics with the tenth-of-velocity fling; by default the dispatcher has no parent
     * and there is no overscroll.
     */
    private fun physics(state: ScrollState, d: NestedScrollDispatcher = NestedScrollDispatcher(), o: OverscrollController? = null) =
        ScrollPhysics(state, Orientation.Vertical, true, fling, d, o)

    /**
     * One mouse pointer, not pressed, at time t for both the current and previous uptime, with a
     * scroll delta of (0, dy); returns whether onScrollEvent accepted the event.
     */
    private fun FlingScroller.wheel(dy: Float, t: Long) = onScrollEvent(PointerEvent(listOf(
        PointerInputChange(PointerId(0), t, Offset.Zero, false, t, Offset.Zero, false, false, PointerType.Mouse, Offset(0f, dy)))))

    private fun wheelScroller(p: ScrollPhysics) = FlingScroller(p, ScrollContext(ViewConfiguration.get(ctx)), NestedScrollOwner(ScrollNode(p)), Density(ctx))

    /**
     * Reads the scroller's queue through an unchecked cast; a null result means nothing was
     * queued.
     */
    private fun FlingScroller.drain() = FlingScroller.drainPending(fileOrChannel as Channel<ScrollOffset>)

    @Test
    fun overscrollPullAtTopConsumesDelta() {
        val c = overscroll()
        assertEquals(20f, c.pullTop(packFloats(0f, 20f)))
        assertFalse(c.edgeEffects.topEffect!!.isFinished)
    }

    @Test
    fun overscrollEdgesReleaseAbsorbAndResize() {
        val c = overscroll()
        // Releasing with nothing pulled changes no snapshot state.
        assertEquals(0, writes { c.release() })
        // Bottom and end pulls take negative deltas and report them as fully consumed.
        assertEquals(-20f, c.pullBottom(packFloats(0f, -20f)))
        assertEquals(20f, c.pullStart(packFloats(20f, 0f)))
        assertEquals(-20f, c.pullEnd(packFloats(-20f, 0f)))
        val pulled = with(c.edgeEffects) { listOf(bottom, start, end) }
        assertTrue(pulled.none { it.isFinished })
        // Three pulled edges recede on one release, yet only one state write is observed.
        assertEquals(1, writes { c.release() })
        assertEquals(listOf(3, 3, 3), pulled.map { getField<Int>(it, "mState") }) // receding

        val f = overscroll()
        f.pullTop(packFloats(0f, 20f))
        var rest = 0L
        // The showing top absorbs y; x reaches performFling, which uses none, so the start edge absorbs it.
        runBlocking { f.applyFling(packFloats(50f, -100f)) { rest = it; PackedVelocity(0L) } }
        // The -100 y went into the showing top edge, so only the x part reaches the fling lambda.
        assertEquals(packFloats(50f, 0f), rest)
        assertFalse(f.edgeEffects.startEffect!!.isFinished)

        // Sizes round to the nearest pixel, 100.4 to 100 and 50.6 to 51, with width in the high 32
        // bits and height in the low.
        f.updateSize(packFloats(100.4f, 50.6f))
        assertEquals((100L shl 32) or 51L, f.edgeEffects.size)
    }

    @Test
    fun wheelScrollAnimatesThenFlings() {
        val state = ScrollState(0)
        val d = NestedScrollDispatcher()
        val p = physics(state, d)
        val s = wheelScroller(p)
        // Wheeling down from 0 is possible, so the event is queued and true is returned.
        assertTrue(s.wheel(1f, 5L))
        val clock = object : MonotonicFrameClock {
            var frame = 0L
            // Frame n is reported at n × 16 ms, given in nanoseconds, so each animation step
            // advances a fixed frame time.
            override suspend fun <R> withFrameNanos(onFrame: (Long) -> R) = onFrame(16_000_000L * ++frame)
        }
        runBlocking(clock) {
            d.scope = this // as attaching to Modifier.nestedScroll does
            s.scrollWithFling(p, s.drain()!!, 6f, 1f)
            // 64 px come from the animated wheel step; the fling adds 640 / 10 = 64 more, which
            // only shows once runBlocking has waited for the coroutines started in its scope.
            assertEquals(64, state.value)
        }
        // Then a fling at the capped 640 px/s: a tenth of it more.
        assertEquals(128, state.value)

        // A frame that ends in cancellation, as when a drag interrupts the animation, ends the fling too.
        val cancelling = object : MonotonicFrameClock {
            override suspend fun <R> withFrameNanos(onFrame: (Long) -> R): R = throw CancellationException("drag", null)
        }
        assertTrue(s.wheel(1f, 6L))
        // runCatching swallows the cancellation thrown out of runBlocking so the state can still
        // be checked.
        runCatching { runBlocking(cancelling) { s.scrollWithFling(p, s.drain()!!, 6f, 1f) } }
        assertFalse(s.isRunning)
    }

    @Test
    fun wheelEventsQueueOnlyTowardScrollableSide() {
        val s = wheelScroller(physics(ScrollState(0)))
        // At value 0 an upward wheel has nothing to scroll, so the event is refused.
        assertFalse(s.wheel(-1f, 1L))
        // With the scroller marked as running, the same upward event is accepted but nothing is
        // queued for draining.
        s.isRunning = true
        assertTrue(s.wheel(-1f, 2L))
        assertNull(s.drain())
        assertTrue(s.wheel(1f, 3L) && s.wheel(1f, 4L))
        val sum = s.drain()!!
        // Two +1 steps sum to a y delta of -128, so each counts as -64 here; the kept time is that
        // of the later event.
        assertEquals(-128f to 4L, Offset(sum.delta).y to sum.timeMillis)
    }

    @Test
    fun profileAssetOpensAndResultsReachCallback() {
        val told = mutableListOf<String>()
        val callback = object : FallbackHandler {
            override fun onDiagnosticReceived(code: Int, data: Any?) { told += "diagnostic $code" }
            override fun onResultReceived(code: Int, data: Any?) { told += "result $code $data ${Thread.currentThread().name}" }
        }
        // A single named thread makes it possible to check which thread delivered the result.
        val executor = Executors.newSingleThreadExecutor { Thread(it, "writer") }
        val w = FlingScroller(ctx.assets, executor, callback, "images/android-logo-mask.png", null)
        assertEquals(12104, w.openAssetStream(ctx.assets, "images/android-logo-mask.png")!!.readBytes().size)
        assertNull(w.openAssetStream(ctx.assets, "missing"))
        assertNull(w.openAssetStream(ctx.assets, "geoid_map/README.md")) // stored compressed
        w.dispatchResult(1, "done")
        // Shutting down and awaiting termination makes sure every queued callback has run before
        // the list is read.
        executor.shutdown()
        executor.awaitTermination(5, TimeUnit.SECONDS)
        // Exactly one diagnostic with code 5 must arrive before the result, and the result must be
        // delivered on the executor's thread.
        assertEquals(listOf("diagnostic 5", "result 1 done writer"), told)
    }

    @Test
    fun flingVelocityJobFlingsThroughParents() {
        val state = ScrollState(0)
        // The parent takes a fifth of 1000 first, leaving 800; the fling scrolls a tenth of that,
        // 80 px.
        runBlocking { ScrollNode(physics(state, attached())).flingVelocityJob(0f, -1000f) }
        assertEquals(80, state.value)
    }

    @Test
    fun flingConsumptionCountsParentsFlingAndOverscroll() {
        val state = ScrollState(0)
        val p = physics(state, attached())
        // At the top: parents take 200 before and 400 of the 800 left after; the fling moves nothing.
        assertEquals(V(0f, 600f), runBlocking { TimedRetryAction(p)(V(0f, 1000f)) })
        // Opposite direction: the parent takes 200, the fling scrolls 80 px and uses all 800 left,
        // so the whole 1000 counts as consumed.
        assertEquals(V(0f, -1000f), runBlocking { TimedRetryAction(p)(V(0f, -1000f)) })
        assertEquals(80, state.value)
        val c = overscroll()
        // The fling stops at the top after 80 px; the top edge absorbs the 200 px/s left.
        runBlocking { FlingRunner.run(physics(state, o = c), packFloats(0f, 1000f)) }
        assertEquals(0, state.value)
        assertFalse(c.edgeEffects.topEffect!!.isFinished)
    }

    @Test
    fun dispatchJobHoldsScrollUntilDoneOrInterrupted() = runBlocking<Unit> {
        val state = ScrollState(0)
        // Launches the job as a plain coroutine block; the number is how many milliseconds it
        // holds the scroll.
        val run = { ms: Int -> launch(block = DispatchJob(DispatchOwner(DispatchState(state)), ms, null) as suspend CoroutineScope.() -> Unit) }
        val done = run(20)
        // Lets the launched job start so the scroll is already in progress when checked.
        yield()
        assertTrue(state.isScrollInProgress)
        done.join()
        assertFalse(done.isCancelled || state.isScrollInProgress)
        val held = run(60_000)
        yield()
        // A user-input scroll is expected to cancel the held job and still apply its own 5 px.
        state.scroll(MutatePriority.UserInput) { scrollBy(5f) }
        assertTrue(held.isCancelled)
        assertEquals(5, state.value)
    }
}
