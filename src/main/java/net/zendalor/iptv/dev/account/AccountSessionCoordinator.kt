/*
 * Keeps one environment's signed-in session. accept checks a new session against the backend's
 * user before saving it. authenticatedSession reads the saved session, refreshes it through the
 * backend once it is within a minute of expiry, saves the refreshed pair and returns it with the
 * user's id and email; the result is kept in memory until it nears expiry. disconnect ends the
 * session on the server and always clears it on this device. All three run under the
 * environment's session lock.
 */
package net.zendalor.iptv.dev.account

internal class AccountSessionCoordinator(
    private val environment: AccountEnvironment,
    private val vault: AccountSessionVault,
    private val backend: AccountSessionBackend,
    private val tokenExpiresAt: (String) -> AccountTokenClaims,
    private val nowSeconds: () -> Long = { System.currentTimeMillis() / 1000 },
) {
    private var current: AuthenticatedAccountSession? = null

    fun accept(session: StoredAccountSession): AuthenticatedAccountSession =
        synchronized(environment.sessionLock) {
            val authenticated = authenticate(session)
            vault.save(session)
            current = authenticated
            authenticated
        }

    fun authenticatedSession(): AuthenticatedAccountSession? =
        synchronized(environment.sessionLock) {
            current?.takeIf { !expiring(it.expiresAt) }?.let { return it }
            current = null
            val stored = vault.read() ?: return null
            val session = if (expiring(stored.expiresAt)) {
                backend.refresh(stored.refreshToken).also(vault::save)
            } else {
                stored
            }
            authenticate(session).also { current = it }
        }

    fun disconnect(): Unit = synchronized(environment.sessionLock) {
        val stored = vault.read()
        current = null
        try {
            stored?.let { backend.logout(it.accessToken) }
        } finally {
            vault.clear()
        }
    }

    private fun authenticate(session: StoredAccountSession): AuthenticatedAccountSession {
        val user = backend.user(session.accessToken)
        return AuthenticatedAccountSession(
            environment = environment,
            ownerId = user.ownerId,
            email = user.email,
            expiresAt = minOf(session.expiresAt, tokenExpiresAt(session.accessToken).expiresAt),
            accessToken = session.accessToken,
        )
    }

    private fun expiring(expiresAt: Long) = expiresAt <= nowSeconds() + 60
}
