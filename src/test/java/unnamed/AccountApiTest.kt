/*
 * Robolectric tests of the login and proxy-list coroutines against TestServer, reading the
 * outcomes from the shared session preferences and six state holders. go runs one coroutine while
 * clearing snackbars, so each call reduces to whether it navigated and what it last told the user.
 */
package unnamed

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.mutableStateOf
import com.socks.proxycometconnector.data.model.ProxyItem
import java.nio.file.Files
import java.nio.file.StandardOpenOption.APPEND
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.yield
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AccountApiTest {
    private val ctx = RuntimeEnvironment.getApplication()
    /**
     * Both are getters, so each read sees the current preferences after commits and clears.
     */
    private val prefs get() = SessionManager(ctx).getPreferences()!!
    private val token get() = prefs.getString("auth_token", null)

    // connected, proxies, version, update URL, update offered, loading
    private val s = List(6) { mutableStateOf<Any?>(true) }

    init {
        // TestServer must be up before any test calls the API.
        TestServer.ensureStarted()
    }

    // Runs the block to its end, dismissing each snackbar; gives whether it navigated and the last
    // snackbar text.
    private fun go(block: suspend CoroutineScope.(SnackbarHostState, () -> Unit) -> Unit): Pair<Boolean, String?> {
        val host = SnackbarHostState()
        var done = false
        var shown: String? = null
        runBlocking {
            val job = launch { block(host) { done = true } }
            // Dismissing every 5 ms frees the host so a later showSnackbar can proceed, and the
            // last message seen is kept.
            while (job.isActive) {
                host.currentSnackbarData?.run { shown = visuals.message; dismiss() }
                delay(5)
            }
        }
        return done to shown
    }

    private fun login(user: String, pass: String) =
        go { h, ok -> LoginCoroutine(ctx, h, ok, mutableStateOf(user), mutableStateOf(pass), mutableStateOf(true))(this) }

    private fun refresh(token: String?) =
        go { h, out -> ProxyListRefresher(token!!, ctx, SessionManager(ctx), out, h, s[0], s[1], s[2], s[3], s[4], s[5])(this) }

    @Test
    fun loginAnswers() {
        // A wrong password and a banned account both report a message and store no token.
        assertEquals(false to "Invalid username or password", login("alice", "wrong"))
        assertEquals(false to "Your account is banned", login("bob", "bob-pass"))
        assertEquals(null, token)
        // Spaces around the username do not stop the login, and the stored token is 36 characters
        // long.
        assertEquals(true to null, login(" alice ", "alice-pass"))
        assertEquals(36, token!!.length)
    }

    @Test
    fun proxyListAndItemRules() {
        login("alice", "alice-pass")
        // A good refresh neither navigates nor shows a message.
        assertEquals(false to null, refresh(token))
        @Suppress("UNCHECKED_CAST") val items = s[1].value as List<ProxyItem>
        assertEquals(listOf("127.0.0.1:1080", "127.0.0.1:1081"), items.map { it.getServerAddress() })
        assertEquals(listOf("alice", "socks-pass", "2027-06-30"), items[0].run { listOf(resolveUsername(), resolvePassword(), getDisplayExpiry()) })
        assertEquals(listOf("dave", "dave-pass", "2027-12-31"), items[1].run { listOf(resolveUsername(), resolvePassword(), getDisplayExpiry()) })
        // s[0] stays connected, and the update fields read version, link, offered true and loading
        // false.
        assertEquals(listOf(true, listOf("1.1", "https://downloads.example/app-1.1", true, false)), listOf(s[0].value, s.drop(2).map { it.value }))
        // A blank ipAddress falls back to ip and a blank password to vpsPassword, a missing
        // username resolves to an empty string, and unparsable details give "N/A".
        val bare = ProxyItem(ip = "10.0.0.1", ipAddress = " ", port = 8080L, password = " ", vpsPassword = "v", details = "{bad")
        assertEquals(listOf("10.0.0.1:8080", "v", "", "N/A"), bare.run { listOf(getServerAddress(), resolvePassword(), resolveUsername(), getDisplayExpiry()) })
        // A port with no address still prints the colon, and an item with neither prints "N/A".
        assertEquals(listOf(":80", "N/A"), listOf(ProxyItem(port = "80").getServerAddress(), ProxyItem().getServerAddress()))
    }

    @Test
    fun sessionEndsAndFailures() {
        prefs.edit().putString("auth_token", "stale").putString("other", "kept").commit()
        // A rejected token navigates without a message, removes only the token, marks the proxy
        // disconnected and sends a disconnect to the service.
        assertEquals(true to null, refresh("stale"))
        assertEquals(listOf(null, "kept", false), listOf(token, prefs.getString("other", null), s[0].value))
        assertEquals("com.socks.proxycometconnector.ACTION_DISCONNECT", shadowOf(ctx).nextStartedService.action)
        login("carol", "carol-pass")
        // Leaving the screen cancels a running refresh: the list stays and cancellation goes on.
        s[1].value = listOf("kept")
        runBlocking {
            val job = launch { ProxyListRefresher(token!!, ctx, SessionManager(ctx), {}, SnackbarHostState(), s[0], s[1], s[2], s[3], s[4], s[5])(this) }
            // yield lets the refresh start before it is cancelled.
            yield()
            job.cancel()
            job.join()
        }
        assertEquals(listOf("kept"), s[1].value)
        val original = Files.readAllBytes(TestServer.data)
        try {
            // Appending to the server's data file changes its answers, and the original bytes are
            // restored in finally.
            Files.write(TestServer.data, "update_url= \n".toByteArray(), APPEND)
            refresh(token)
            // A blank update_url falls back to the default link.
            assertEquals("https://downloads.example/app", s[3].value)
            Files.write(TestServer.data, "banned.carol=true\n".toByteArray(), APPEND)
            assertEquals(true to null, refresh(token))
            // A ban found on refresh clears every preference, not just the token.
            assertEquals(emptyMap<String, Any?>(), prefs.all)
            Files.delete(TestServer.data)
            // With the data file gone the server answers 500, which shows a message and empties
            // the list.
            assertEquals(false to "Failed to fetch proxies (500)", refresh("any"))
            assertEquals(emptyList<Any?>(), s[1].value)
        } finally {
            Files.write(TestServer.data, original)
        }
    }
}
