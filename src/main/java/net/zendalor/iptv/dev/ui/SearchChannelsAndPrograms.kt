/*
 * Runs the channel search and then the program search over one index. Both get the same query,
 * favorites, current channel and preferred roots. It returns channels as first and programs as
 * second.
 */
package net.zendalor.iptv.dev.ui

internal suspend fun searchChannelsAndPrograms(
    queryAtRefresh: String,
    searchIndex: AxisSearchIndex,
    favoriteChannelIds: Set<String>,
    currentChannelId: String,
    searchPreferredCategoryRoots: Set<String>,
): Pair<List<AxisSearchResult>, List<AxisSearchResult>> =
    buildAxisChannelSearchResults(
        query = queryAtRefresh,
        searchIndex = searchIndex,
        favoriteChannelIds = favoriteChannelIds,
        currentChannelId = currentChannelId,
        preferredCategoryRoots = searchPreferredCategoryRoots,
    ) to buildAxisProgramSearchResults(
        query = queryAtRefresh,
        searchIndex = searchIndex,
        favoriteChannelIds = favoriteChannelIds,
        currentChannelId = currentChannelId,
        preferredCategoryRoots = searchPreferredCategoryRoots,
    )
