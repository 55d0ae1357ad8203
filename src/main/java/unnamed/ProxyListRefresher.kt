package unnamed

import android.content.Context
import android.widget.Toast
import com.socks.proxycometconnector.data.api.ApiService
import com.socks.proxycometconnector.data.model.ProxyResponse
import kotlin.coroutines.cancellation.CancellationException

class ProxyListRefresher(
    private val token: String,
    private val context: Context,
    private val session: SessionManager,
    private val navigator: () -> Unit,
    private val errorHandler: zt1,
    private val bannedState: f11,
    private val proxies: f11,
    private val versionState: f11,
    private val updateUrlState: f11,
    private val updateAvailable: f11,
    private val loadingState: f11
) : suspend (qv) -> Unit {

    override suspend fun invoke(scope: qv) {
        try {
            val service = ApiClient.apiService
            val result = service.getProxies("Bearer $token")
            val response = result.body()
            val responseCode = result.code()
            // A 403 or either ban flag counts as a ban, so the account is cleared as well as the
            // session.
            if (responseCode == 403 || response?.isBanned == true || response?.banned == true) {
                resetSession(session, bannedState, context)
                session.clearSession()
                session.clearAccount()
                Toast.makeText(context, "Your account is banned", Toast.LENGTH_LONG).show()
                navigator()
                return
            }
            // A 401 clears only the session and keeps the account before navigating away.
            if (responseCode == 401) {
                resetSession(session, bannedState, context)
                session.clearSession()
                Toast.makeText(context, "Session expired. Please log in again.", Toast.LENGTH_SHORT).show()
                navigator()
                return
            }
            if (result.isSuccessful && response != null) {
                // Prefers data, then proxies, and falls back to an empty list, so this assignment
                // never stores null.
                proxies.value = response.data ?: response.proxies ?: emptyList<Any?>()
                val latestVersion = response.latestVersion?.trim() ?: ""
                // offer an update when the server reports a version other than this build's
                if (latestVersion.length > 0 && latestVersion != "1.0") {
                    versionState.value = latestVersion
                    var url = "https://downloads.example/app"
                    val updateUrl = response.updateUrl
                    if (updateUrl != null) {
                        val trimmed = updateUrl.trim()
                        // A blank update URL keeps the default.
                        if (trimmed.length != 0) {
                            url = trimmed
                        }
                    }
                    updateUrlState.value = url
                    updateAvailable.value = true
                }
                // Successful responses return here; any other response clears the list and reports
                // the status code.
                return
            }
            proxies.value = emptyList<Any?>()
            errorHandler.showSnackbar("Failed to fetch proxies ($responseCode)")
        } catch (ex: Exception) {
            if (ex is CancellationException) throw ex
            proxies.value = emptyList<Any?>()
            val message: String = ex.localizedMessage ?: "Network error. Please check your connection."
            errorHandler.showSnackbar(message)
        } finally {
            // Runs on every path, including the early ban and expiry returns, so loading is always
            // switched off.
            setFlag(loadingState, false)
        }
    }
}
