/*
 * Asks the VPN service to disconnect by sending it an intent with the disconnect action, then sets
 * the given state to false.
 */
package unnamed

import android.content.Context
import android.content.Intent
import androidx.compose.runtime.MutableState
import com.socks.proxycometconnector.service.ProxyVpnService

/**
 * Ends any live VPN connection before the session goes and marks the screen disconnected; the
 * callers clear the session themselves.
 */
fun resetSession(session: SessionManager, state: MutableState<Any?>, context: Context) {
    // startService only queues the intent, so state turns false before the service has handled it.
    context.startService(
        Intent(context, ProxyVpnService::class.java).setAction("com.socks.proxycometconnector.ACTION_DISCONNECT")
    )
    state.value = false
}
