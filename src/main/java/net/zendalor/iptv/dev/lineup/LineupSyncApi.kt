/*
 * Declares suspending remote calls: get the account, list its profiles and their shared services,
 * then read or save one service through its key.
 */
package net.zendalor.iptv.dev.lineup

interface LineupSyncApi {
    suspend fun currentAccount(): LineupAccount?

    suspend fun listProfiles(account: LineupAccount): List<LineupProfile>

    suspend fun listServices(
        account: LineupAccount,
        profileId: String,
    ): List<SharedLineupService>

    suspend fun read(key: LineupServiceKey): RemoteLineup?

    suspend fun save(
        key: LineupServiceKey,
        change: LineupSave,
    ): LineupSaveResult
}
