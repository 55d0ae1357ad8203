/*
 * Robolectric tests of ProxyVpnService and its SOCKS helpers, run against a real microsocks
 * process started for each test with fixed credentials on a free local port. start builds the
 * service from an extras intent and calls onStartCommand, and request opens a CONNECT through the
 * local proxy once the service reports running. The tests check the foreground notification, the
 * relaying of tunnel and plain requests, teardown on disconnect and the failure paths.
 */
package com.socks.proxycometconnector.service

import android.app.Notification
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.net.VpnService
import android.os.ParcelFileDescriptor
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.io.IOException
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.ThreadFactory
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import unnamed.ConnectionStateStore

// Robolectric lacks the Builder's native parts and package service: the address and app are
// accepted, and establish gives a file descriptor.
@Implements(VpnService.Builder::class)
class ShadowVpnBuilder {
    /**
     * Each shadowed call returns the real builder, so TunnelTask's chained calls keep going.
     */
    @RealObject lateinit var real: VpnService.Builder
    @Implementation fun addAddress(address: String, prefixLength: Int): VpnService.Builder = real
    @Implementation fun addDisallowedApplication(packageName: String): VpnService.Builder = real
    /**
     * A read-write temp file gives establish a valid descriptor that the disconnect test can see
     * invalidated.
     */
    @Implementation fun establish(): ParcelFileDescriptor =
        ParcelFileDescriptor.open(File.createTempFile("tun", null).apply { deleteOnExit() }, ParcelFileDescriptor.MODE_READ_WRITE)
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowVpnBuilder::class])
class ProxyVpnServiceTest {
    private val ctx = ApplicationProvider.getApplicationContext<Context>()
    private val nm = ctx.getSystemService(NotificationManager::class.java)
    /**
     * Binding and closing a socket on port 0 reserves nothing; it only picks a port for microsocks
     * to use.
     */
    private val socks = ServerSocket(0).use { it.localPort }
    private val microsocks = ProcessBuilder("microsocks", "-i", "127.0.0.1", "-p", "$socks", "-u", "user", "-P", "secret").start()

    /**
     * The default handler is saved so the test that swaps it can have it restored in stop.
     */
    private val uncaught = Thread.getDefaultUncaughtExceptionHandler()

    @After fun stop() {
        microsocks.destroy()
        Thread.setDefaultUncaughtExceptionHandler(uncaught)
    }

    private fun await(cond: () -> Boolean) {
        // Polls up to 200 times at 25 ms intervals, so a condition gets about 5 s before the test
        // fails.
        repeat(200) { if (cond()) return; Thread.sleep(25) }
        fail("timed out")
    }

    private fun start(ip: String, pass: String = "secret"): Pair<ProxyVpnService, Int> {
        // microsocks starts asynchronously, so the service is built only once its port accepts
        // connections.
        await { runCatching { Socket("127.0.0.1", socks).close() }.isSuccess }
        val intent = Intent(ctx, ProxyVpnService::class.java).putExtra("extra_proxy_id", "p1")
            .putExtra("extra_vps_ip", ip).putExtra("extra_port", socks)
            .putExtra("extra_username", "user").putExtra("extra_password", pass)
        val service = Robolectric.buildService(ProxyVpnService::class.java, intent).create().get()
        // The service is returned together with onStartCommand's result, so tests can check sticky
        // versus not sticky.
        return service to service.onStartCommand(intent, 0, 1)
    }

    private fun request(service: ProxyVpnService, target: String): Socket {
        // serverSocket is read only after running turns true, because TunnelTask sets the listener
        // before the flag.
        await { service.running }
        return Socket("127.0.0.1", service.serverSocket.localPort).apply {
            getOutputStream().write("CONNECT $target HTTP/1.1\r\n\r\n".toByteArray())
        }
    }

    @Test fun connectShowsNotificationAndRelaysThroughSocks() {
        val crashes = java.util.Collections.synchronizedList(mutableListOf<Throwable>())
        // Failures on relay threads land in crashes, and the test ends by requiring the list to be
        // empty.
        Thread.setDefaultUncaughtExceptionHandler { _, e -> crashes += e }
        val echo = ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"))
        thread { echo.accept().use { it.getInputStream().copyTo(it.getOutputStream()) } }
        val web = ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"))
        val page = "HTTP/1.1 200 OK\r\nConnection: close\r\n\r\npage"
        thread {
            // The web target reads the request head, answers with a fixed page, then closes.
            web.accept().use {
                ProxyVpnService.readLine(it.getInputStream())
                it.getOutputStream().write(page.toByteArray())
            }
        }
        // The padded IP must be trimmed, since the notification text shows it without spaces.
        val (service, result) = start(" 127.0.0.1 ")
        assertEquals(Service.START_STICKY, result)
        val n = shadowOf(service).lastForegroundNotification
        assertEquals("ProxyComet is Connected", n.extras.getCharSequence(Notification.EXTRA_TITLE))
        assertEquals("Routed through 127.0.0.1:$socks", n.extras.getCharSequence(Notification.EXTRA_TEXT))
        // With FLAG_ONGOING_EVENT set, the user cannot swipe the notification away.
        assertTrue(n.flags and Notification.FLAG_ONGOING_EVENT != 0)
        assertEquals("Disconnect", n.actions.single().title)
        assertEquals("com.socks.proxycometconnector.ACTION_DISCONNECT", shadowOf(n.actions[0].actionIntent).savedIntent.action)

        // A plain request is sent on as it is. New pool threads start late, so the server's close
        // ends the relay before its client-to-server copy runs.
        (service.executor as ThreadPoolExecutor).threadFactory = ThreadFactory { r -> Thread { Thread.sleep(200); r.run() } }
        await { service.running }
        // An absolute-URI GET makes TunnelTask take host and port from the URI and forward the
        // head unchanged, and the whole page must come back.
        Socket("127.0.0.1", service.serverSocket.localPort).use { c ->
            c.getOutputStream().write("GET http://127.0.0.1:${web.localPort}/path HTTP/1.1\r\nConnection: close\r\n\r\n".toByteArray())
            assertEquals(page, String(c.getInputStream().readAllBytes()))
        }
        // The tunnel's first line is the local 200 reply, and "ping" then round-trips through
        // SOCKS to the echo target.
        request(service, "127.0.0.1:${echo.localPort}").use { c ->
            assertEquals("HTTP/1.1 200 Connection established\r\n\r\n", ProxyVpnService.readLine(c.getInputStream()))
            c.getOutputStream().write("ping".toByteArray())
            assertEquals("ping", String(c.getInputStream().readNBytes(4)))
        }
        // The store keeps the proxy id from the start intent while the relay runs.
        assertEquals("p1", ConnectionStateStore(ctx).connectedProxyId())
        service.onDestroy()
        // onDestroy must shut the executor down so every relay thread finishes within 5 s.
        assertTrue(service.executor.awaitTermination(5, TimeUnit.SECONDS))
        assertEquals(listOf<Throwable>(), crashes.toList())
    }

    @Test fun connectKeepsBytesSentWithTheReply() {
        // A target that speaks first: its bytes come in the same write as the CONNECT reply.
        ServerSocket(0, 50, InetAddress.getByName("127.0.0.1")).use { socksServer ->
            thread {
                socksServer.accept().use {
                    it.getInputStream().readNBytes(8)
                    // The reply and the target's first bytes arrive in one write, so connect must
                    // stop reading at the reply's end for "hello" to remain.
                    it.getOutputStream().write(byteArrayOf(5, 0, 0, 1, 127, 0, 0, 1, 0, 80) + "hello".toByteArray())
                }
            }
            Socket("127.0.0.1", socksServer.localPort).use { s ->
                ProxyVpnService.connect(s, "a", 80)
                assertEquals("hello", String(s.getInputStream().readNBytes(5)))
            }
        }
    }

    @Test fun disconnectClosesSocketsAndRemovesNotification() {
        val (service, _) = start("127.0.0.1")
        await { service.running }
        val server = service.serverSocket
        val tun = service.tunInterface
        val stop = Intent(ctx, ProxyVpnService::class.java).setAction("com.socks.proxycometconnector.ACTION_DISCONNECT")
        // A disconnect intent answers START_NOT_STICKY, so the system does not restart the
        // service.
        assertEquals(Service.START_NOT_STICKY, service.onStartCommand(stop, 0, 2))
        // The saved listener and tun handles must be closed, not just dropped from the service
        // fields.
        assertTrue(server.isClosed)
        assertFalse(tun.fileDescriptor.valid())
        assertNull(service.tunInterface)
        assertNull(ConnectionStateStore(ctx).connectedProxyId())
        assertTrue(shadowOf(nm).allNotifications.isEmpty())
        assertTrue(shadowOf(service).isStoppedBySelf)
    }

    @Test fun errorPaths() {
        // Wrong credentials: the relay closes the client without a 200 line and keeps running.
        val (service, _) = start("127.0.0.1", pass = "wrong")
        // readLine gives an empty string when the relay closes the client before sending anything.
        request(service, "127.0.0.1:80").use { assertEquals("", ProxyVpnService.readLine(it.getInputStream())) }
        // A failed relay must leave the listener running for other clients.
        assertTrue(service.running)
        service.onDestroy()

        // A non-zero CONNECT reply: nothing listens on the target port.
        Socket("127.0.0.1", socks).use { s ->
            ProxyVpnService.authenticate(s, "user", "secret")
            // Opening and closing a socket on port 0 yields a port with no listener, so the SOCKS
            // server's reply is non-zero.
            val e = assertThrows(IOException::class.java) { ProxyVpnService.connect(s, "127.0.0.1", ServerSocket(0).use { it.localPort }) }
            assertTrue(e.message!!.contains("failed with status code"))
        }

        // An empty VPS IP stops the service before any notification.
        val (empty, result) = start("  ")
        // A blank address is rejected before the service goes to the foreground.
        assertEquals(Service.START_NOT_STICKY, result)
        assertTrue(shadowOf(empty).isStoppedBySelf)
        assertNull(shadowOf(empty).lastForegroundNotification)
        assertTrue(shadowOf(nm).allNotifications.isEmpty())
    }
}
