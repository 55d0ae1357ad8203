/*
 * Android EdgeEffect overscroll support for a scrolling container. EdgeEffects creates each of the
 * four edge effects on first read, sized from the packed size at that moment. EdgeEffectApi31
 * wraps the pull-distance calls added in API 31. EdgeEffectMath decides whether a pulled-out
 * effect should absorb a fling. size must be set before an effect is first read, because it is
 * applied only when the effect is created.
 */
package unnamed

import android.content.Context
import android.hardware.SensorManager
import android.os.Build
import android.view.ViewConfiguration
import android.widget.EdgeEffect
import androidx.annotation.RequiresApi
import androidx.compose.ui.unit.Density
import kotlin.math.exp
import kotlin.math.ln
import kotlin.math.roundToInt

/**
 * Converts dp to pixels with the density factor. For example, 8 dp at density 2.5 is 20 px.
 */
fun Density.toPx(dp: Float): Float = dp * density

/**
 * The four edge effects, each created on first use with the current size (and, below API 31, the
 * glow color); topEffect and the like give only effects already created.
 */
class EdgeEffects(private val context: Context, private val glowColor: Int) {
    /**
     * Packs the width in the high 32 bits and the height in the low 32 bits. For example, (1080L
     * shl 32) or 1920 gives a width of 1080 and a height of 1920.
     */
    var size = 0L
    var topEffect: EdgeEffect? = null
        private set
    var bottomEffect: EdgeEffect? = null
        private set
    var startEffect: EdgeEffect? = null
        private set
    var endEffect: EdgeEffect? = null
        private set

    // Opposite-direction effects of a stretch; none is created here.
    var secondaryTop: EdgeEffect? = null
    var secondaryBottom: EdgeEffect? = null
    var secondaryStart: EdgeEffect? = null
    var secondaryEnd: EdgeEffect? = null

    /**
     * Reading top creates and keeps the effect, unlike topEffect, which stays null until then.
     */
    val top: EdgeEffect get() = topEffect ?: create(true).also { topEffect = it }
    val bottom: EdgeEffect get() = bottomEffect ?: create(true).also { bottomEffect = it }
    val start: EdgeEffect get() = startEffect ?: create(false).also { startEffect = it }
    val end: EdgeEffect get() = endEffect ?: create(false).also { endEffect = it }

    private fun create(vertical: Boolean): EdgeEffect {
        // The two-argument constructor exists from API 31. Below that, the one-argument form is
        // used and the glow color is applied.
        val effect = if (Build.VERSION.SDK_INT >= 31) EdgeEffect(context, null) else EdgeEffect(context)
        if (Build.VERSION.SDK_INT < 31) effect.color = glowColor
        val width = (size shr 32).toInt()
        val height = size.toInt()
        // Top and bottom effects get width by height; start and end effects get the two swapped.
        // For example, 1080 by 1920 becomes 1920 by 1080 for start and end.
        if (vertical) effect.setSize(width, height) else effect.setSize(height, width)
        return effect
    }

    companion object {
        // Pulled away from rest; below API 31 no pull distance is kept.
        fun isActive(effect: EdgeEffect?): Boolean =
            effect != null && Build.VERSION.SDK_INT >= 31 && effect.distance != 0f
    }
}

@RequiresApi(31)
object EdgeEffectApi31 {
    /**
     * Pulls the effect by deltaDistance, a fraction of its size, and returns how much of that
     * delta it consumed.
     */
    fun onPullDistance(effect: EdgeEffect, deltaDistance: Float, displacement: Float): Float =
        effect.onPullDistance(deltaDistance, displacement)

    fun getDistance(effect: EdgeEffect): Float = effect.distance
}

object EdgeEffectMath {
    /**
     * The deceleration exponent used in the fling distance below, ln 0.78 / ln 0.9, which is about
     * 2.36.
     */
    private val decelerationRate = (ln(0.78) / ln(0.9)).toFloat()

    /**
     * A showing effect takes the whole velocity (negative: toward rest) when a fling that fast would
     * travel no farther than the effect is pulled out; otherwise it takes none.
     */
    fun flingConsumption(effect: EdgeEffect, velocity: Float, size: Float, density: Density): Float {
        // The pull is kept as a fraction of the size, so it is scaled to pixels: a distance of 0.1
        // on a 1000 px size is 100 px. Below API 31 the pull counts as 0, so any fling with a
        // positive distance is left alone.
        val pulled = if (Build.VERSION.SDK_INT >= 31) effect.distance * size else 0f
        // Android's spline fling distance: scroll friction times gravity in pixels (39.37 inches a
        // meter, 160 dpi a unit of density).
        val friction = ViewConfiguration.getScrollFriction() * SensorManager.GRAVITY_EARTH * 39.37f * density.density * 160f * 0.84f
        // The exponent r / (r - 1) is about 2.36 / 1.36, or 1.74. Larger speeds therefore grow the
        // distance faster than linearly.
        val flingDistance = friction * exp(decelerationRate / (decelerationRate - 1f) * ln(0.35f * -velocity / friction))
        if (flingDistance > pulled) return 0f
        // A fling short enough to end inside the pull is handed to the effect as its absorb
        // velocity and counted as fully consumed.
        effect.onAbsorb(velocity.roundToInt())
        return velocity
    }
}
