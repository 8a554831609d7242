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
