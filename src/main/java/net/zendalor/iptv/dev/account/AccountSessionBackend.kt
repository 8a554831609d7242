/*
 * Network contract behind the session coordinator: trade a refresh token for a new session, read
 * the user an access token belongs to, and end a session on the server.
 */
package net.zendalor.iptv.dev.account

internal interface AccountSessionBackend {
    fun refresh(refreshToken: String): StoredAccountSession
    fun user(accessToken: String): AccountUser
    fun logout(accessToken: String)
}
