/*
 * One shared TV service of a profile, as listed by LineupSyncApi.listServices.
 */
package net.zendalor.iptv.dev.lineup

data class SharedLineupService(
    val id: String,
    val label: String,
)
