/*
 * Converts category personalization between its data class and the map form used in sync bodies,
 * builds the save request body, and parses the single row a fetch returns. Encoding and decoding
 * apply the same name rules: at most 4,096 names per list, each accepted by safeLineupLabel with a
 * limit of 256, and no duplicates in customOrder. parseCategoryRow turns an empty array into null
 * and requires exactly one row. That row's owner, profile and shared service must match the key
 * before its revision and settings are decoded.
 */
package net.zendalor.iptv.dev.lineup

import net.zendalor.iptv.dev.data.CategoryPersonalization
import net.zendalor.iptv.dev.data.CategorySortMode
import net.zendalor.iptv.dev.util.StrictJson

private const val MAX_CATEGORY_NAMES = 4_096

private fun validNames(names: Collection<String>) {
    checkLineup(names.size <= MAX_CATEGORY_NAMES && names.all { safeLineupLabel(it, 256) != null })
}

fun encodeCategories(settings: CategoryPersonalization): Map<String, Any?> {
    validNames(settings.hiddenCategories)
    validNames(settings.customOrder)
    // The duplicate check compares sizes: ["News", "News"] has a distinct size of 1 against 2, so
    // it fails.
    checkLineup(settings.customOrder.distinct().size == settings.customOrder.size)
    return mapOf(
        "sortMode" to settings.sortMode.name,
        "hiddenCategories" to settings.hiddenCategories.sorted(),
        "customOrder" to settings.customOrder
    )
}

fun decodeCategories(raw: Any?): CategoryPersonalization {
    val source = lineupObject(raw, setOf("hiddenCategories", "customOrder", "sortMode"))
    // The sort mode must exactly match an enum constant name; any other value or a missing key
    // throws INVALID.
    val sortMode = CategorySortMode.entries.firstOrNull { it.name == source["sortMode"] }
        ?: throw LineupSyncException(LineupFailure.INVALID)
    return CategoryPersonalization(
        hiddenCategories = readNames(source, "hiddenCategories").toSet(),
        customOrder = readNames(source, "customOrder"),
        sortMode = sortMode
    )
}

private fun readNames(source: Map<String, Any?>, key: String): List<String> {
    // The array size is checked before each element is converted, so an oversized array fails
    // before any per-item work.
    val names = lineupArray(source[key]).also { checkLineup(it.size <= MAX_CATEGORY_NAMES) }.map(::lineupString)
    validNames(names)
    // Duplicates are rejected for both keys, including hiddenCategories, which is then turned into
    // a set.
    checkLineup(names.distinct().size == names.size)
    return names
}

fun categorySaveBody(
    key: LineupServiceKey,
    change: CategoryMutation
): ByteArray = StrictJson.utf8(
    StrictJson.stringify(
        mapOf(
            "p_profile_id" to key.profileId,
            "p_shared_service_id" to key.sharedServiceId,
            "p_expected_revision" to change.expectedRevision,
            "p_mutation_id" to change.mutationId,
            "p_settings" to encodeCategories(change.settings)
        )
    )
)

fun parseCategoryRow(
    key: LineupServiceKey,
    data: Any?
): RemoteCategorySettings? {
    val rows = lineupArray(data)
    if (rows.isEmpty()) return null
    // More than one row fails here; the code does not pick one of them.
    checkLineup(rows.size == 1)
    val row = lineupObject(
        rows.single(),
        setOf("owner_id", "profile_id", "shared_service_id", "revision", "last_mutation_id", "settings")
    )
    // The row must belong to the same owner, profile and shared service as the key that was asked
    // for.
    checkLineup(
        row["owner_id"] == key.account.ownerId &&
            row["profile_id"] == key.profileId &&
            row["shared_service_id"] == key.sharedServiceId
    )
    return RemoteCategorySettings(
        // Upper bound is 2^53 - 1, the largest integer a JSON number holds exactly.
        revision = lineupInteger(row["revision"], 1L..9_007_199_254_740_991L),
        lastMutationId = lineupString(row["last_mutation_id"]),
        settings = decodeCategories(row["settings"])
    )
}
