/*
 * One profile of the signed-in account, as listed by LineupSyncApi.listProfiles.
 */
package net.zendalor.iptv.dev.lineup

data class LineupProfile(
    val id: String,
    val name: String,
)
