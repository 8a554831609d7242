/*
 * Assigns each favourite channel a unique positive snap number, then returns the entries ordered
 * by snap together with the requests that were honoured.
 */
package net.zendalor.iptv.dev.ui

import net.zendalor.iptv.dev.model.AxisChannel

private const val MULTI_VIEW_PANE_REPLACE_RELEASE_MS = 300L
private const val QUICK_BROWSER_EPG_DEBOUNCE_MS = 650L
private const val REMINDER_CLOCK_POLL_MS = 5_000L
private const val REMINDER_FALLBACK_WINDOW_SECONDS = 6 * 60 * 60L
private const val REMINDER_HEADS_UP_SECONDS = 5 * 60L
private const val SEARCH_FAST_LANE_CHANNEL_LIMIT = 32
private val FAST_LANE_SPORTS_TERMS = setOf(
    "nfl",
    "nba",
    "mlb",
    "nhl",
    "ncaa",
    "football",
    "basketball",
    "baseball",
    "hockey",
    "soccer",
    "wrestling",
    "aew",
    "wwe",
    "ufc",
    "boxing"
)

// Keeps each favourite's requested snap number when it is positive and not yet taken,
// then gives the remaining favourites the lowest free numbers starting at 1.
internal fun resolveFavoriteLineup(
    channels: List<AxisChannel>,
    favoriteIds: Set<String>,
    favoriteOrder: List<String>,
    requestedSnaps: Map<String, Int>
): FavoriteLineupResolution {
    val channelsById = channels.associateBy { it.id.value }
    // Priority order is the explicit favourite order, then channel list order, then any leftover
    // favourite ids alphabetically; distinct keeps each id at its first position.
    val orderedFavoriteIds = (favoriteOrder.asSequence() + channels.asSequence().map { it.id.value } + favoriteIds.asSequence().sorted())
        .filter { it in favoriteIds }
        .distinct()
        .toList()
    val takenSnaps = linkedSetOf<Int>()
    val snapMap = linkedMapOf<String, Int>()
    orderedFavoriteIds.forEach { favoriteId ->
        val requestedSnap = requestedSnaps[favoriteId]?.takeIf { it > 0 } ?: return@forEach
        // On a duplicate request the earlier favourite keeps the number and later ones fall
        // through to free numbering; e.g. A and B both ask for 2 and C asks nothing, giving A=2,
        // B=1, C=3.
        if (takenSnaps.add(requestedSnap)) {
            snapMap[favoriteId] = requestedSnap
        }
    }

    val freeSnaps = sortedMapOf<Int, String>()
    snapMap.forEach { (favoriteId, snap) -> freeSnaps[snap] = favoriteId }
    var nextFree = 1
    val versionedFavorites = orderedFavoriteIds.filter { it in channelsById && it !in snapMap }
    versionedFavorites.forEach { favoriteId ->
        while (freeSnaps.containsKey(nextFree)) nextFree += 1
        freeSnaps[nextFree] = favoriteId
        nextFree += 1
    }

    // Entries come out in ascending snap order, and ids without a channel are dropped.
    val entries = freeSnaps
        .mapNotNull { (snap, favoriteId) ->
            channelsById[favoriteId]?.let { channel -> FavoriteLineupEntry(channel = channel, slot = snap) }
        }
    // snappedSlots holds only the honoured requests, not the generated numbers.
    return FavoriteLineupResolution(entries = entries, snappedSlots = snapMap)
}
