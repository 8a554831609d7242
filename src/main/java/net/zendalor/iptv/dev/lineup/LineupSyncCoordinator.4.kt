/*
 * Keeps local lineup services in sync with stored ledgers. seed binds a profile's selection,
 * refresh re-syncs an existing binding, and useLocal and useShared settle a conflict, all through
 * execute. syncInForeground runs a background refresh and, every minute, refreshes each stored
 * scope.
 */
package net.zendalor.iptv.dev.lineup

import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import net.zendalor.iptv.dev.data.LineupSyncSnapshot

class LineupSyncCoordinator(
    private val store: LineupSyncStore,
    private val resolveService: (String) -> LocalLineupService?,
) {
    // Renders the pending status and flags it as waiting on a category review.
    private suspend fun categoryChanges(
        target: LocalLineupService,
        local: LineupSyncSnapshot,
        current: LineupLedger,
    ): LineupSyncStatus = render(target, local, current, LineupSyncKind.PENDING)
        .copy(selectionIssue = LineupSelectionIssue.CATEGORY_CHANGES)

    /**
     * A selection that needs a category review returns a pending status and skips refreshBound. A
     * failed selection is rethrown as IllegalStateException carrying the SELECTION issue text.
     */
    suspend fun seed(target: LocalLineupService, profileId: String): LineupSyncStatus = execute(target) { account, local, _ ->
        val selection = store.selectionAfterSession(
            serviceId = target.id,
            account = target.accountScope,
            source = target.signature,
            profileId = profileId,
            sourceVariant = target.sourceVariant,
        )
        selection.map { clean ->
            if (requireNotNull(clean).categoryReviewRequired) return@execute categoryChanges(target, local, clean)
            refreshBound(account, target, local, requireNotNull(clean))
        }.getOrElse { throw IllegalStateException(target.genericIssue(Lifecycle.SELECTION), it) }
    }

    /**
     * checkNotNull throws IllegalStateException when execute supplies no stored ledger.
     */
    suspend fun refresh(target: LocalLineupService): LineupSyncStatus = execute(target, true) { account, local, stored ->
        refreshBound(account, target, local, checkNotNull(stored))
    }

    suspend fun useLocal(
        target: LocalLineupService,
        expectedRevision: Long,
        expectedReview: LineupReviewToken? = null,
    ): LineupSyncStatus = resolve(target, expectedRevision, expectedReview, useShared = false)

    /**
     * Identical to useLocal apart from the useShared flag passed to resolve.
     */
    suspend fun useShared(
        target: LocalLineupService,
        expectedRevision: Long,
        expectedReview: LineupReviewToken? = null,
    ): LineupSyncStatus = resolve(target, expectedRevision, expectedReview, useShared = true)

    /**
     * coroutineScope waits for the launched child, so this returns only by cancellation or a
     * thrown exception. Exceptions from refresh are not caught and end both loops.
     */
    suspend fun syncInForeground() = coroutineScope {
        launch { syncInForegroundRefresh(this@LineupSyncCoordinator) }
        while (true) {
            delay(60_000)
            // A storage failure while reading the scopes skips this round.
            val scopes = try {
                store.scopes().first()
            } catch (e: IOException) {
                continue
            }
            for (scope in scopes) refreshScope(scope)
        }
    }

    private suspend fun retryStorage(error: Throwable): Boolean {
        // Only IOException is retried, after a one-minute wait; other errors return false at once.
        if (error !is IOException) return false
        delay(60_000)
        return true
    }

    private suspend fun refreshScope(scope: String) {
        val ledger = try {
            state(store.snapshot(scope).first())
        } catch (e: CancellationException) {
            throw e
        } catch (e: IOException) {
            return
        } catch (e: IllegalArgumentException) {
            return
        } catch (e: LineupSyncException) {
            return
        }
        if (ledger == null) return
        val target = resolveService(ledger.localServiceId) ?: return
        // A ledger naming a service from another account scope is skipped.
        if (target.accountScope == scope) refresh(target)
    }
}
