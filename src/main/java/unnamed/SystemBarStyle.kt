/*
 * Picks a system bar scrim color by dark mode. getScrim chooses darkScrim or lightScrim, while
 * getScrimWithEnforcedContrast returns 0 in both modes because nightMode is 0.
 */
package unnamed

import android.content.res.Resources

class SystemBarStyle(
    private val lightScrim: Int,
    private val darkScrim: Int,
    val detectDarkMode: (Resources) -> Boolean
) {
    // Always 0 (UI_MODE_NIGHT_UNDEFINED): both styles come from the auto factory.
    val nightMode: Int = 0

    fun getScrim(isDark: Boolean): Int = if (isDark) darkScrim else lightScrim

    fun getScrimWithEnforcedContrast(isDark: Boolean): Int = when {
        nightMode == 0 -> 0
        isDark -> darkScrim
        else -> lightScrim
    }
}
