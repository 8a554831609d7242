/*
 * Validates and converts the JSON-shaped values exchanged when a channel lineup is synced.
 * Snapshots are encoded into plain maps and lists, and saves are wrapped into a request body and
 * serialized to UTF-8 bytes. Replies are decoded back into typed results. Decoding relies on
 * lineupObject, lineupArray, lineupString and lineupInteger, which reject any unexpected shape
 * through checkLineup, throwing LineupSyncException with LineupFailure.INVALID. Limits on channel
 * count, serialized size and revision range bound what is sent and accepted.
 */
package net.zendalor.iptv.dev.lineup

import net.zendalor.iptv.dev.util.StrictJson

private const val MAX_LINEUP_CHANNELS = 20_000
private const val MAX_LINEUP_BYTES = 4 * 1024 * 1024
const val MAX_LINEUP_REVISION = 9_007_199_254_740_991L
private val uuid = Regex("[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}")
private val channelKey = Regex("xtream:[A-Za-z0-9_][A-Za-z0-9_.-]{0,63}")
// Matches labels that look like links, e-mail addresses, credentials or tokens.
private val unsafeLabel = Regex("(?i)://|www[.]|(^|[^\\p{L}\\p{N}_])(https?|ftp|file|data|javascript|mailto):|@[\\p{L}\\p{N}.-]+[.][\\p{L}]{2,}|(^|[^\\p{L}\\p{N}_])(user(name)?|pass(word)?|api[_-]?key|token|secret|access[_-]?token|refresh[_-]?token|authorization)\\s*[:=]|(^|[^\\p{L}\\p{N}_])(sb_(secret|publishable)_[a-z0-9_-]+|bearer\\s+[a-z0-9._-]+|eyJ[a-z0-9_-]*[.][a-z0-9_-]+[.][a-z0-9_-]+)")

fun String.isLineupUuid(): Boolean = uuid.matches(this)

fun isLineupKey(value: String): Boolean = channelKey.matches(value)

fun safeLineupLabel(value: String, maxLength: Int): String? {
    // A code point takes at most two chars, so a string longer than twice the limit is rejected
    // before code points are counted; with maxLength 40, an 81-char value fails at once. The
    // product is a Long so it cannot overflow.
    if (value.isEmpty() || value.length > maxLength * 2L || value.codePointCount(0, value.length) > maxLength) return null
    if (value != value.trim() || value.any(Char::isISOControl) || value.contains(unsafeLabel)) return null
    return try {
        // The value is returned unchanged. Any string that StrictJson.utf8 rejects with
        // IllegalArgumentException gives null instead of an exception.
        value.also { StrictJson.utf8(it) }
    } catch (_: IllegalArgumentException) {
        null
    }
}

fun checkLineup(condition: Boolean) {
    if (!condition) throw LineupSyncException(LineupFailure.INVALID)
}

fun encodeLineup(snapshot: LineupSnapshot): Map<String, Any> = mapOf(
    "channels" to snapshot.channels.map { channel ->
        buildMap {
            put("key", channel.key)
            channel.title?.let { put("title", it) }
            channel.category?.let { put("category", it) }
        }
    },
    "snaps" to snapshot.snaps.mapValues { it.value.toLong() },
)

fun decodeLineup(value: Any?): LineupSnapshot = lineupObject(value, setOf("channels", "snaps")).let { fields ->
    val channels = lineupArray(fields["channels"])
    checkLineup(channels.size <= MAX_LINEUP_CHANNELS)
    val snapshot = LineupSnapshot(
        channels = channels.map { item ->
            val map = lineupObject(item)
            // Each channel needs a key and may carry only title and category. An absent title or
            // category decodes to null.
            checkLineup(map.containsKey("key") && map.keys.all { it in setOf("key", "title", "category") })
            LineupChannel(
                key = lineupString(map["key"]),
                title = if ("title" in map) lineupString(map["title"]) else null,
                category = if ("category" in map) lineupString(map["category"]) else null,
            )
        },
        snaps = lineupObject(fields["snaps"]).mapValues { (_, value) ->
            lineupInteger(value, 1L..Int.MAX_VALUE.toLong()).toInt()
        },
    )
    snapshot
}

fun encodeLineupSave(key: LineupServiceKey, change: LineupSave): ByteArray {
    val lineup = encodeLineup(change.snapshot)
    // Only the lineup part is measured against the 4 MiB cap, before the request body is built.
    checkLineup(StrictJson.utf8(StrictJson.stringify(lineup, true)).size <= MAX_LINEUP_BYTES)
    val body: Map<String, Any?> = buildMap {
        put("p_profile_id", key.profileId)
        put("p_shared_service_id", key.sharedServiceId)
        put("p_expected_revision", change.expectedRevision)
        put("p_mutation_id", change.mutationId)
        put("p_lineup", lineup)
        change.seedLabel?.let { put("p_service_label", it) }
        // A seed label forces "seed" even when the lineup has channels. Otherwise a non-empty
        // lineup means "edit" and an empty one means "clear".
        put("p_intent", if (change.seedLabel != null) "seed" else if (change.snapshot.channels.isNotEmpty()) "edit" else "clear")
    }
    return StrictJson.utf8(StrictJson.stringify(body))
}

fun decodeLineupSave(value: Any?, expectedRevision: Long): LineupSaveResult = lineupObject(
    value,
    setOf("status", "revision"),
).let { fields ->
    val revision = fields["revision"]
    when (fields["status"]) {
        "saved" -> {
            val next = lineupInteger(revision, 1L..MAX_LINEUP_REVISION)
            // A save must advance the revision by exactly one: expected 4 only accepts 5.
            checkLineup(next == expectedRevision + 1)
            LineupSaveResult.Saved(next)
        }
        "conflict" -> {
            val current = lineupInteger(revision, 1L..MAX_LINEUP_REVISION)
            // A conflict reporting the caller's own revision is treated as malformed.
            checkLineup(current != expectedRevision)
            LineupSaveResult.Conflict(current)
        }
        "not_found" -> {
            // Because the field set is exact, "revision" must still be present, with a null value.
            checkLineup(revision == null)
            LineupSaveResult.NotFound
        }
        else -> throw LineupSyncException(LineupFailure.INVALID)
    }
}

fun lineupObject(value: Any?, fields: Set<String>? = null): Map<String, Any?> {
    val map = value as? Map<*, *> ?: throw LineupSyncException(LineupFailure.INVALID)
    checkLineup(map.keys.all { it is String })
    // With a field set, the keys must match it exactly: no missing or extra keys.
    checkLineup(fields == null || map.keys == fields)
    @Suppress("UNCHECKED_CAST")
    return map as Map<String, Any?>
}

fun lineupArray(value: Any?): List<*> = value as? List<*> ?: throw LineupSyncException(LineupFailure.INVALID)

fun lineupString(value: Any?): String = value as? String ?: throw LineupSyncException(LineupFailure.INVALID)

fun lineupInteger(value: Any?, allowed: LongRange): Long {
    // Only Long is accepted, so a number parsed as Int or Double fails.
    val number = value as? Long ?: throw LineupSyncException(LineupFailure.INVALID)
    checkLineup(number in allowed)
    return number
}
