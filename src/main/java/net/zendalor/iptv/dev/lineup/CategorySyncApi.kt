/*
 * Remote operations for category sync: resolve the account, read its settings, and save a mutation
 * against an expected revision.
 */
package net.zendalor.iptv.dev.lineup

interface CategorySyncApi {
    suspend fun currentAccount(): LineupAccount?
    suspend fun readCategories(key: LineupServiceKey): RemoteCategorySettings?
    suspend fun saveCategories(
        key: LineupServiceKey,
        change: CategoryMutation,
    ): LineupSaveResult
}
