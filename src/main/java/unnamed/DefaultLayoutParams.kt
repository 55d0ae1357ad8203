/*
 * One shared LayoutParams that wraps content in both directions.
 */
package unnamed

import android.view.ViewGroup

object DefaultLayoutParams {
    @JvmField
    val wrapContent = ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
}
