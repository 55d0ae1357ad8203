/*
 * The app's Compose screens. ProxyApp shows a login form until an auth token is stored, then the
 * proxy list. Login hands its state to LoginCoroutine, and the list hands its state to
 * ProxyListRefresher; each reports back through callbacks that flip the shared loggedIn flag.
 * Connecting asks for VPN permission when needed, parking the chosen proxy in pending until the
 * result arrives. It then starts ProxyVpnService in the foreground with the proxy's details as
 * extras. Disconnecting sends that service a disconnect action.
 */
package unnamed

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.net.VpnService
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import com.socks.proxycometconnector.data.model.ProxyItem
import com.socks.proxycometconnector.service.ProxyVpnService
import kotlinx.coroutines.launch

@Composable
fun ProxyApp() {
    val context = LocalContext.current
    // remember keeps one SessionManager for the life of this composition. It is built on the
    // application context, not the activity's.
    val session = remember { SessionManager(context.applicationContext) }
    val snackbarHostState = remember { SnackbarHostState() }
    // The first screen depends on whether a token is stored under "auth_token"; null preferences
    // also count as logged out. This is read only once. After that, only the two callbacks below
    // change screens.
    var loggedIn by remember { mutableStateOf(session.getPreferences()?.getString("auth_token", null) != null) }
    MaterialTheme {
        Scaffold(snackbarHost = { SnackbarHost(snackbarHostState, Modifier.testTag("snackbar")) }) { padding ->
            Box(Modifier.padding(padding)) {
                if (loggedIn) {
                    // onLogout is how the list screen returns to login, by clearing loggedIn.
                    ProxyListScreen(session, snackbarHostState) { loggedIn = false }
                } else {
                    // LoginScreen calls this callback on success, which swaps in the list screen.
                    LoginScreen(snackbarHostState) { loggedIn = true }
                }
            }
        }
    }
}

@Composable
private fun LoginScreen(snackbarHostState: SnackbarHostState, onLoginSuccess: () -> Unit) {
    val appContext = LocalContext.current.applicationContext
    val scope = rememberCoroutineScope()
    // The fields are kept as MutableState objects, not delegated vars, because they are handed
    // whole to LoginCoroutine, which can read and write them.
    val username = remember { mutableStateOf("") }
    val password = remember { mutableStateOf("") }
    val loading = remember { mutableStateOf(false) }
    Column(
        Modifier.fillMaxSize().padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterVertically)
    ) {
        Text("Login", style = MaterialTheme.typography.headlineMedium)
        OutlinedTextField(
            username.value, { username.value = it },
            Modifier.fillMaxWidth().testTag("username"),
            label = { Text("Username") }, singleLine = true
        )
        OutlinedTextField(
            password.value, { password.value = it },
            Modifier.fillMaxWidth().testTag("password"),
            label = { Text("Password") }, singleLine = true,
            visualTransformation = PasswordVisualTransformation()
        )
        Button(
            onClick = {
                loading.value = true
                scope.launch {
                    // LoginCoroutine gets the application context and the state objects. It is
                    // invoked with the launched coroutine's own scope.
                    LoginCoroutine(appContext, snackbarHostState, onLoginSuccess, username, password, loading)(this)
                }
            },
            modifier = Modifier.fillMaxWidth().testTag("login"),
            enabled = !loading.value
        ) {
            Text("Login")
        }
        if (loading.value) {
            // The spinner shows only while loading is true.
            CircularProgressIndicator(Modifier.align(Alignment.CenterHorizontally).testTag("loading"))
        }
    }
}

@Composable
private fun ProxyListScreen(session: SessionManager, snackbarHostState: SnackbarHostState, onLogout: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The connected proxy's id; anything else (null, false) means none is connected.
    val connected = remember { mutableStateOf<Any?>(ConnectionStateStore(context).connectedProxyId()) }
    // These states are typed Any? because ProxyListRefresher receives and fills them. The UI below
    // casts proxies to a list and updateUrl to a String, and compares the flags with == true.
    val proxies = remember { mutableStateOf<Any?>(emptyList<ProxyItem>()) }
    val version = remember { mutableStateOf<Any?>("") }
    val updateUrl = remember { mutableStateOf<Any?>("") }
    val updateAvailable = remember { mutableStateOf<Any?>(false) }
    val loading = remember { mutableStateOf<Any?>(false) }
    // Holds the proxy waiting for VPN permission, from the launch of the consent screen until its
    // result arrives.
    var pending by remember { mutableStateOf<ProxyItem?>(null) }

    // refresh reads the token each time it runs, not once at composition. So a token saved after
    // the screen opened is still used.
    val refresh: () -> Unit = {
        loading.value = true
        val token = session.getPreferences()?.getString("auth_token", null) ?: ""
        scope.launch {
            ProxyListRefresher(
                token, context, session, onLogout, snackbarHostState,
                connected, proxies, version, updateUrl, updateAvailable, loading
            )(this)
        }
    }
    // LaunchedEffect(Unit) runs once when the screen enters composition, so the list loads on
    // open. Later loads come only from the Refresh button.
    LaunchedEffect(Unit) { refresh() }

    // The result callback takes and clears pending first, so a stale proxy is never reused. It
    // connects only on RESULT_OK with a proxy waiting; on a refusal nothing starts and pending is
    // still cleared.
    val vpnPermission = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        val item = pending
        pending = null
        if (result.resultCode == Activity.RESULT_OK && item != null) {
            startProxy(context, item)
            connected.value = item.id
        }
    }
    // VpnService.prepare returns null when this app already holds VPN permission, and then the
    // proxy starts at once. Otherwise the system consent intent is launched and the result
    // callback above finishes the job.
    val connect = { item: ProxyItem ->
        val prepare = VpnService.prepare(context)
        if (prepare != null) {
            pending = item
            vpnPermission.launch(prepare)
        } else {
            startProxy(context, item)
            // connected is set as soon as the start is requested; the screen does not wait for the
            // service.
            connected.value = item.id
        }
    }
    // Disconnect takes no proxy: it stops whatever is running and clears connected at once.
    val disconnect = {
        context.startService(
            Intent(context, ProxyVpnService::class.java).setAction("com.socks.proxycometconnector.ACTION_DISCONNECT")
        )
        connected.value = null
    }

    Column(Modifier.fillMaxSize().padding(16.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Proxies", Modifier.weight(1f), style = MaterialTheme.typography.headlineMedium)
            Button(onClick = refresh, modifier = Modifier.testTag("refresh")) {
                Text("Refresh")
            }
        }
        // loading is typed Any?, so it is compared with == true rather than used as a Boolean.
        if (loading.value == true) {
            LinearProgressIndicator(Modifier.fillMaxWidth().testTag("loading"))
        }
        if (updateAvailable.value == true) {
            Card(Modifier.fillMaxWidth().padding(vertical = 8.dp).testTag("update")) {
                Column(Modifier.padding(16.dp)) {
                    Text("Version ${version.value} is available")
                    TextButton(
                        onClick = { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(updateUrl.value as String))) },
                        modifier = Modifier.testTag("update_open")
                    ) {
                        Text("Update")
                    }
                }
            }
        }
        @Suppress("UNCHECKED_CAST")
        val items = proxies.value as List<ProxyItem>
        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
            for (item in items) {
                // The id check keeps items without an id from looking connected. With no proxy
                // connected and item.id null, connected.value == item.id alone would be null ==
                // null, which is true.
                ProxyCard(item, item.id != null && connected.value == item.id, connect, disconnect)
            }
        }
    }
}

@Composable
private fun ProxyCard(item: ProxyItem, connected: Boolean, onConnect: (ProxyItem) -> Unit, onDisconnect: () -> Unit) {
    // The tag embeds item.id, so an item without an id is tagged "proxy_null".
    Card(Modifier.fillMaxWidth().padding(vertical = 8.dp).testTag("proxy_${item.id}")) {
        Column(Modifier.padding(16.dp)) {
            Text(item.getServerAddress(), style = MaterialTheme.typography.titleMedium)
            // Keeps only the non-blank parts of city and country. For example, city "A" with a
            // blank country gives "Location: A", both present give "A, B", and neither gives
            // "N/A".
            Text("Location: " + listOf(item.city, item.country).filter { !it.isNullOrBlank() }.joinToString(", ").ifEmpty { "N/A" })
            // A null or blank ISP shows as "N/A", and the same goes for status below.
            Text("ISP: " + (item.isp?.takeIf { it.isNotBlank() } ?: "N/A"))
            Text("Expires: " + item.getDisplayExpiry())
            Text("Status: " + (item.status?.takeIf { it.isNotBlank() } ?: "N/A"))
            if (connected) {
                Button(onClick = onDisconnect, modifier = Modifier.testTag("disconnect_${item.id}")) {
                    Text("Disconnect")
                }
            } else {
                Button(onClick = { onConnect(item) }, modifier = Modifier.testTag("connect_${item.id}")) {
                    Text("Connect")
                }
            }
        }
    }
}

/**
 * Packs the proxy's address, credentials and id into extras for ProxyVpnService. ContextCompat
 * starts the service as a foreground service on API 26 and later, and with startService before
 * that.
 */
private fun startProxy(context: Context, item: ProxyItem) {
    val intent = Intent(context, ProxyVpnService::class.java)
        .putExtra("extra_proxy_id", item.id)
        .putExtra("extra_vps_ip", item.getDisplayIp())
        .putExtra("extra_username", item.resolveUsername())
        .putExtra("extra_password", item.resolvePassword())
    // The port extra is added only when the display port parses as an Int. For example, "1080"
    // becomes 1080, while "abc" adds no extra at all.
    item.getDisplayPort().toIntOrNull()?.let { intent.putExtra("extra_port", it) }
    ContextCompat.startForegroundService(context, intent)
}
