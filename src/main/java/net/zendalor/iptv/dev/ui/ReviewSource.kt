/*
 * Names the two lineup sources a review can adopt, each with the action label, the confirmation
 * button text and the consequence sentence shown to the user.
 */
package net.zendalor.iptv.dev.ui

enum class ReviewSource(
    val action: String,
    val confirmation: String,
    val consequence: String
) {
    ACCOUNT(
        action = "Use account lineup",
        confirmation = "Apply to this TV",
        consequence = "This TV will use the channels, order and Snaps saved to your account."
    ),
    /**
     * Choosing this source overwrites the account's saved lineup and sends the change to the other
     * linked TVs.
     */
    TV(
        action = "Use this TV’s lineup",
        confirmation = "Save to account",
        consequence = "This TV’s channels, order and Snaps will replace the saved lineup. Other TVs linked to it will receive the change."
    )
}
