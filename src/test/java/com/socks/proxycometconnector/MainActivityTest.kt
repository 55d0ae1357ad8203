/*
 * Robolectric UI tests drive MainActivity through its Compose tags against TestServer and check
 * the stored session, the shown proxy cards and the intents sent to ProxyVpnService.
 */
package com.socks.proxycometconnector

import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.findViewTreeLifecycleOwner
import com.socks.proxycometconnector.service.ProxyVpnService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import unnamed.ComposeContentView
import unnamed.ConnectionStateStore
import unnamed.EdgeToEdgeApi35
import unnamed.SessionManager
import unnamed.TestServer

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule
    val composeRule = createAndroidComposeRule<MainActivity>()

    /**
     * Logs in and waits up to 10 s for the first proxy card, which marks a loaded list.
     */
    private fun logIn(user: String, password: String) {
        TestServer.ensureStarted()
        composeRule.onNodeWithTag("username").performTextInput(user)
        composeRule.onNodeWithTag("password").performTextInput(password)
        composeRule.onNodeWithTag("login").performClick()
        composeRule.waitUntil(10_000) { composeRule.onAllNodesWithTag("proxy_1").fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun startSetsUpBarsAndContent() {
        val activity = composeRule.activity
        val decor = activity.window.decorView as ViewGroup
        // Exactly one hidden EdgeToEdgeApi35-tagged child must sit directly under the decor view.
        val markers = (0 until decor.childCount).map { decor.getChildAt(it) }.filter { it.tag is EdgeToEdgeApi35 }
        assertEquals(1, markers.size)
        assertEquals(View.GONE, markers[0].visibility)
        // The content frame must hold the Compose view, and the activity must be the decor's
        // lifecycle owner for Compose to find.
        assertTrue(activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) is ComposeContentView)
        assertSame(activity, decor.findViewTreeLifecycleOwner())
        composeRule.onNodeWithTag("login").assertExists()
    }

    @Test
    fun logInShowsTheAccountsProxies() {
        logIn("alice", "alice-pass")
        // A successful login stores a non-empty auth_token in the session preferences.
        val prefs = SessionManager(composeRule.activity).getPreferences()!!
        assertTrue(prefs.getString("auth_token", null)!!.isNotEmpty())
        composeRule.onNodeWithText("127.0.0.1:1080").assertExists()
        composeRule.onNodeWithText("Location: Berlin, Germany").assertExists()
        composeRule.onNodeWithText("ISP: Loopback Net").assertExists()
        composeRule.onNodeWithText("Expires: 2027-12-31").assertExists()
        // Tapping the update button must start an ACTION_VIEW for the offered download link.
        composeRule.onNodeWithTag("update_open").performClick()
        val view = shadowOf(composeRule.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals("https://downloads.example/app-1.1", view.dataString)
    }

    @Test
    fun listWithAStaleTokenReturnsToLogin() {
        TestServer.ensureStarted()
        val prefs = SessionManager(composeRule.activity).getPreferences()!!
        // Recreating the activity after planting an unknown token makes it refresh with that
        // token, and the server's rejection must send the user back to login and clear the token.
        prefs.edit().putString("auth_token", "stale").commit()
        composeRule.activityRule.scenario.recreate()
        composeRule.waitUntil(10_000) { composeRule.onAllNodesWithTag("login").fetchSemanticsNodes().isNotEmpty() }
        assertNull(prefs.getString("auth_token", null))
    }

    @Test
    fun connectStartsTheServiceWithTheCardsExtras() {
        logIn("alice", "alice-pass")
        // performScrollTo brings card 2 into view before the click.
        composeRule.onNodeWithTag("connect_2").performScrollTo().performClick()
        // Robolectric's VpnService.prepare asks for consent: grant it
        val activity = shadowOf(composeRule.activity)
        // Answering the consent request with RESULT_OK lets the activity go on to start the
        // service.
        activity.receiveResult(activity.nextStartedActivityForResult.intent, Activity.RESULT_OK, null)
        composeRule.waitForIdle()
        val intent = shadowOf(composeRule.activity.application).nextStartedService
        assertEquals(ProxyVpnService::class.java.name, intent.component!!.className)
        // The extras carry the second card's id, address, port and credentials, which differ from
        // the logged-in account's.
        assertEquals("2", intent.getStringExtra("extra_proxy_id"))
        assertEquals("127.0.0.1", intent.getStringExtra("extra_vps_ip"))
        assertEquals(1081, intent.getIntExtra("extra_port", 0))
        assertEquals("dave", intent.getStringExtra("extra_username"))
        assertEquals("dave-pass", intent.getStringExtra("extra_password"))
        // After connecting, the card switches to its disconnect button.
        composeRule.onNodeWithTag("disconnect_2").assertExists()
    }

    @Test
    fun disconnectOnTheConnectedCardSendsDisconnect() {
        // Marking proxy 1 connected before login makes its card show disconnect while card 2 still
        // offers connect.
        ConnectionStateStore(composeRule.activity).markConnected("1")
        logIn("alice", "alice-pass")
        composeRule.onNodeWithTag("connect_2").assertExists()
        composeRule.onNodeWithTag("disconnect_1").performScrollTo().performClick()
        val intent = shadowOf(composeRule.activity.application).nextStartedService
        // Disconnect goes out as the ACTION_DISCONNECT intent, and the card returns to connect.
        assertEquals("com.socks.proxycometconnector.ACTION_DISCONNECT", intent.action)
        composeRule.onNodeWithTag("connect_1").assertExists()
    }
}
