/*
 * Serializes lineup sync runs for a local service behind the shared operation mutex, loading the
 * account-scoped snapshot and its ledger before a caller-supplied action runs. Binding, service
 * and account checks precede the action, and any failure is turned into a status through failure.
 * The resulting error kind is then remembered per service identity, or cleared when the run ends
 * without one.
 */
package net.zendalor.iptv.dev.lineup

import java.io.IOException
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import net.zendalor.iptv.dev.data.LineupSyncSnapshot

class LineupSyncCoordinator(
    internal val store: LineupSyncStore,
    private val operation: Mutex,
) {

    /**
     * Reset to null whenever a run fails with AUTH.
     */
    internal val verifiedAccount = MutableStateFlow<RequestAccount?>(null)

    /**
     * Latest error kind keyed by service identity pair.
     */
    private val errors = MutableStateFlow<Map<Pair<String, String>, LineupSyncKind>>(emptyMap())

    /** Thrown when the stored ledger was bound to a different local service. */
    private class ServiceChanged : IllegalStateException()

    /**
     * Runs [action] under the operation lock with the local snapshot, its ledger and the verified
     * account, maps failures to a sync status and records the resulting error kind for the service.
     */
    private suspend fun execute(
        target: LocalLineupService,
        requireBinding: Boolean,
        selecting: Boolean,
        action: suspend (RequestAccount, LineupSyncSnapshot, LineupLedger?) -> LineupSyncStatus,
    ): LineupSyncStatus = operation.withLock {
        // Declared outside the try so the catch blocks can pass whatever was loaded before the
        // failure; both stay null if loading the snapshot threw.
        var local: LineupSyncSnapshot? = null
        var stored: LineupLedger? = null
        val status = try {
            val snapshot = store.snapshot(target.accountScope).first()
            local = snapshot
            val ledger = state(snapshot)
            stored = ledger
            // When binding is required and no ledger exists, the action is skipped and the
            // snapshot is rendered unbound.
            if (ledger == null && requireBinding) {
                render(target, snapshot, null)
            } else {
                if (ledger != null && ledger.localServiceId != target.serviceId) throw ServiceChanged()
                val account = account()
                checkService(account, target)
                // A ledger owned by another account is handled as an AUTH failure, which also
                // clears verifiedAccount.
                if (ledger != null && ledger.key.account != account.account) {
                    throw LineupSyncException(LineupFailure.AUTH)
                }
                action(account, snapshot, ledger)
            }
        } catch (e: CancellationException) {
            // Rethrown so cancellation is not reported as a status and leaves the errors map
            // unchanged.
            throw e
        } catch (e: ServiceChanged) {
            failure(target, local, stored, LineupSyncKind.SERVICE_CHANGED)
        } catch (e: LineupSyncException) {
            if (e.reason == LineupFailure.AUTH) verifiedAccount.value = null
            val kind = when (e.reason) {
                LineupFailure.AUTH -> LineupSyncKind.AUTH_REQUIRED
                LineupFailure.UNAVAILABLE -> LineupSyncKind.UNAVAILABLE
                LineupFailure.INVALID -> LineupSyncKind.INVALID
            }
            failure(target, local, stored, kind)
        } catch (e: IOException) {
            failure(target, local, stored, LineupSyncKind.UNAVAILABLE)
        } catch (e: IllegalArgumentException) {
            failure(target, local, stored, LineupSyncKind.INVALID)
        }

        // Only error kinds are remembered per service; any other result clears the entry.
        val kind = status.kind.takeIf {
            it in setOf(
                LineupSyncKind.AUTH_REQUIRED,
                LineupSyncKind.UNAVAILABLE,
                LineupSyncKind.INVALID,
                LineupSyncKind.SERVICE_CHANGED,
                LineupSyncKind.CATALOGUE_UNVERIFIED,
            )
        }
        // For a selecting run with an existing ledger, an error other than AUTH_REQUIRED leaves
        // the previous entry as it was; for example, UNAVAILABLE skips the update, while
        // AUTH_REQUIRED or a non-error result still applies it.
        if (!selecting || stored == null || kind == null || kind == LineupSyncKind.AUTH_REQUIRED) {
            errors.update {
                if (kind == null) it - target.identity else it + (target.identity to kind)
            }
        }
        status
    }
}
