/*
 * Drives CategorySyncCoordinator.refresh and resolve against an in-memory store and account, with
 * a fixed mutation id and an account revision read from a lambda. The store writes only when its
 * current snapshot equals the one the caller expected and the allowed check passes. With that, the
 * tests can see a save go through, a conflict resolved from the account side, and a save whose
 * result is refused after the account revision moves.
 */
package net.zendalor.iptv.dev.lineup

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.runBlocking
import net.zendalor.iptv.dev.account.AccountEnvironment
import net.zendalor.iptv.dev.data.CategoryPersonalization
import net.zendalor.iptv.dev.data.CategorySyncSnapshot
import net.zendalor.iptv.dev.data.SavedFavoriteLineup
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class CategorySyncCoordinatorTest {
    private val owner = "00000000-0000-4000-8000-000000000001"
    private val key = LineupServiceKey(
        LineupAccount(AccountEnvironment.SANDBOX, owner),
        "00000000-0000-4000-8000-000000000002",
        "00000000-0000-4000-8000-000000000003",
    )
    private val target = LocalLineupService("svc", "scope", "TV")
    /**
     * An encoded lineup ledger with revision 1 accepted over an empty lineup, its basis hash taken
     * from an empty saved lineup.
     */
    private val lineupState = encodeLedger(
        LineupLedger("svc", key, basisHash = lineupFingerprint(SavedFavoriteLineup(emptySet(), emptyList(), emptyMap())), accepted = RemoteLineup(1, owner, LineupSnapshot(emptyList(), emptyMap()))),
    )
    private val accepted = RemoteCategorySettings(1, owner, CategoryPersonalization())
    /**
     * The category ledger starts with revision 1 of default personalization accepted; hidden is a
     * local edit that differs from it by hiding "News".
     */
    private val ledger = CategoryLedger("svc", key, accepted = accepted).encode()
    private val hidden = CategoryPersonalization(hiddenCategories = setOf("News"))

    private class Store(initial: CategorySyncSnapshot) : CategorySyncStore {
        val state = MutableStateFlow(initial)
        override fun snapshot(target: LocalLineupService) = state
        override suspend fun update(
            target: LocalLineupService,
            expected: CategorySyncSnapshot,
            state: String,
            apply: CategoryPersonalization,
            allowed: () -> Boolean,
        ): Boolean {
            // Works as a compare-and-set: a snapshot that changed since the caller read it, or a
            // false allowed(), leaves the state untouched and returns false.
            if (this.state.value != expected || !allowed()) return false
            this.state.value = expected.copy(saved = apply, state = state)
            return true
        }
    }

    private class Account(var remote: RemoteCategorySettings?, val onSave: () -> Unit = {}) : CategorySyncApi {
        val saved = mutableListOf<CategoryMutation>()
        override suspend fun currentAccount(): LineupAccount? = null
        override suspend fun readCategories(key: LineupServiceKey) = remote
        override suspend fun saveCategories(key: LineupServiceKey, change: CategoryMutation): LineupSaveResult {
            onSave()
            saved += change
            // Each save moves the account to expectedRevision + 1 under the mutation's id, so a
            // save built on revision 1 lands as revision 2.
            remote = RemoteCategorySettings(change.expectedRevision + 1, change.mutationId, change.settings)
            return LineupSaveResult.Saved(change.expectedRevision + 1)
        }
    }

    /**
     * Only the service id "svc" resolves, every category choice is allowed, and newId always
     * returns the same id, so the tests can name the mutation they expect.
     */
    private fun coordinator(api: CategorySyncApi, store: CategorySyncStore, revision: () -> Long) = CategorySyncCoordinator(
        api, store, { id -> target.takeIf { it.serviceId == id } }, revision, { _, _ -> true },
        newId = { "00000000-0000-4000-8000-000000000009" },
    )

    @Test
    fun localEditIsSavedToTheAccountAndAccepted() = runBlocking {
        // The TV hides News while the account still holds the accepted revision 1. So refresh
        // sends one mutation based on revision 1 and stores the returned revision 2 as accepted,
        // with nothing outgoing.
        val store = Store(CategorySyncSnapshot(hidden, ledger, 1, lineupState))
        val api = Account(accepted)
        val status = coordinator(api, store) { 4L }.refresh(target)
        assertEquals(LineupSyncKind.SYNCED, status.kind)
        assertEquals(listOf(CategoryMutation(1, "00000000-0000-4000-8000-000000000009", hidden)), api.saved)
        val stored = CategoryLedger.decode(store.state.value.state!!)
        assertEquals(RemoteCategorySettings(2, "00000000-0000-4000-8000-000000000009", hidden), stored.accepted)
        assertNull(stored.outgoing)
    }

    @Test
    fun bothSidesChangedAsksForAReviewThatTheAccountSideResolves() = runBlocking {
        val store = Store(CategorySyncSnapshot(hidden, ledger, 1, lineupState))
        // The account moved to revision 2 with a custom order while the TV hid News, so refresh
        // reports a conflict whose review carries the account's settings.
        val remote = RemoteCategorySettings(2, "00000000-0000-4000-8000-000000000005", CategoryPersonalization(customOrder = listOf("Kids")))
        val sync = coordinator(Account(remote), store) { 4L }
        val review = sync.refresh(target)
        assertEquals(LineupSyncKind.CONFLICT, review.kind)
        assertEquals(remote.settings, review.review!!.account)
        // Choosing the account side writes the account's settings into the store as the saved
        // personalization.
        assertEquals(LineupSyncKind.SYNCED, sync.resolve(target, review.review!!, useAccount = true).kind)
        assertEquals(remote.settings, store.state.value.saved)
    }

    @Test
    fun commitIsRefusedOnceTheAccountRevisionMoves() = runBlocking {
        // The coordinator reads the revision through the lambda, and onSave below moves it from 4
        // to 5 inside saveCategories.
        var revision = 4L
        val store = Store(CategorySyncSnapshot(hidden, ledger, 1, lineupState))
        // The account changes while the save is in flight, so its result may not be stored.
        val status = coordinator(Account(accepted) { revision = 5L }, store) { revision }.refresh(target)
        assertEquals(LineupSyncKind.PENDING, status.kind)
        // The mutation stays in the stored ledger as outgoing, still based on revision 1.
        assertEquals(CategoryMutation(1, "00000000-0000-4000-8000-000000000009", hidden), CategoryLedger.decode(store.state.value.state!!).outgoing)
    }
}
