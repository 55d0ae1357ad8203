/*
 * Profile installer helpers. onCompressed reports the compressed-profile diagnostic with no data.
 * ResultRunnable hands a result code and data to the callback held by a FlingScroller; the cast
 * throws ClassCastException if that value is not a FallbackHandler. ProfileVersions holds the
 * version byte arrays, named by SDK range.
 */
package unnamed

import androidx.profileinstaller.ProfileInstaller

/** The profile installer's diagnostics callback, told too when the profile asset is stored compressed. */
interface FallbackHandler : ProfileInstaller.DiagnosticsCallback {
    fun onCompressed() = onDiagnosticReceived(ProfileInstaller.DIAGNOSTIC_PROFILE_IS_COMPRESSED, null)
}

/** Gives [code] and [data] to the callback of [writer]. */
class ResultRunnable(
    private val code: Int,
    private val writer: FlingScroller,
    private val data: Any?
) : Runnable {
    override fun run() = (writer.callbackOrContext as FallbackHandler).onResultReceived(code, data)
}

/** ART baseline profile format versions, "015", "005", "009" and "010" with a trailing NUL. */
object ProfileVersions {
    val sdk31Plus = byteArrayOf(48, 49, 53, 0)
    val sdk26 = byteArrayOf(48, 48, 53, 0)
    val sdk27 = byteArrayOf(48, 48, 57, 0)
    val sdk28To30 = byteArrayOf(48, 49, 48, 0)
}
