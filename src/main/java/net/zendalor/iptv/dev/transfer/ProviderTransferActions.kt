/*
 * Runs the provider transfer use cases on the IO dispatcher, moving setup data between
 * LocalProviderSetup and ProviderTransferRemote for a sandbox account. overview produces the owner
 * snapshot that later calls take. Every step re-checks that snapshot against the live connection
 * revision and session, and throws IllegalStateException once either has moved.
 */
package net.zendalor.iptv.dev.transfer

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext
import net.zendalor.iptv.dev.account.AccountEnvironment
import net.zendalor.iptv.dev.account.AccountSessionProvider
import net.zendalor.iptv.dev.account.CoviaAccountClient

/**
 * The transfer use cases. Every check against account generation, identity
 * and revision happens here.
 */
class ProviderTransferActions(context: Context, val account: CoviaAccountClient) {
    private val local = LocalProviderSetup(context.applicationContext)
    private val remote: ProviderTransferRemote =
        ProviderTransferRemote(account as AccountSessionProvider, account.configuration, enabled = true)

    init {
        // Construction throws IllegalArgumentException for any environment other than SANDBOX.
        require(account.environment == AccountEnvironment.SANDBOX)
    }

    /**
     * An owner is current only while its generation is even and still equals the client's
     * connection revision: generation 4 matches revision 4 but not 5 or 6.
     */
    private fun matches(owner: ProviderTransferOwner): Boolean =
        owner.accountGeneration % 2L == 0L && owner.accountGeneration == account.connectionRevision.value

    private fun verifyOwner(owner: ProviderTransferOwner) {
        // matches runs again after the session lookup, so a revision change during that call still
        // fails.
        check(matches(owner) && account.authenticatedSession()?.ownerId == owner.id && matches(owner))
    }

    suspend fun overview(): ProviderTransferOverview? = withContext(Dispatchers.IO) {
        // The revision is read once, so the owner and every later check compare against that
        // value.
        val generation = account.connectionRevision.value
        check(generation % 2L == 0L)
        // With no authenticated session this returns null instead of throwing.
        val session = account.authenticatedSession() ?: return@withContext null
        val owner = ProviderTransferOwner(session.ownerId, generation)
        check(matches(owner))
        val status = remote.status(owner.id)
        check(matches(owner))
        ProviderTransferOverview(owner, status, session.email)
    }

    suspend fun choices(current: ProviderTransferOverview): ProviderSaveReview =
        withContext(Dispatchers.IO) {
            verifyOwner(current.owner)
            check(current.status.state == TransferState.NONE)
            ProviderSaveReview(current.status, local.options())
        }

    suspend fun save(
        owner: ProviderTransferOwner,
        consent: ProviderSaveConsent,
    ): TransferStatus = withContext(Dispatchers.IO) {
        verifyOwner(owner)
        val selected = consent.included.map { it.id }.toSet()
        check(selected.isNotEmpty())
        val offered = local.options()
        // The consent must list exactly the offered options it selects, in offered order and
        // without repeats. With offered [a, b, c], included [c, a] filters to [a, c] and fails.
        check(offered.filter { it.id in selected } == consent.included)

        val payload = local.capture(selected)
        check(matches(owner))
        val saved = remote.save(owner.id, consent.previous.revision, consent.transferId, payload.toWire())
        // The server must echo the consented transfer id and return a revision strictly higher
        // than the one the consent was based on.
        check(
            matches(owner) &&
                saved.state == TransferState.AVAILABLE &&
                saved.transferId == consent.transferId &&
                saved.revision > consent.previous.revision,
        )
        saved
    }

    suspend fun restore(current: ProviderTransferOverview): VerifiedProviderRestore =
        withContext(Dispatchers.IO) {
            verifyOwner(current.owner)
            check(current.status.state == TransferState.AVAILABLE)
            val payload = ProviderSetupPayload.fromWire(
                remote.restore(current.owner.id, current.status),
            )
            verifyOwner(current.owner)
            // local.restore receives this condition, which holds only while this coroutine is
            // active and the owner still matches.
            val applied = local.restore(payload) {
                coroutineContext.isActive && matches(current.owner)
            }
            check(matches(current.owner))
            VerifiedProviderRestore(current.status, applied)
        }

    suspend fun delete(current: ProviderTransferOverview): TransferStatus =
        withContext(Dispatchers.IO) {
            verifyOwner(current.owner)
            check(current.status.transferId != null)
            val deleted = remote.delete(current.owner.id, current.status)
            // Deletion must clear the transfer and leave the revision equal or higher.
            check(
                matches(current.owner) &&
                    deleted.state == TransferState.NONE &&
                    deleted.transferId == null &&
                    deleted.revision >= current.status.revision,
            )
            deleted
        }
}
