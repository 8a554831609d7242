/*
 * Round-trips the setup through runLocalBackup and restoreLocalBackup: saveSetup writes two
 * services with logins, favourites, a snap and category choices, state() snapshots them, and each
 * test backs up to one cache file, then alters the app state or the file and restores.
 */
package net.zendalor.iptv.dev.backup

import android.net.Uri
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import net.zendalor.iptv.dev.data.CategoryPersonalization
import net.zendalor.iptv.dev.data.CategorySortMode
import net.zendalor.iptv.dev.data.DataHost
import net.zendalor.iptv.dev.data.SavedFavoriteLineup
import net.zendalor.iptv.dev.data.SettingsRepository
import net.zendalor.iptv.dev.data.TvServiceRegistry
import net.zendalor.iptv.dev.data.buildEpgAccountScope
import net.zendalor.iptv.dev.provider.ProviderCredentials
import net.zendalor.iptv.dev.security.SecureCredentialStore
import net.zendalor.iptv.dev.ui.restoreLocalBackup
import net.zendalor.iptv.dev.ui.runLocalBackup
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LocalBackupTest {
    private val context = DataHost.start()
    private val registry = TvServiceRegistry(context)
    private val store = SecureCredentialStore(context)
    private val settings = SettingsRepository(context)
    private val manager = AxisLocalBackupManager(context, registry, settings, store)
    private val file = File(context.cacheDir, "setup.axisbackup")
    private val uri = Uri.fromFile(file)
    private val loginA = ProviderCredentials("alice", "pw-a", "http://127.0.0.1:8080")
    private val loginB = ProviderCredentials("bob", "", "http://127.0.0.1:8081")
    /**
     * Favourites and snaps are keyed by these scopes, built from the logins, while category
     * settings are keyed by service id.
     */
    private val scopeA = buildEpgAccountScope(loginA)
    private val scopeB = buildEpgAccountScope(loginB)

    /** Two services with logins, My Channels, a snap and category choices. */
    private suspend fun saveSetup(): List<String> {
        val a = registry.createService("Living room", 2)
        val b = registry.createService("Bedroom", 1)
        store.save(a.serviceId, loginA)
        store.save(b.serviceId, loginB)
        registry.setDefaultService(b.serviceId)
        settings.toggleFavoriteChannel(scopeA, "101")
        settings.toggleFavoriteChannel(scopeA, "102")
        // The snap is set with the lineup as it stands after the two toggles; the restore test
        // expects it back as 102 mapped to 1.
        settings.setFavoriteChannelSnap(scopeA, "102", 1, settings.favoriteLineup(scopeA).first())
        settings.toggleFavoriteChannel(scopeB, "201")
        settings.setCategoryHidden(a.serviceId, "Kids", true)
        settings.setCategoryCustomOrder(b.serviceId, listOf("News", "Sports"), CategoryPersonalization())
        settings.setLastSuccessfulChannelId("101")
        settings.setOnboardingComplete(true)
        return listOf(a.serviceId, b.serviceId)
    }

    /**
     * assertEquals on this list compares each element with equals, so a restore must reproduce
     * every item, including the default service and each service's stored login.
     */
    private suspend fun state() = listOf(
        registry.services(), registry.defaultService()?.serviceId,
        registry.services().map { store.load(it.serviceId) },
        settings.favoriteLineup(scopeA).first(), settings.favoriteLineup(scopeB).first(),
        registry.services().map { settings.categoryPersonalization(it.serviceId).first() },
        settings.lastSuccessfulChannelId.first(), settings.onboardingComplete.first(),
    )

    /**
     * The callback's result is read only after runLocalBackup returns; if it was not called by
     * then, the outcome stays false to null.
     */
    private suspend fun backUp(): Pair<Boolean, String?> {
        var outcome: Pair<Boolean, String?> = false to null
        runLocalBackup(manager, uri) { ok, message -> outcome = ok to message }
        return outcome
    }

    private suspend fun restore(): Pair<Boolean, String?> {
        var outcome: Pair<Boolean, String?> = false to null
        var restarted = false
        // Of the lambdas only the result callback and the trailing one are observed; the trailing
        // one marks a restart, which the next line requires exactly when the restore succeeded.
        restoreLocalBackup(manager, uri, { _, _ -> }, {}, {}, {}, { ok, message -> outcome = ok to message }) { restarted = true }
        assertEquals(outcome.first, restarted)
        return outcome
    }

    @Test
    fun aBackupRestoresIntoAFreshAppState() = runBlocking {
        val (a, b) = saveSetup()
        val saved = state()
        assertEquals(true to "Backup created and verified • 2 TV Services", backUp())
        assertTrue(String(file.readBytes(), Charsets.UTF_8).startsWith("AXISBACKUP/2\nSHA256:"))

        // A fresh app state: another service, no logins and no settings of the old ones.
        listOf(a, b).forEach { id ->
            settings.clearTvServicePersonalization(id, buildEpgAccountScope(store.load(id)!!), emptySet())
            // The scope for clearing personalization is built from the stored login, so the login
            // is cleared only after it.
            store.clear(id)
            registry.setDefaultService(registry.services().last().serviceId)
        }
        // Writes back the registry's own export with no services and no default, so only Other
        // exists before the restore.
        registry.replaceFromBackup(registry.exportBackupState().copy(services = emptyList(), defaultServiceId = null))
        val other = registry.createService("Other", 1)
        settings.setOnboardingComplete(false)
        settings.setLastSuccessfulChannelId(null)
        assertEquals(SavedFavoriteLineup(emptySet(), emptyList(), emptyMap()), settings.favoriteLineup(scopeA).first())

        assertEquals(true to "Backup restored • 2 TV Services", restore())
        assertEquals(saved, state())
        assertNull(registry.find(other.serviceId))
        assertEquals(SavedFavoriteLineup(setOf("101", "102"), listOf("101", "102"), mapOf("102" to 1)), settings.favoriteLineup(scopeA).first())
        assertEquals(CategorySortMode.CUSTOM, settings.categoryPersonalization(b).first().sortMode)
        assertTrue(settings.categorySyncSnapshot(a, scopeA).first().requiresAdoption)
    }

    @Test
    fun aDamagedBackupIsRefusedAndTheStateKept() = runBlocking {
        saveSetup()
        assertTrue(backUp().first)
        val bytes = file.readBytes()
        // One changed byte in the body no longer matches the header's hash.
        bytes[bytes.size - 3] = (bytes[bytes.size - 3] + 1).toByte()
        file.writeBytes(bytes)
        // Made after the backup, so an unchanged state shows the refused restore wrote nothing.
        settings.toggleFavoriteChannel(scopeA, "103")
        val current = state()

        val (ok, message) = restore()
        assertFalse(ok)
        assertTrue(message!!.startsWith("That backup couldn't be restored."))
        assertEquals(current, state())
    }

    @Test
    fun noBackupIsWrittenWithoutServicesOrForDataNoServiceCovers() = runBlocking {
        assertFalse(backUp().first)
        assertFalse(file.exists())
        registry.createService("A", 1)
        // A favourite under a scope that belongs to no service still yields no backup and no file.
        settings.toggleFavoriteChannel("orphan-scope", "101")
        assertFalse(backUp().first)
        assertFalse(file.exists())
    }
}
