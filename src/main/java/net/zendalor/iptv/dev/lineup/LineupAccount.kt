package net.zendalor.iptv.dev.lineup

import net.zendalor.iptv.dev.account.AccountEnvironment

/**
 * Pairs an account environment with an owner id that must pass isLineupUuid at construction.
 */
data class LineupAccount(
    val environment: AccountEnvironment,
    val ownerId: String
) {
    init {
        checkLineup(ownerId.isLineupUuid())
    }
}
