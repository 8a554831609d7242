/*
 * Bundles an epoch, coordinator and service into a no-argument predicate that defers to allowed.
 */
package net.zendalor.iptv.dev.lineup

internal class CommitAllowedCheck(
    private val epoch: Long,
    private val coordinator: CategorySyncCoordinator,
    private val service: LocalLineupService,
) : () -> Boolean {
    override fun invoke(): Boolean = allowed(epoch, coordinator, service)
}

// A commit may go ahead only while the account revision the run started under still holds and
// the service still belongs to the same account scope.
internal fun allowed(epoch: Long, coordinator: CategorySyncCoordinator, service: LocalLineupService): Boolean =
    coordinator.accountRevision() == epoch &&
        coordinator.resolveService(service.serviceId)?.accountScope == service.accountScope
