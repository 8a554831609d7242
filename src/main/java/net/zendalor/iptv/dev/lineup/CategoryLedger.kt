/*
 * Persists one service's category sync state as versioned JSON: the last settings accepted from
 * the account, an optional outgoing mutation awaiting save, and whether adoption is required.
 * encode writes the account key and both snapshots, using null for absent ones. decode reads them
 * back, checks each field's type and range, and throws LineupSyncException with INVALID on bad
 * input. A round trip works only while both sides use the same field names and version 1.
 */
package net.zendalor.iptv.dev.lineup

import net.zendalor.iptv.dev.account.AccountEnvironment
import net.zendalor.iptv.dev.util.StrictJson

internal data class CategoryLedger(
    val serviceId: String,
    val key: LineupServiceKey,
    val accepted: RemoteCategorySettings? = null,
    val outgoing: CategoryMutation? = null,
    val adoptionRequired: Boolean = false,
) {
    fun encode(): String = StrictJson.stringify(
        mapOf(
            "version" to 1,
            "service" to serviceId,
            "project" to key.account.environment.projectReference,
            "owner" to key.account.ownerId,
            "profile" to key.profileId,
            "shared" to key.sharedServiceId,
            "adoptionRequired" to adoptionRequired,
            "accepted" to accepted?.let {
                mapOf(
                    "revision" to it.revision,
                    "mutation" to it.lastMutationId,
                    "settings" to encodeCategories(it.settings),
                )
            },
            "outgoing" to outgoing?.let {
                mapOf(
                    "expected" to it.expectedRevision,
                    "mutation" to it.mutationId,
                    "settings" to encodeCategories(it.settings),
                )
            },
        ),
    )

    companion object {
        fun decode(text: String): CategoryLedger {
            val root = lineupObject(
                StrictJson.parse(text),
                setOf(
                    "version",
                    "service",
                    "project",
                    "owner",
                    "profile",
                    "shared",
                    "accepted",
                    "outgoing",
                    "adoptionRequired",
                ),
            )
            // Only version 1 is accepted, which is the value encode always writes.
            lineupInteger(root["version"], 1L..1L)
            // The environment is recovered by matching the stored project reference against every
            // AccountEnvironment entry, and no match is INVALID.
            val environment = AccountEnvironment.entries
                .firstOrNull { it.projectReference == root["project"] }
                ?: throw LineupSyncException(LineupFailure.INVALID)
            val key = LineupServiceKey(
                LineupAccount(environment, lineupString(root["owner"])),
                lineupString(root["profile"]),
                lineupString(root["shared"]),
            )
            // A null or missing accepted field yields null; otherwise its revision must be at
            // least 1.
            val accepted = root["accepted"]?.let { value ->
                val item = lineupObject(value, setOf("revision", "mutation", "settings"))
                RemoteCategorySettings(
                    lineupInteger(item["revision"], 1L..9007199254740991L),
                    lineupString(item["mutation"]),
                    decodeCategories(item["settings"]),
                )
            }
            // Unlike an accepted revision, an expected revision may be 0, and its upper bound is
            // exclusive.
            val outgoing = root["outgoing"]?.let { value ->
                val item = lineupObject(value, setOf("expected", "mutation", "settings"))
                CategoryMutation(
                    lineupInteger(item["expected"], 0L..<9007199254740991L),
                    lineupString(item["mutation"]),
                    decodeCategories(item["settings"]),
                )
            }
            // A pending mutation may not expect a revision older than the accepted one: accepted 5
            // with expected 4 fails, while with no accepted snapshot any expected value passes.
            checkLineup(outgoing == null || outgoing.expectedRevision >= (accepted?.revision ?: 0L))
            // This must be a JSON boolean; an absent value or any other type throws.
            val adoptionRequired = root["adoptionRequired"] as? Boolean
                ?: throw LineupSyncException(LineupFailure.INVALID)
            return CategoryLedger(
                lineupString(root["service"]),
                key,
                accepted,
                outgoing,
                adoptionRequired,
            )
        }
    }
}
