/*
 * Addresses one shared service within an account's profile, and construction fails unless both ids
 * pass isLineupUuid.
 */
package net.zendalor.iptv.dev.lineup

data class LineupServiceKey(
    val account: LineupAccount,
    val profileId: String,
    val sharedServiceId: String,
) {
    init {
        checkLineup(profileId.isLineupUuid() && sharedServiceId.isLineupUuid())
    }
}
