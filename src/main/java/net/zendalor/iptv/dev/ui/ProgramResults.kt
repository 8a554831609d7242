/*
 * Runs only the program search. The query, index, favorites, current channel id and preferred
 * roots pass through unchanged.
 */
package net.zendalor.iptv.dev.ui

internal suspend fun programResults(
    queryAtSearch: String,
    searchIndex: AxisSearchIndex,
    favoriteChannelIds: Set<String>,
    currentChannelId: String,
    searchPreferredCategoryRoots: Set<String>,
): List<AxisSearchResult> =
    buildAxisProgramSearchResults(
        query = queryAtSearch,
        searchIndex = searchIndex,
        favoriteChannelIds = favoriteChannelIds,
        currentChannelId = currentChannelId,
        preferredCategoryRoots = searchPreferredCategoryRoots,
    )
