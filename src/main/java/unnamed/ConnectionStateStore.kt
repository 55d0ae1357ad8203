/*
 * Saves whether a proxy is connected, and which one, in the private preferences file
 * "connection_state". apply writes in the background. connectedProxyId returns the id only while
 * the flag is true: after markDisconnected it returns null even if an id were somehow left behind.
 */
package unnamed

import android.content.Context

class ConnectionStateStore(context: Context) {
    private val prefs = context.getSharedPreferences("connection_state", Context.MODE_PRIVATE)

    fun markConnected(proxyId: String) {
        prefs.edit().putBoolean("connected", true).putString("proxy_id", proxyId).apply()
    }

    fun markDisconnected() {
        prefs.edit().putBoolean("connected", false).remove("proxy_id").apply()
    }

    fun connectedProxyId(): String? =
        if (prefs.getBoolean("connected", false)) prefs.getString("proxy_id", null) else null
}
