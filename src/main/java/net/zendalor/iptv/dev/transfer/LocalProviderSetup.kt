/*
 * Lists saved TV services whose stored logins can be transferred, captures a selected set into a
 * payload, and restores a payload into local storage. Listing and capture read a registry snapshot
 * and keep only services that pass eligible. Restore holds a mutex shared by every instance and
 * hands restoreVerifiedProviders three steps: a planning step on the IO dispatcher, a check that
 * authenticates one login through the provider, and a commit step on the main dispatcher.
 */
package net.zendalor.iptv.dev.transfer

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import net.zendalor.iptv.dev.data.TvServiceRecord
import net.zendalor.iptv.dev.data.TvServiceRegistry
import net.zendalor.iptv.dev.data.TvServiceRegistryBackupState
import net.zendalor.iptv.dev.provider.ProviderCredentials
import net.zendalor.iptv.dev.provider.xtream.XtreamLiveTvProvider
import net.zendalor.iptv.dev.security.SecureCredentialStore

class LocalProviderSetup(context: Context) {
    private val registry = TvServiceRegistry(context.applicationContext)
    private val logins = SecureCredentialStore(context.applicationContext)
    private val provider = XtreamLiveTvProvider()

    /**
     * Services that fail eligible are dropped, so the list can be empty; the flag marks the
     * snapshot's default service.
     */
    fun options(): List<TransferServiceOption> {
        val snapshot = registry.transferSnapshot()
        return snapshot.services.mapNotNull { service ->
            eligible(service)?.let { TransferServiceOption(it.id, it.label, it.id == snapshot.defaultServiceId) }
        }
    }

    fun capture(selectedIds: Set<String>): ProviderSetupPayload {
        val snapshot = registry.transferSnapshot()
        return captureSelectedProviders(snapshot.services, snapshot.defaultServiceId, selectedIds, ::eligible)
    }

    private fun eligible(service: TvServiceRecord): TransferProvider? {
        // A service is skipped when loading its login throws IllegalArgumentException or yields
        // null, and also when the password is blank.
        val credentials = storedLogin(service.serviceId) ?: return null
        if (credentials.password.isBlank()) return null
        // Fall back to a generic name when the saved label could leak login details.
        val label = service.displayName
            .takeIf { safeTransferLabel(it, credentials) }
            ?: "TV service ${service.createdOrdinal + 1}"
        // For example, a createdOrdinal of 0 with an unsafe label gives "TV service 1"; a
        // TransferProvider constructor that rejects its input also skips the service.
        return try { TransferProvider(service.serviceId, label, credentials) } catch (e: IllegalArgumentException) { null }
    }

    suspend fun restore(payload: ProviderSetupPayload, stillAuthorized: () -> Boolean): Int =
        restoreLock.withLock {
            // These hold the default id and destinations seen while planning, so the commit step
            // can tell whether storage changed while logins were being authenticated.
            var initialDefault: String? = null
            var initialDestinations: List<DestinationService> = emptyList()
            restoreVerifiedProviders(
                payload,
                stillAuthorized,
                {
                    withContext(Dispatchers.IO) {
                        val snapshot = registry.transferSnapshot()
                        initialDefault = snapshot.defaultServiceId
                        initialDestinations = readDestinations(snapshot)
                        providerRestorePlan(payload, initialDestinations, snapshot.defaultServiceId)
                    }
                },
                { credentials -> provider.authenticate(credentials).success },
                {
                    withContext(Dispatchers.Main.immediate) {
                        // Authentication runs between planning and this step, so the signed-in
                        // account is checked again before anything is written.
                        if (!stillAuthorized()) throw IllegalStateException("The signed-in account changed.")
                        val snapshot = registry.transferSnapshot()
                        val current = readDestinations(snapshot)
                        // The saved services must still match what was read before authentication.
                        if (snapshot.defaultServiceId != initialDefault || current.size != initialDestinations.size || current.zip(initialDestinations).any { (a, b) -> a.id != b.id || a.label != b.label || a.credentials != b.credentials }) throw IllegalStateException("Saved TV services changed during verification.")
                        val plan = providerRestorePlan(payload, current, snapshot.defaultServiceId)
                        // Throws if the recomputed plan has no default service.
                        val defaultId = checkNotNull(plan.defaultId)
                        // Logins are saved inside the append callback, and the account is checked
                        // again after saving them.
                        registry.appendTransferred(snapshot, plan.additions.map { it.id to it.label }, defaultId) {
                            logins.saveTransferLogins(plan.additions.associate { it.id to it.credentials }, stillAuthorized)
                            if (!stillAuthorized()) throw IllegalStateException("The signed-in account changed.")
                        }
                        // Reads storage back after writing: every payload service must map to an
                        // existing local service with equal credentials, and the default must be
                        // the planned one. getValue throws if the plan has no mapping for an id.
                        if (payload.services.any { service -> val local = plan.localIds.getValue(service.id); registry.find(local) == null || logins.loadForBackup(local) != service.credentials } || registry.defaultService()?.serviceId != defaultId) throw IllegalStateException("Local setup verification failed.")
                    }
                },
            )
        }

    private fun readDestinations(snapshot: TvServiceRegistryBackupState): List<DestinationService> =
        snapshot.services.map { DestinationService(it.serviceId, it.displayName, storedLogin(it.serviceId)) }

    /** A stored login that fails to load with IllegalArgumentException counts as none. */
    private fun storedLogin(serviceId: String): ProviderCredentials? =
        try { logins.loadForBackup(serviceId) } catch (e: IllegalArgumentException) { null }

    private companion object {
        /**
         * Because it lives in the companion, all instances share it, so restores never run at the
         * same time.
         */
        val restoreLock = Mutex()
    }
}
