/*
 * Clears stored session data from the private "session" preferences file; both clears do nothing
 * when the file can't be opened.
 */
package unnamed

import android.content.Context
import android.content.SharedPreferences

/**
 * The signed-in user's data ("auth_token") in the app's private preferences file.
 */
class SessionManager(private val context: Context) {

    // null when the file cannot be opened
    fun getPreferences(): SharedPreferences? = try {
        context.getSharedPreferences("session", Context.MODE_PRIVATE)
    } catch (e: Exception) {
        null
    }

    fun clearSession() {
        // Removes only the token, while clearAccount wipes every key; apply writes to disk
        // asynchronously.
        getPreferences()?.edit()?.remove("auth_token")?.apply()
    }

    fun clearAccount() {
        getPreferences()?.edit()?.clear()?.apply()
    }
}
