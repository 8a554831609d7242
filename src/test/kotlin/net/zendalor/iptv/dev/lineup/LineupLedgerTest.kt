/*
 * Exercises the lineup sync helpers without a server: the text encoding of lineup and category
 * ledgers, the checks decodeLedger makes, lineupFingerprint, compareLineups and
 * assignedLineupSlots. Both helpers below build keys as "xtream:<n>". So a snapshot and a saved
 * lineup made from the same numbers name the same channels.
 */
package net.zendalor.iptv.dev.lineup

import net.zendalor.iptv.dev.account.AccountEnvironment
import net.zendalor.iptv.dev.data.CategoryPersonalization
import net.zendalor.iptv.dev.data.CategorySortMode
import net.zendalor.iptv.dev.data.SavedFavoriteLineup
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class LineupLedgerTest {
    private val owner = "00000000-0000-4000-8000-000000000001"
    private val profile = "00000000-0000-4000-8000-000000000002"
    private val shared = "00000000-0000-4000-8000-000000000003"
    private val mutation = "00000000-0000-4000-8000-000000000004"
    private val key = LineupServiceKey(LineupAccount(AccountEnvironment.SANDBOX, owner), profile, shared)

    /**
     * snapshot("1", "2") gives channels xtream:1 titled "Ch 1" and xtream:2 titled "Ch 2"; snap
     * keys get the same prefix.
     */
    private fun snapshot(vararg keys: String, snaps: Map<String, Int> = emptyMap()) =
        LineupSnapshot(keys.map { LineupChannel("xtream:$it", title = "Ch $it") }, snaps.mapKeys { "xtream:${it.key}" })

    /**
     * The same keys fill both the id set and the order list, so in what this builds the ids and
     * the order always agree.
     */
    private fun saved(vararg keys: String, snaps: Map<String, Int> = emptyMap()) =
        keys.map { "xtream:$it" }.let { SavedFavoriteLineup(it.toSet(), it, snaps.mapKeys { e -> "xtream:${e.key}" }) }

    @Test
    fun ledgerSurvivesEncodeAndDecode() {
        val local = saved("1", "2", snaps = mapOf("2" to 7))
        val ledger = LineupLedger(
            localServiceId = "svc",
            key = key,
            basisGeneration = 3,
            basisHash = lineupFingerprint(local),
            untrackedGeneration = 1,
            accepted = RemoteLineup(4, mutation, snapshot("1", "2")),
            outgoing = LineupPending(LineupSave(4, mutation, snapshot("2", "1", snaps = mapOf("2" to 7))), 3, 1, lineupFingerprint(local)),
            preservedLocal = local,
        )
        // Every field, including the outgoing save and the preserved local lineup, must come back
        // equal after a round trip.
        assertEquals(ledger, decodeLedger(encodeLedger(ledger)))

        val category = CategoryLedger(
            serviceId = "svc",
            key = key,
            accepted = RemoteCategorySettings(2, mutation, CategoryPersonalization(setOf("News"))),
            outgoing = CategoryMutation(2, mutation, CategoryPersonalization(customOrder = listOf("Kids"), sortMode = CategorySortMode.CUSTOM)),
            adoptionRequired = true,
        )
        assertEquals(category, CategoryLedger.decode(category.encode()))
    }

    @Test
    fun decodeRejectsEmptyOrForeignLedgers() {
        val accepted = LineupLedger("svc", key, basisHash = lineupFingerprint(saved("1")), accepted = RemoteLineup(1, mutation, snapshot("1")))
        // The variants below edit this text directly, so they rely on it holding
        // "tv-account-sandbox" and "version":1 exactly as written, without spaces.
        val text = encodeLedger(accepted)
        // A ledger with nothing accepted, reviewed or outgoing, an unknown project and a later
        // version are all INVALID.
        for (bad in listOf(
            encodeLedger(accepted.copy(accepted = null)),
            text.replace("\"tv-account-sandbox\"", "\"elsewhere\""),
            text.replace("\"version\":1", "\"version\":2"),
        )) {
            // Proves that each variant really differs from the valid text, so a replace that found
            // nothing cannot pass unnoticed.
            assertNotEquals(text, bad)
            val error = assertThrows(LineupSyncException::class.java) { decodeLedger(bad) }
            assertEquals(LineupFailure.INVALID, error.reason)
        }
    }

    @Test
    fun fingerprintIgnoresIdSetOrderButNotLineupOrder() {
        val a = saved("1", "2")
        // The same ids in another set order give the same fingerprint.
        assertEquals(lineupFingerprint(a), lineupFingerprint(a.copy(ids = linkedSetOf("xtream:2", "xtream:1"))))
        // The order list 2,1 instead of 1,2 changes the fingerprint, and so does adding a snap
        // entry.
        assertNotEquals(lineupFingerprint(a), lineupFingerprint(saved("2", "1")))
        assertNotEquals(lineupFingerprint(a), lineupFingerprint(saved("1", "2", snaps = mapOf("1" to 3))))
    }

    @Test
    fun reviewRaisesCompetingEditsOnlyWhenBothSidesChanged() {
        val catalogue = LineupCatalogue(snapshot("1", "2", "3").channels, true)
        // The ledger's accepted lineup is 1,2,3 at revision 1, and the account now holds 3,1,2 at
        // revision 2.
        val ledger = LineupLedger("svc", key, accepted = RemoteLineup(1, mutation, snapshot("1", "2", "3")))
        val remote = RemoteLineup(2, mutation, snapshot("3", "1", "2"))

        // Only the account moved: differences, but no competing edits.
        val remoteOnly = compareLineups(saved("1", "2", "3"), ledger, remote, catalogue, 9, tracked = true)
        assertFalse(remoteOnly.competingEdits)
        assertEquals(listOf("xtream:1", "xtream:2", "xtream:3"), remoteOnly.changes.map { it.key })
        // The token takes the account lineup's revision 2 and the account revision 9 passed in.
        assertEquals(2, remoteOnly.token.revision)
        assertEquals(9, remoteOnly.token.accountRevision)

        // Both moved: competing edits, unless the lineup is untracked.
        val both = compareLineups(saved("2", "1", "3"), ledger, remote, catalogue, 9, tracked = true)
        assertTrue(both.competingEdits)
        // Positions count from 1: xtream:2 is first in the TV's 2,1,3 and third in the account's
        // 3,1,2.
        assertEquals(1, both.changes.single { it.key == "xtream:2" }.tvPosition)
        assertEquals(3, both.changes.single { it.key == "xtream:2" }.accountPosition)
        // The same edits with tracked = false raise no competing edits.
        assertFalse(compareLineups(saved("2", "1", "3"), ledger, remote, catalogue, 9, tracked = false).competingEdits)

        // The same lineup on both sides yields no differences.
        assertTrue(compareLineups(saved("3", "1", "2"), ledger, remote, catalogue, 9, tracked = true).changes.isEmpty())
    }

    @Test
    fun slotsKeepFirstRequestAndFillTheLowestFreeNumbers() {
        // Requests are honoured in list order: a keeps 2, b's clashing 2 falls to the lowest free
        // number 1, and c takes the next free number 3. In the second case, b keeps its 5 and a,
        // the only visible key, takes 1. c, which asked for 0 and is not visible, gets no entry.
        assertEquals(
            mapOf("a" to 2, "b" to 1, "c" to 3),
            assignedLineupSlots(listOf("a", "b", "c"), mapOf("a" to 2, "b" to 2)),
        )
        // Keys outside the visible set get no filler number, but keep a requested one.
        assertEquals(
            mapOf("b" to 5, "a" to 1),
            assignedLineupSlots(listOf("a", "b", "c"), mapOf("b" to 5, "c" to 0), visibleKeys = setOf("a")),
        )
    }
}
