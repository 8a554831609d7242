/*
 * Holds a lineup of channels and snaps that map channel keys to positions. The init block fails on
 * any snapshot that breaks its limits: more than 20000 channels, bad or repeated keys, or
 * unacceptable labels.
 */
package net.zendalor.iptv.dev.lineup

data class LineupSnapshot(
    val channels: List<LineupChannel>,
    val snaps: Map<String, Int>,
) {
    init {
        checkLineup(channels.size <= 20000)
        // Keys gather as channels are checked, so a repeated key makes add return false and fail,
        // and snaps are later matched against this set.
        val keys = HashSet<String>(channels.size)
        channels.forEach { channel ->
            checkLineup(isLineupKey(channel.key) && keys.add(channel.key))
            checkLineup(channel.title == null || safeLineupLabel(channel.title, 160) != null)
            checkLineup(
                channel.category == null ||
                    safeLineupLabel(channel.category, 96) != null,
            )
        }
        // Snaps must refer to known channels and hold distinct positive positions.
        checkLineup(
            snaps.keys.all(keys::contains) &&
                snaps.values.all { it > 0 } &&
                snaps.values.toSet().size == snaps.size,
        )
    }
}
