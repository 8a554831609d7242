/*
 * Exercises EpgCacheDatabase: programmes are stored per scope and channel, loadScope returns only
 * requested channels that have rows along with their fetch time, replaceChannel swaps a channel's
 * whole list, and deleteScope removes one scope while leaving others.
 */
package net.zendalor.iptv.dev.data

import androidx.test.core.app.ApplicationProvider
import net.zendalor.iptv.dev.model.ProviderEpgProgram
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class EpgCacheDatabaseTest {
    /**
     * Fixed epoch seconds; every programme time is an offset from it, and each stored programme
     * ends after nowSeconds.
     */
    private val now = 1_800_000_000L

    private fun program(title: String, start: Long, stop: Long) =
        ProviderEpgProgram(title = title, description = "d", startTimestamp = start, stopTimestamp = stop)

    @Test
    fun storedChannelEpgIsReadBackPerScopeAndReplaced() {
        val db = EpgCacheDatabase(ApplicationProvider.getApplicationContext())
        db.replaceChannel("scope-a", "101", listOf(program("News", now - 600, now + 600), program("Film", now + 600, now + 4200)), fetchedAtMillis = 5L)
        db.replaceChannel("scope-b", "101", listOf(program("Other", now - 600, now + 600)))

        // 102 was never stored, so it is absent from the keys rather than mapped to an empty
        // entry.
        val cached = db.loadScope("scope-a", listOf("101", "102"), nowSeconds = now)
        assertEquals(setOf("101"), cached.keys)
        assertEquals(listOf("News", "Film"), cached.getValue("101").programs.map { it.title })
        assertEquals(5L, cached.getValue("101").fetchedAtMillis)

        db.replaceChannel("scope-a", "101", listOf(program("Replaced", now - 60, now + 60)))
        assertEquals(listOf("Replaced"), db.loadScope("scope-a", listOf("101"), nowSeconds = now).getValue("101").programs.map { it.title })

        db.deleteScope("scope-a")
        assertTrue(db.loadScope("scope-a", listOf("101"), nowSeconds = now).isEmpty())
        assertEquals(listOf("Other"), db.loadScope("scope-b", listOf("101"), nowSeconds = now).getValue("101").programs.map { it.title })
    }
}
