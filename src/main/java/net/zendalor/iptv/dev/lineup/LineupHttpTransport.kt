/*
 * Sends a lineup request with an account configuration and a token, and returns the response.
 */
package net.zendalor.iptv.dev.lineup

import net.zendalor.iptv.dev.account.AccountConfiguration

interface LineupHttpTransport {
    fun exchange(configuration: AccountConfiguration, request: LineupHttpRequest, token: String): LineupHttpResponse
}
