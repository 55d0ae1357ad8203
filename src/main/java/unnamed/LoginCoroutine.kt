/*
 * Packs four coroutine bodies into one suspend lambda, where kind picks the body and each
 * constructor fills only the fields that body reads. Kind 1 logs in through ApiClient, saves the
 * returned token in preferences and reports the outcome with a Toast and a snackbar. Kind 0 drains
 * a channel and launches a worker for the newest value. Kind 2 and every higher kind install a
 * Mutation in a MutationLock, run block under its mutex and then clear the slot. The fields are
 * nullable and read with !!, so each body relies on its matching constructor having run.
 */
package unnamed

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.MutatePriority
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import com.google.gson.Gson
import com.socks.proxycometconnector.data.api.ApiService
import com.socks.proxycometconnector.data.model.LoginRequest
import com.socks.proxycometconnector.data.model.LoginResponse
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.launch

/**
 * The private constructor sets only kind: the first public one fixes kind 1, the second kind 0,
 * and the third passes the caller's kind through.
 */
class LoginCoroutine private constructor(private val kind: Int) : suspend (CoroutineScope) -> Any? {

    private var channel: ReceiveChannel<Any?>? = null
    private var handler: ValueHandler? = null
    private var firstState: MutableState<*>? = null
    private var secondState: MutableState<*>? = null

    private var appContext: Context? = null
    private var snackbarHostState: SnackbarHostState? = null
    private var onLoginSuccess: (() -> Unit)? = null
    private var inputUsername: MutableState<String>? = null
    private var inputPassword: MutableState<String>? = null
    private var loadingState: MutableState<Boolean>? = null

    private var mutationLock: Any? = null
    private var block: (suspend () -> Any?)? = null

    constructor(
        appContext: Context,
        snackbarHostState: SnackbarHostState,
        onLoginSuccess: () -> Unit,
        inputUsername: MutableState<String>,
        inputPassword: MutableState<String>,
        loadingState: MutableState<Boolean>
    ) : this(1) {
        this.appContext = appContext
        this.snackbarHostState = snackbarHostState
        this.onLoginSuccess = onLoginSuccess
        this.inputUsername = inputUsername
        this.inputPassword = inputPassword
        this.loadingState = loadingState
    }

    constructor(
        channel: ReceiveChannel<Any?>,
        handler: ValueHandler,
        firstState: MutableState<*>,
        secondState: MutableState<*>
    ) : this(0) {
        this.channel = channel
        this.handler = handler
        this.firstState = firstState
        this.secondState = secondState
    }

    constructor(mutationLock: Any?, block: suspend () -> Any?, kind: Int) : this(kind) {
        this.mutationLock = mutationLock
        this.block = block
    }

    /**
     * The else branch takes every kind other than 0, 1 and 2.
     */
    override suspend fun invoke(scope: CoroutineScope): Any? = when (kind) {
        0 -> dispatchLatest(scope)
        1 -> login()
        2 -> mutateWithPriority(scope)
        else -> mutateInterrupting(scope)
    }

    // Launches a worker for each received value, skipping to the newest one already buffered.
    private suspend fun dispatchLatest(scope: CoroutineScope) {
        val channel = channel!!
        val iterator = channel.iterator()
        while (iterator.hasNext()) {
            val received = iterator.next()
            // tryReceive takes at most one more buffered value: with a, b and c buffered, received
            // is a and latest is b, and c comes on the next loop.
            val latest = channel.tryReceive().getOrNull() ?: received
            // Workers are launched and not awaited, so workers for successive values can run at
            // the same time.
            scope.launch(block = LatestValueCoroutine(latest, handler!!, firstState!!, secondState!!))
        }
    }

    private suspend fun login() {
        val appContext = appContext!!
        val snackbarHostState = snackbarHostState!!
        val loadingState = loadingState!!
        try {
            val service: ApiService = ApiClient.apiService
            val request = LoginRequest(inputUsername!!.value.trim(), inputPassword!!.value.trim())
            val response = service.login(request)
            // Loading is cleared as soon as a response arrives, before any branch; the catch
            // clears it for thrown exceptions.
            loadingState.value = false

            // 403 is checked first, whatever the body holds.
            if (response.code() == 403) {
                Toast.makeText(appContext, "Your account is banned", Toast.LENGTH_LONG).show()
                snackbarHostState.showSnackbar("Your account is banned")
                return
            }

            // A successful response with a null body falls through to the error-body handling
            // below, as does every non-2xx code other than 403.
            if (response.isSuccessful) {
                val body = response.body()
                if (body != null) {
                    // The flags are nullable, so comparing with true treats null as not banned.
                    if (body.isBanned == true || body.banned == true) {
                        Toast.makeText(appContext, "Your account is banned", Toast.LENGTH_LONG).show()
                        snackbarHostState.showSnackbar("Your account is banned")
                        return
                    }
                    val token = body.token
                    // The token is saved under "auth_token" only when non-empty; if getPreferences
                    // returns null, the ?. chain skips the write, yet the success Toast and
                    // callback still run.
                    if (!token.isNullOrEmpty()) {
                        SessionManager(appContext).getPreferences()
                            ?.edit()
                            ?.putString("auth_token", token)
                            ?.apply()
                        Toast.makeText(appContext, "Login Successful!", Toast.LENGTH_SHORT).show()
                        onLoginSuccess!!()
                        return
                    }
                    // A 2xx reply without a token shows message, then error, then the fixed text.
                    snackbarHostState.showSnackbar(body.message ?: body.error ?: "Invalid server response")
                    return
                }
            }

            val errorText = response.errorBody()?.string()
            // For example, code 500 with an empty error body gives "Login failed (500)".
            val fallback = "Login failed (${response.code()})"
            val message = if (errorText.isNullOrEmpty()) {
                fallback
            } else {
                // An unparsable error body is shown as it is.
                try {
                    val parsed = Gson().fromJson(errorText, LoginResponse::class.java)
                    parsed.message ?: parsed.error ?: fallback
                } catch (e: Exception) {
                    errorText
                }
            }
            snackbarHostState.showSnackbar(message)
        } catch (e: Exception) {
            loadingState.value = false
            snackbarHostState.showSnackbar(e.localizedMessage ?: "Network error. Please check your connection.")
        }
    }

    private suspend fun mutateWithPriority(scope: CoroutineScope): Any? {
        val target = mutationLock as MutationLock
        // The Job comes from the scope's context, and !! requires that context to have one.
        val mutation = Mutation(MutatePriority.Default, scope.coroutineContext[Job]!!)
        // The mutation is registered before the mutex is awaited.
        MutationLock.replaceCurrentMutation(target, mutation)
        val mutex = target.mutex
        mutex.lock()
        try {
            return block!!()
        } finally {
            // Clears the current mutation only if it is still this one.
            val current = target.currentMutation
            // The compare-and-set is retried only while the slot still holds this mutation; a
            // newer mutation that replaced it is left in place.
            while (!current.compareAndSet(mutation, null) && current.get() === mutation) {
            }
            mutex.unlock(null)
        }
    }

    private suspend fun mutateInterrupting(scope: CoroutineScope): Any? {
        val target = mutationLock as MutationLock
        val mutation = Mutation(scope.coroutineContext[Job]!!)
        val current = target.currentMutation
        while (true) {
            val previous = current.get()
            if (previous != null) {
                val priority = MutatePriority.Default
                // Enum compareTo uses declaration order, so any previous priority declared after
                // Default, such as UserInput, makes this call throw before it touches the slot or
                // the mutex.
                if (priority.compareTo(previous.priority) < 0) {
                    throw CancellationException("Current mutation had a higher priority")
                }
            }
            var replaced = false
            // The inner loop retries the swap while the slot is unchanged; if another coroutine
            // installs its own mutation first, the outer loop reads it again and repeats the
            // priority check.
            do {
                if (current.compareAndSet(previous, mutation)) {
                    replaced = true
                    break
                }
            } while (current.get() === previous)
            if (replaced) {
                // The previous job is cancelled only after this mutation is installed; this
                // coroutine then waits on the mutex, which the previous one releases in its
                // finally.
                previous?.job?.cancel(ScopedCancellationException("Mutation interrupted", 1))
                break
            }
        }
        val mutex = target.mutex
        mutex.lock()
        try {
            return block!!()
        } finally {
            while (!current.compareAndSet(mutation, null) && current.get() === mutation) {
            }
            mutex.unlock(null)
        }
    }
}
