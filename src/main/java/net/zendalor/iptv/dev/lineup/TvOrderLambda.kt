/*
 * Builds the ordered channel keys for a saved lineup from the baseline's channels plus catalogue
 * entries for saved ids that have no saved order position and are absent from the baseline.
 */
package net.zendalor.iptv.dev.lineup

import net.zendalor.iptv.dev.data.LineupSyncSnapshot

internal class TvOrderLambda(
  private val local: LineupSyncSnapshot,
  private val baseline: LineupSnapshot,
  private val coordinator: LineupSyncCoordinator,
  private val target: LocalLineupService,
) {
  suspend operator fun invoke(): List<String> {
    val reordered = local.saved.ids - local.saved.order.toSet()
    val catalogueChannels =
      buildSet {
          addAll(reordered)
          baseline.channels.forEach { remove(it.key) }
        }
        .takeIf { it.isNotEmpty() }
        ?.let { coordinator.catalogue(target, it).channels }
        .orEmpty()
    return local.saved.orderedLineupKeys(
      baseline.channels.asSequence().map { it.key } + catalogueChannels.asSequence().map { it.key },
    )
  }
}
