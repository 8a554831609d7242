/*
 * The account project a client talks to and the publishable key sent with each request.
 */
package net.zendalor.iptv.dev.account

class AccountConfiguration(
    val environment: AccountEnvironment,
    val publishableKey: String,
)
