/*
 * Fetches the proxy list with the bearer token and writes the outcome into the given Compose
 * states. A banned or expired session is reset and cleared, a toast is shown, and navigator is
 * called. Success fills the proxy list and may flag an available update. Any other response or an
 * exception empties the list and shows a snackbar. The loading flag is cleared in finally on every
 * path, including early returns and cancellation.
 */
package unnamed

import android.content.Context
import android.widget.Toast
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.CoroutineScope

class ProxyListRefresher(
    private val token: String,
    private val context: Context,
    private val session: SessionManager,
    private val navigator: () -> Unit,
    private val snackbarHostState: SnackbarHostState,
    private val connectedState: MutableState<Any?>,
    private val proxies: MutableState<Any?>,
    private val versionState: MutableState<Any?>,
    private val updateUrlState: MutableState<Any?>,
    private val updateAvailable: MutableState<Any?>,
    private val loadingState: MutableState<Any?>
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        try {
            val service = ApiClient.apiService
            val result = service.getProxies("Bearer $token")
            val response = result.body()
            val responseCode = result.code()
            // The ban check comes before the 401 check, so a 403 or a banned flag in the body
            // wins. This path also clears the account, while the 401 path clears only the session.
            if (responseCode == 403 || response?.isBanned == true || response?.banned == true) {
                resetSession(session, connectedState, context)
                session.clearSession()
                session.clearAccount()
                Toast.makeText(context, "Your account is banned", Toast.LENGTH_LONG).show()
                navigator()
                return
            }
            if (responseCode == 401) {
                resetSession(session, connectedState, context)
                session.clearSession()
                Toast.makeText(context, "Session expired. Please log in again.", Toast.LENGTH_SHORT).show()
                navigator()
                return
            }
            if (result.isSuccessful && response != null) {
                // The data list is preferred over the proxies list, and if both are null the list
                // becomes empty.
                proxies.value = response.data ?: response.proxies ?: emptyList<Any?>()
                // A null version becomes an empty string, which fails the length check below, so
                // no update is offered.
                val latestVersion = response.latestVersion?.trim() ?: ""
                // offer an update when the server reports a version other than this build's
                if (latestVersion.length > 0 && latestVersion != "1.0") {
                    versionState.value = latestVersion
                    // This default is kept when updateUrl is null or blank after trimming. For
                    // example, "  " trims to "" and leaves the default.
                    var url = "https://downloads.example/app"
                    val updateUrl = response.updateUrl
                    if (updateUrl != null) {
                        val trimmed = updateUrl.trim()
                        if (trimmed.length != 0) {
                            url = trimmed
                        }
                    }
                    updateUrlState.value = url
                    updateAvailable.value = true
                }
                return
            }
            // Reached for a non-2xx code other than 401 or 403, or for a successful response with
            // no body. For example, a 500 shows "Failed to fetch proxies (500)".
            proxies.value = emptyList<Any?>()
            snackbarHostState.showSnackbar("Failed to fetch proxies ($responseCode)")
        } catch (ex: Exception) {
            // Cancellation is rethrown so it is not reported as a network error. The finally block
            // still resets loading.
            if (ex is CancellationException) throw ex
            proxies.value = emptyList<Any?>()
            val message: String = ex.localizedMessage ?: "Network error. Please check your connection."
            snackbarHostState.showSnackbar(message)
        } finally {
            loadingState.value = false
        }
    }
}
