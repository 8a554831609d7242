/*
 * Provides the text helpers behind search: normalization, category roots, canonical channel keys,
 * a match score and a per-channel quality adjustment. The key, scoring and adjustment functions
 * expect text already passed through normalizeAxisSearchText, so callers normalize first.
 */
package net.zendalor.iptv.dev.ui

import java.util.Locale
import net.zendalor.iptv.dev.model.AxisChannel

/**
 * Lowercases with the root locale and replaces matches of the first pattern with spaces. It then
 * trims and replaces matches of the second pattern with a single space.
 */
fun normalizeAxisSearchText(value: String): String =
    value.lowercase(Locale.ROOT)
        .replace(SEARCH_NON_ALNUM_REGEX, " ")
        .trim()
        .replace(SEARCH_WHITESPACE_REGEX, " ")

fun axisSearchCategoryRoot(rawCategory: String): String =
    categoryRoot(rawCategory)

/**
 * Keeps the text before the first '|', then before ':', then before '/', and normalizes it.
 * Example: "Sports: News/HD" gives the normalized form of "Sports".
 */
internal fun categoryRoot(rawCategory: String): String = normalizeAxisSearchText(
    rawCategory.substringBefore('|').substringBefore(':').substringBefore('/').trim(),
)

internal fun canonicalChannelKey(normalizedName: String): String {
    if (normalizedName.isBlank()) return normalizedName
    val tokens = normalizedName.split(*charArrayOf()).toMutableList()
    // Drop leading all-digit tokens such as channel numbers.
    while (tokens.firstOrNull()?.all { it.isDigit() } == true) {
        tokens.removeAt(0)
    }
    // If every token is removed, the whole normalized name becomes the key, so a non-blank name
    // never yields a blank key.
    val key = tokens.filter { it !in CHANNEL_VARIANT_TOKENS }.joinToString(" ")
    return key.ifBlank { normalizedName }
}

internal fun channelQualityAdjustment(
    channel: AxisChannel,
    normalizedName: String,
    normalizedCategory: String,
): Int {
    val tokens = normalizedName.split(*charArrayOf()).toSet()
    // Only the first matching tier of name bonuses applies, but each penalty below stacks on top
    // of it.
    var adjustment = when {
        tokens.any { it in setOf("", "", "") } -> 34
        "" in tokens || "" in tokens -> 28
        "" in tokens || "" in tokens -> 18
        else -> 0
    }
    if ("" in tokens) {
        adjustment -= 120
    }
    // Example: a name containing "backup" in a "low bandwidth" category loses 260 + 180 = 440.
    if (normalizedCategory.contains("low bandwidth")) {
        adjustment -= 260
    }
    if (normalizedName.contains("backup") || normalizedCategory.contains("backup")) {
        adjustment -= 180
    }
    if (normalizedName.contains("test") || normalizedCategory.contains("test")) {
        adjustment -= 140
    }
    // Penalise display names that start with a multi-digit channel number.
    val leadingDigits = channel.displayName.trim().takeWhile { it.isDigit() }
    // Example: "101 News" loses another 45, while "7 News" does not.
    return if (leadingDigits.length >= 2) adjustment - 45 else adjustment
}

/**
 * Scores by match strength: exact 1000, prefix 920, whole token 900, token prefix 860, substring
 * 780, every query token contained 700, otherwise 0. The first rule that matches decides the
 * score.
 */
internal fun normalizedSearchMatchScore(candidate: String, query: String): Int {
    if (candidate.isBlank() || query.isBlank()) return 0
    if (candidate == query) return 1000
    if (candidate.startsWith(query)) return 920
    val candidateTokens = candidate.split(*charArrayOf())
    if (candidateTokens.any { it == query }) return 900
    if (candidateTokens.any { it.startsWith(query) }) return 860
    if (candidate.contains(query)) return 780
    val queryTokens = query.split(*charArrayOf()).filter { it.isNotBlank() }
    if (queryTokens.isNotEmpty() && queryTokens.all { candidate.contains(it) }) return 700
    return 0
}

private val SEARCH_NON_ALNUM_REGEX = Regex("")
private val SEARCH_WHITESPACE_REGEX = Regex("")
private val CHANNEL_VARIANT_TOKENS = setOf("", "", "", "", "", "", "", "", "", "", "", "")
