package unnamed

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerEvent
import androidx.compose.ui.input.pointer.PointerInputChange
import androidx.compose.ui.util.packFloats
import kotlinx.coroutines.channels.Channel
import kotlin.coroutines.Continuation
import kotlin.math.max

typealias EventChannel = Channel<ScrollOffset>

typealias ScrollEvent = PointerEvent

typealias PointerChange = PointerInputChange

typealias Vectors = FloatPairs

/**
 * A wheel delta packed as an offset (x in the high 32 bits, y in the low 32 bits), the time of its
 * event and whether it is scrolled at once instead of animated.
 */
data class ScrollOffset(val delta: Long, val timeMillis: Long, val immediate: Boolean) {
    operator fun plus(other: ScrollOffset): ScrollOffset =
        ScrollOffset((Offset(delta) + Offset(other.delta)).packedValue, max(timeMillis, other.timeMillis), immediate)
}

object ChannelFactory {
    fun create(capacity: Int, mask: Int, onUndelivered: ((ScrollOffset) -> Unit)?): EventChannel =
        Channel(capacity, onUndeliveredElement = onUndelivered)
}

/** The next offset already queued on [channel], or null. */
class ChannelPoll(kind: Int, private val channel: EventChannel) : () -> ScrollOffset? {
    override fun invoke(): ScrollOffset? = channel.tryReceive().getOrNull()
}

/** Yields the queued offsets until [poll] finds none. */
@Suppress("FunctionName")
fun PollSequence(poll: ChannelPoll, completion: Continuation<*>?, kind: Int): suspend SequenceScope<ScrollOffset>.() -> Unit =
    { yieldAll(generateSequence(poll)) }

object ListHelpers {
    fun endItem(list: List<*>): Any? = list.last()
}

class PackedOffset(val packed: Long) {
    companion object {
        fun plus(packed: Long, offset: Offset): Long = (Offset(packed) + offset).packedValue
    }
}

object FloatPairs {
    fun pack(first: Float, second: Float): Long = packFloats(first, second)
}
