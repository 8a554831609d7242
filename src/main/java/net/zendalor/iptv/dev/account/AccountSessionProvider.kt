/*
 * Supplies the authenticated session bound to one account environment.
 */
package net.zendalor.iptv.dev.account

interface AccountSessionProvider {
    val environment: AccountEnvironment
    fun authenticatedSession(): AuthenticatedAccountSession?
}
