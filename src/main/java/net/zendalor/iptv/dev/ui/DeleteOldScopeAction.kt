/*
 * Removes the EPG cache database's data for the given old scope by calling deleteScope.
 */
package net.zendalor.iptv.dev.ui

import net.zendalor.iptv.dev.data.EpgCacheDatabase

internal suspend fun deleteOldScopeAction(
    database: EpgCacheDatabase,
    oldScope: String
) {
    database.deleteScope(oldScope)
}
