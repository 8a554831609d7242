/*
 * Thin suspend wrapper, so UI code can clear one scope through a single call.
 */
package net.zendalor.iptv.dev.ui

import net.zendalor.iptv.dev.data.EpgCacheDatabase

/** Deletes the cached EPG of a previous account scope. */
suspend fun deleteOldEpgScope(database: EpgCacheDatabase, accountScope: String) {
    database.deleteScope(accountScope)
}
