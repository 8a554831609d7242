/*
 * Checks how resolveFavoriteLineup places favourite channels into numbered slots when requested
 * snaps collide or name channels that are no longer in the channel list.
 */
package net.zendalor.iptv.dev.ui

import net.zendalor.iptv.dev.model.AxisChannel
import net.zendalor.iptv.dev.model.AxisChannelId
import org.junit.Assert.assertEquals
import org.junit.Test

class FavoriteLineupTest {
    /**
     * Builds a channel from its id alone; every other argument is fixed, so only the id tells
     * channels apart in the assertions.
     */
    private fun channel(id: String) = AxisChannel(AxisChannelId(id), 0, id, "News", nowTitle = "", nowTime = "", nextTitle = "")

    @Test
    fun requestedSlotsAreKeptOnceAndTheRestTakeTheLowestFreeSlots() {
        val resolution = resolveFavoriteLineup(
            channels = listOf("a", "b", "c", "d").map(::channel),
            favoriteIds = setOf("a", "b", "c", "gone"),
            favoriteOrder = listOf("a", "b", "c"),
            requestedSnaps = mapOf("a" to 2, "b" to 2, "gone" to 1),
        )
        // A missing channel's snapped slot stays taken; the duplicate request falls to a free slot.
        assertEquals(listOf("a" to 2, "b" to 3, "c" to 4), resolution.entries.map { it.channel.id.value to it.slot })
        // Only granted requests are reported: b's refused request for 2 is dropped here, not
        // rewritten as slot 3.
        assertEquals(mapOf("gone" to 1, "a" to 2), resolution.snappedSlots)
    }
}
