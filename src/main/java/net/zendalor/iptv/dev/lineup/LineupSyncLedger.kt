/*
 * Converts between saved favorite lineups, wire snapshots and the persisted sync ledger. A saved
 * lineup becomes a snapshot by merging previously known and currently ready channels in one
 * canonical key order, and turns back into a saved lineup by taking the snapshot's keys. The
 * ledger is written as versioned JSON through StrictJson and read back with range, format and
 * presence checks. A SHA-256 fingerprint of a normalized saved lineup gives a stable hash of local
 * state.
 */
package net.zendalor.iptv.dev.lineup

import java.security.MessageDigest
import net.zendalor.iptv.dev.account.AccountEnvironment
import net.zendalor.iptv.dev.data.SavedFavoriteLineup
import net.zendalor.iptv.dev.util.StrictJson

/**
 * Builds the wire snapshot from the channels ready now plus those in the previous snapshot,
 * keeping only ids in this saved lineup and carrying its snaps along.
 */
internal fun SavedFavoriteLineup.toWire(
    ready: List<LineupChannel>,
    previous: LineupSnapshot? = null,
): LineupSnapshot {
    val oldByKey = previous?.channels.orEmpty().associateBy(LineupChannel::key)
    val readyByKey = ready.associateBy(LineupChannel::key)
    // Previous keys are offered before ready keys as the fallback, so ids missing from the saved
    // order keep their earlier snapshot position.
    val channels = orderedLineupKeys(oldByKey.keys.asSequence() + readyByKey.keys.asSequence())
        .map { key ->
            val live = readyByKey[key]
            val old = oldByKey[key]
            // Live title and category win, and a channel found only in the previous snapshot keeps
            // its old values.
            LineupChannel(key, live?.title ?: old?.title, live?.category ?: old?.category)
        }
    return LineupSnapshot(channels, snaps)
}

// Saved order first, then fallback order, then any remaining ids sorted.
internal fun SavedFavoriteLineup.orderedLineupKeys(fallback: Sequence<String>): List<String> {
    // Example: ids {a,b,c,d}, order [c,x,a] and fallback [b,c] give [c,a] from the order (x is not
    // an id), then b, then the leftover d, so [c,a,b,d]; the set drops repeats.
    val ordered = LinkedHashSet<String>(ids.size)
    order.forEach { key -> if (key in ids) ordered.add(key) }
    if (ordered.size < ids.size) fallback.forEach { key -> if (key in ids) ordered.add(key) }
    if (ordered.size < ids.size) ordered.addAll((ids - ordered).sorted())
    return ordered.toList()
}

internal fun LineupSnapshot.toSaved(): SavedFavoriteLineup {
    val keys = channels.map(LineupChannel::key)
    // ids and order both come from the snapshot keys, so every ordered key is an id.
    return SavedFavoriteLineup(keys.toSet(), keys, snaps)
}

internal fun samePersonalization(
    local: SavedFavoriteLineup,
    remote: LineupSnapshot,
    ready: List<LineupChannel>,
): Boolean {
    // Compares the key order the local lineup would produce, with ready channels as fallback,
    // against the remote order, plus equal snaps; titles and categories are not compared.
    val preserved = local.orderedLineupKeys(ready.asSequence().map(LineupChannel::key))
    return preserved == remote.channels.map(LineupChannel::key) && local.snaps == remote.snaps
}

/**
 * ids are sorted and snaps are put in a sorted map so equal content always serializes identically,
 * which the fingerprint relies on; order stays as saved.
 */
private fun rawSaved(saved: SavedFavoriteLineup): Map<String, Any?> = linkedMapOf(
    "ids" to saved.ids.sorted(),
    "order" to saved.order,
    "snaps" to saved.snaps.toSortedMap(),
)

/**
 * Each snap must lie in 1..Int.MAX_VALUE, so the narrowing toInt never changes it.
 */
private fun decodeSaved(raw: Any?): SavedFavoriteLineup {
    val value = lineupObject(raw, setOf("ids", "order", "snaps"))
    return SavedFavoriteLineup(
        ids = lineupArray(value["ids"]).map(::lineupString).toSet(),
        order = lineupArray(value["order"]).map(::lineupString),
        snaps = lineupObject(value["snaps"]).mapValues { (_, raw) ->
            lineupInteger(raw, 1L..Int.MAX_VALUE).toInt()
        },
    )
}

/**
 * Hex-encodes the SHA-256 of the normalized JSON; masking with 0xff keeps negative bytes at two
 * digits, giving the 64 lowercase characters decodeHash accepts.
 */
internal fun lineupFingerprint(saved: SavedFavoriteLineup): String =
    MessageDigest.getInstance("SHA-256")
        .digest(StrictJson.utf8(StrictJson.stringify(rawSaved(saved))))
        .joinToString(separator = "") { byte -> "%02x".format(byte.toInt() and 0xff) }

private fun RemoteLineup.toRecord() = linkedMapOf(
    "revision" to revision,
    "mutation" to lastMutationId,
    "lineup" to encodeLineup(snapshot),
)

/**
 * Revision must be at least 1 and at most 9,007,199,254,740,991, the largest integer an IEEE
 * double holds exactly.
 */
private fun decodeRemote(raw: Any?): RemoteLineup {
    val value = lineupObject(raw, setOf("revision", "mutation", "lineup"))
    return RemoteLineup(
        revision = lineupInteger(value["revision"], 1..9_007_199_254_740_991),
        lastMutationId = lineupString(value["mutation"]),
        snapshot = decodeLineup(value["lineup"]),
    )
}

internal fun encodeLedger(ledger: LineupLedger): String = StrictJson.stringify(
    linkedMapOf(
        "version" to 1,
        "localService" to ledger.localServiceId,
        "project" to ledger.key.account.environment.projectReference,
        "owner" to ledger.key.account.ownerId,
        "profile" to ledger.key.profileId,
        "sharedService" to ledger.key.sharedServiceId,
        "basisGeneration" to ledger.basisGeneration,
        "basisHash" to ledger.basisHash,
        "untrackedGeneration" to ledger.untrackedGeneration,
        "accepted" to ledger.accepted?.toRecord(),
        "review" to ledger.review?.toRecord(),
        "outgoing" to ledger.outgoing?.let { pending ->
                linkedMapOf(
                    "expected" to pending.change.expectedRevision,
                    "mutation" to pending.change.mutationId,
                    "lineup" to encodeLineup(pending.change.snapshot),
                    "seedLabel" to pending.change.seedLabel,
                    "generation" to pending.generation,
                    "untrackedGeneration" to pending.untrackedGeneration,
                    "localHash" to pending.localHash,
                )
        },
        "preservedLocal" to ledger.preservedLocal?.let(::rawSaved),
    ),
)

internal fun decodeLedger(text: String): LineupLedger {
    // Text longer than 20,000,000 characters fails before parsing.
    checkLineup(text.length <= 20_000_000)
    val value = lineupObject(
        StrictJson.parse(text),
        setOf(
            "version",
            "localService",
            "project",
            "owner",
            "profile",
            "sharedService",
            "basisGeneration",
            "basisHash",
            "untrackedGeneration",
            "accepted",
            "review",
            "outgoing",
            "preservedLocal",
        ),
    )
    // The parsed value is discarded, so the call only enforces version 1.
    lineupInteger(value["version"], 1L..1L)
    val project = lineupString(value["project"])
    // The project reference selects the environment, and an unknown reference is reported as
    // INVALID.
    val environment = AccountEnvironment.entries.find { candidate ->
        candidate.projectReference == project
    } ?: throw LineupSyncException(LineupFailure.INVALID)
    val localServiceId = lineupString(value["localService"]).also { checkLineup(it.isNotBlank()) }
    val key = LineupServiceKey(
        account = LineupAccount(environment, lineupString(value["owner"])),
        profileId = lineupString(value["profile"]),
        sharedServiceId = lineupString(value["sharedService"]),
    )
    val ledger = LineupLedger(
        localServiceId = localServiceId,
        key = key,
        basisGeneration = lineupInteger(value["basisGeneration"], 0..Long.MAX_VALUE),
        basisHash = decodeHash(value["basisHash"]),
        untrackedGeneration = lineupInteger(value["untrackedGeneration"], 0..Long.MAX_VALUE),
        accepted = value["accepted"]?.let(::decodeRemote),
        review = value["review"]?.let(::decodeRemote),
        outgoing = value["outgoing"]?.let(::decodePending),
        preservedLocal = value["preservedLocal"]?.let(::decodeSaved),
    )
    // A ledger must hold at least one of accepted, review or outgoing, and one with none is
    // rejected.
    checkLineup(ledger.accepted != null || ledger.review != null || ledger.outgoing != null)
    return ledger
}

private val digestPattern = Regex("[0-9a-f]{64}")

/**
 * Accepts only a 64-character lowercase hex string, the form lineupFingerprint produces.
 */
private fun decodeHash(raw: Any?): String {
    val value = lineupString(raw)
    checkLineup(value.matches(digestPattern))
    return value
}

private fun decodePending(raw: Any?): LineupPending {
    val pending = lineupObject(
        raw,
        setOf(
            "expected",
            "mutation",
            "lineup",
            "seedLabel",
            "generation",
            "untrackedGeneration",
            "localHash",
        ),
    )
    // Unlike a remote revision, the expected revision may be 0; generations may be any
    // non-negative Long, and seedLabel may be absent.
    return LineupPending(
        change = LineupSave(
            expectedRevision = lineupInteger(pending["expected"], 0..9_007_199_254_740_991),
            mutationId = lineupString(pending["mutation"]),
            snapshot = decodeLineup(pending["lineup"]),
            seedLabel = pending["seedLabel"]?.let(::lineupString),
        ),
        generation = lineupInteger(pending["generation"], 0..Long.MAX_VALUE),
        untrackedGeneration = lineupInteger(pending["untrackedGeneration"], 0..Long.MAX_VALUE),
        localHash = decodeHash(pending["localHash"]),
    )
}
