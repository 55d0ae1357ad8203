/*
 * Runs a loopback HTTP proxy behind an Android VPN interface and relays each client through an
 * authenticated upstream SOCKS server. run binds the listener, builds the interface and stores
 * both in the service's shared fields, then accepts clients until service.running turns false.
 * handle runs on the service executor for each client: it parses the request head, opens a
 * protected upstream socket, negotiates through it and copies bytes both ways.
 */
package unnamed

import android.net.ProxyInfo
import android.os.Build
import android.util.Log
import com.socks.proxycometconnector.service.ProxyVpnService
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.URI
import java.nio.channels.SocketChannel

class TunnelTask(
    private val service: ProxyVpnService,
    private val proxyId: String,
    private val ip: String,
    private val port: Int,
    private val user: String,
    private val pass: String
) : Runnable {

    override fun run() {
        val server: ServerSocket
        try {
            // Port 0 takes any free port, and binding to loopback keeps the proxy off other
            // interfaces.
            server = ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"))
            // A repeated start replaces the listener and interface of the earlier task.
            service.serverSocket?.close()
            service.serverSocket = server
            val builder = service.Builder()
                .setSession("SOCKS proxy")
                .addAddress("10.0.0.2", 32)
                .addDisallowedApplication(service.packageName)
            // setHttpProxy exists only from API 29, so older devices get the interface without an
            // HTTP proxy setting.
            if (Build.VERSION.SDK_INT >= 29) {
                builder.setHttpProxy(ProxyInfo.buildDirectProxy("127.0.0.1", server.localPort))
            }
            val tun = builder.establish() ?: throw IllegalStateException("VPN permission not granted")
            service.tunInterface?.close()
            service.tunInterface = tun
            // The connected state and running flag are set only after establish succeeds, so a
            // failed start never marks the proxy connected.
            ConnectionStateStore(service.applicationContext).markConnected(proxyId)
            service.running = true
            Log.i(TAG, "VPN connected, local proxy on port " + server.localPort)
        } catch (e: Exception) {
            Log.e(TAG, "Failed to start VPN", e)
            service.stopVpn()
            return
        }
        while (service.running) {
            val client = try {
                server.accept()
            } catch (e: IOException) {
                // stopVpn or a newer task closed the listener; only an unexpected failure stops the VPN.
                if (service.running && service.serverSocket === server) {
                    Log.e(TAG, "Local proxy failed", e)
                    service.stopVpn()
                }
                return
            }
            // Handing each client to the executor keeps accept free for the next connection.
            service.executor.execute { handle(client) }
        }
    }

    private fun handle(client: Socket) {
        var upstream: Socket? = null
        try {
            val head = ProxyVpnService.readLine(client.getInputStream())
            // For "CONNECT host:443 HTTP/1.1" the split gives request[0] "CONNECT" and request[1]
            // "host:443".
            val request = head.substringBefore("\r\n").split(" ")
            val connect = request[0] == "CONNECT"
            // A plain request names its host in an absolute URI or else in the Host header.
            val authority = if (connect) request[1] else URI(request[1]).rawAuthority
                ?: head.lines().first { it.startsWith("Host:", true) }.substringAfter(':').trim()
            // Only a colon after the closing bracket counts, so "[::1]:8080" gives host "::1" and
            // port 8080, "[::1]" gives port 80, and "h:8080" gives "h" and 8080.
            val hasPort = authority.substringAfterLast(']').contains(':')
            val host = (if (hasPort) authority.substringBeforeLast(':') else authority).removeSurrounding("[", "]")
            val targetPort = if (hasPort) authority.substringAfterLast(':').toInt() else 80

            // A channel socket has its descriptor before connecting, so it can be protected first.
            val up = SocketChannel.open().socket()
            upstream = up
            service.protect(up)
            up.connect(InetSocketAddress(ip, port), 15000)
            // Upstream negotiation finishes before any client bytes go out, and a failure there
            // throws into the catch below.
            ProxyVpnService.authenticate(up, user, pass)
            ProxyVpnService.connect(up, host, targetPort)
            // A tunnel gets its success line from here, while a plain request's head was already
            // read locally and must be resent to the target.
            if (connect) {
                client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".toByteArray(Charsets.UTF_8))
            } else {
                up.getOutputStream().write(head.toByteArray(Charsets.UTF_8))
            }
            // Client-to-upstream copying runs on a pool thread and upstream-to-client runs on this
            // one, so handle returns when the upstream-to-client pipe returns.
            val (clientIn, upOut) = client.getInputStream() to up.getOutputStream()
            service.executor.execute { ProxyVpnService.pipe(clientIn, upOut) }
            ProxyVpnService.pipe(up.getInputStream(), client.getOutputStream())
        } catch (e: Exception) {
            // Either socket may be unset or already closed; close failures are ignored so the
            // other one still gets closed.
            Log.e(TAG, "Relay failed", e)
            try {
                client.close()
            } catch (_: IOException) {
            }
            try {
                upstream?.close()
            } catch (_: IOException) {
            }
        }
    }

    private companion object {
        const val TAG = "TunnelTask"
    }
}
