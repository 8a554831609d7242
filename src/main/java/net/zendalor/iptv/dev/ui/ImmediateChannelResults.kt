/*
 * Runs only the channel search. Its arguments pass unchanged into buildAxisChannelSearchResults,
 * and no program search is made.
 */
package net.zendalor.iptv.dev.ui

internal suspend fun immediateChannelResults(
    queryAtSearch: String,
    searchIndex: AxisSearchIndex,
    favoriteChannelIds: Set<String>,
    currentChannelId: String,
    searchPreferredCategoryRoots: Set<String>,
): List<AxisSearchResult> =
    buildAxisChannelSearchResults(
        query = queryAtSearch,
        searchIndex = searchIndex,
        favoriteChannelIds = favoriteChannelIds,
        currentChannelId = currentChannelId,
        preferredCategoryRoots = searchPreferredCategoryRoots,
    )
