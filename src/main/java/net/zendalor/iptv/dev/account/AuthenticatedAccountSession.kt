/*
 * Holds an environment's access token and hands it out only to callers that name that same
 * environment. The token is kept out of toString output, which shows only the environment name.
 */
package net.zendalor.iptv.dev.account

class AuthenticatedAccountSession(
    val environment: AccountEnvironment,
    val ownerId: String,
    val email: String,
    val expiresAt: Long,
    private val accessToken: String,
) {
    fun accessTokenFor(expected: AccountEnvironment): String {
        check(expected == environment) { "Account session project mismatch" }
        return accessToken
    }

    override fun toString(): String =
        "AuthenticatedAccountSession(${environment.name}, redacted)"
}
