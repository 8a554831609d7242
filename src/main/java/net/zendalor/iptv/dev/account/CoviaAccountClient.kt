/*
 * Talks to an account backend over HTTPS and keeps the signed-in session for one environment.
 * Every network call goes through request, which sends JSON, reads a size-capped reply and turns
 * any failure into AccountSessionUnavailableException. The session coordinator is wired to a vault
 * that stores sessions as JSON in CoviaAccountStore, and to a backend that uses request to
 * refresh, fetch the user and log out. Pairing goes through pair, and claim turns a pairing secret
 * into a stored session. Claiming and disconnecting run inside changeConnection, which holds the
 * environment's session lock and moves connectionRevision.
 */
package net.zendalor.iptv.dev.account

import android.content.Context
import java.io.ByteArrayOutputStream
import java.net.URL
import javax.net.ssl.HttpsURLConnection
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.json.JSONObject

class CoviaAccountClient(
    context: Context,
    override val environment: AccountEnvironment = AccountEnvironment.PRODUCTION,
) : AccountSessionProvider {

    internal val configuration = AccountConfiguration(
        environment,
        when (environment) {
            AccountEnvironment.PRODUCTION -> "YOUR_PUBLISHABLE_KEY"
            AccountEnvironment.SANDBOX -> ""
        }
    )
    /**
     * Only changeConnection changes this counter, adding one on entry and one on exit, so an odd
     * value means a connection change is in progress.
     */
    private val connectionChanges = MutableStateFlow(0L)
    val connectionRevision: StateFlow<Long> = connectionChanges.asStateFlow()
    private val store = CoviaAccountStore(context = context, environment = environment)
    private val sessions = AccountSessionCoordinator(
        environment = environment,
        vault = object : AccountSessionVault {
            override fun read(): StoredAccountSession? = store.read()
                ?.let { session -> AccountSessionJson.fromStored(environment, session) }

            override fun save(session: StoredAccountSession) {
                store.save(AccountSessionJson.encode(environment, session))
            }

            override fun clear() = store.clear()
        },
        backend = object : AccountSessionBackend {
            // Posts the refresh token and parses the reply into a new stored session for this
            // environment.
            override fun refresh(refreshToken: String) = AccountSessionJson.fromResponse(
                environment,
                request(
                    AccountOperation.REFRESH,
                    JSONObject().put("refresh_token", refreshToken),
                ),
            )

            override fun user(accessToken: String): AccountUser {
                val response = request(AccountOperation.USER, token = accessToken)
                // The email counts as confirmed only when email_confirmed_at is present and is
                // neither blank nor the text null.
                return AccountUser(
                    ownerId = response.getString("id"),
                    email = response.getString("email"),
                    emailConfirmed = response.optString("email_confirmed_at")
                        .let { it.isNotBlank() && it != "null" },
                )
            }

            override fun logout(accessToken: String) {
                // LOGOUT is a POST operation, so it needs an empty body to pass the method check
                // in request.
                request(AccountOperation.LOGOUT, JSONObject(), accessToken)
            }
        },
        tokenExpiresAt = AccountSessionJson::inspectToken,
    )

    // Increments the revision both before and after the update, under the session lock.
    private fun <T> changeConnection(update: () -> T): T = synchronized(environment.sessionLock) {
        connectionChanges.value += 1
        try {
            update()
        } finally {
            // The increment runs in finally, so the counter returns to an even value even when
            // update throws.
            connectionChanges.value += 1
        }
    }

    private fun request(
        operation: AccountOperation,
        body: JSONObject? = null,
        token: String? = null,
    ): JSONObject {
        val connection = URL(environment.requestUrl(operation)).openConnection() as HttpsURLConnection
        return try {
            try {
                // A body must be given exactly for POST operations; a mismatch fails here and
                // leaves as AccountSessionUnavailableException.
                check(operation.post == (body != null))
                // Redirects are not followed, so a 3xx reply fails the status check below.
                connection.instanceFollowRedirects = false
                connection.connectTimeout = requestTimeoutMilliseconds
                connection.readTimeout = requestTimeoutMilliseconds
                connection.requestMethod = if (operation.post) "POST" else "GET"
                connection.setRequestProperty("apikey", configuration.publishableKey)
                token?.let { connection.setRequestProperty("Authorization", "Bearer $it") }
                body?.let {
                    connection.doOutput = true
                    connection.setRequestProperty("Content-Type", "application/json")
                    connection.outputStream.use { stream ->
                        stream.write(it.toString().toByteArray(Charsets.UTF_8))
                    }
                }
                if (connection.responseCode !in 200..299) throw AccountSessionUnavailableException()
                val output = ByteArrayOutputStream()
                connection.inputStream.use { input ->
                    val buffer = ByteArray(4096)
                    while (true) {
                        val read = input.read(buffer)
                        if (read < 0) break
                        // The reply is capped at 32 KiB: after 32,000 bytes, a further 4,096-byte
                        // chunk makes 36,096, which is over 32,768 and throws.
                        if (output.size() + read > maximumResponseBodyBytes) {
                            throw AccountSessionUnavailableException()
                        }
                        output.write(buffer, 0, read)
                    }
                }
                // An empty successful reply becomes an empty object rather than a parse failure.
                if (output.size() == 0) JSONObject()
                else JSONObject(output.toString(Charsets.UTF_8.name()))
            } finally {
                // The connection is closed on every path, including after errors.
                connection.disconnect()
            }
        } catch (unavailable: AccountSessionUnavailableException) {
            throw AccountSessionUnavailableException()
        } catch (exception: Exception) {
            throw AccountSessionUnavailableException()
        }
    }

    /**
     * Posts the action, the secret and, when given, the id to the pairing endpoint, and returns
     * the raw reply.
     */
    fun pair(action: String, secret: String, id: String? = null): JSONObject =
        request(
            AccountOperation.PAIR,
            JSONObject().put("action", action).put("secret", secret).apply {
                id?.let { put("id", it) }
            },
        )

    /**
     * Exchanges the pairing secret and id for a session, saves it through the coordinator and
     * returns its email; any failure becomes AccountSessionUnavailableException.
     */
    fun claim(secret: String, id: String): String = try {
        val session = AccountSessionJson.fromResponse(
            environment,
            pair("exchange", secret, id),
        )
        changeConnection { sessions.accept(session).email }
    } catch (exception: Exception) {
        throw AccountSessionUnavailableException()
    }

    override fun authenticatedSession(): AuthenticatedAccountSession? =
        sessions.authenticatedSession()

    /**
     * Returns null when the coordinator has no authenticated session.
     */
    fun connectedEmail(): String? = authenticatedSession()?.email

    fun disconnect() = changeConnection { sessions.disconnect() }

    private companion object {
        const val requestTimeoutMilliseconds = 10000
        const val maximumResponseBodyBytes = 32 * 1024
    }
}
