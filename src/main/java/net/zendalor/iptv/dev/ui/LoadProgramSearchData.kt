/*
 * Passes the guide context and cache database to loadProgramSearch and suspends until it returns.
 */
package net.zendalor.iptv.dev.ui

import net.zendalor.iptv.dev.data.EpgCacheDatabase

private suspend fun loadProgramSearchData(
    context: LiveTvGuideContext,
    database: EpgCacheDatabase,
) {
    context.loadProgramSearch(database)
}
