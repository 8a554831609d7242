/*
 * Tests the life of a TV service across the registry, the credential store, settings and the EPG
 * cache, all built on one context from DataHost.start(). Services are created with createService
 * and given logins in SecureCredentialStore. They are then either removed through removeTvService,
 * which must clear per-service data but keep data that a remaining service still shares, or moved
 * to another login through saveTvServiceAccount inside attemptTvServiceAccountChange. The remove
 * helper turns removeTvService's callback into a returned pair so that each case can assert on it.
 */
package net.zendalor.iptv.dev.ui

import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import net.zendalor.iptv.dev.data.DataHost
import net.zendalor.iptv.dev.data.DefaultTvServiceChange
import net.zendalor.iptv.dev.data.EpgCacheDatabase
import net.zendalor.iptv.dev.data.SettingsRepository
import net.zendalor.iptv.dev.data.TvServiceRecord
import net.zendalor.iptv.dev.data.TvServiceRegistry
import net.zendalor.iptv.dev.data.TvServiceScopeCollisionException
import net.zendalor.iptv.dev.data.attemptTvServiceAccountChange
import net.zendalor.iptv.dev.data.buildEpgAccountScope
import net.zendalor.iptv.dev.data.saveTvServiceAccount
import net.zendalor.iptv.dev.model.ProviderEpgProgram
import net.zendalor.iptv.dev.provider.ProviderCredentials
import net.zendalor.iptv.dev.security.SecureCredentialStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TvServiceLifecycleTest {
    private val context = DataHost.start()
    private val registry = TvServiceRegistry(context)
    private val store = SecureCredentialStore(context)
    private val settings = SettingsRepository(context)
    private val epg = EpgCacheDatabase(context)
    private val loginA = ProviderCredentials("alice", "pw-a", "http://127.0.0.1:8080")
    private val loginB = ProviderCredentials("bob", "pw-b", "http://127.0.0.1:8080")

    /**
     * The outcome starts as a failure with the text "not reported", so a run that never calls back
     * cannot pass as a success. The state holders are built fresh from the registry's current
     * list, and active lets a case mark one service as the one in use.
     */
    private suspend fun remove(serviceId: String, active: TvServiceRecord? = null): Pair<Boolean, String?> {
        var outcome: Pair<Boolean, String?> = false to "not reported"
        removeTvService(
            registry, serviceId, { ok, message -> outcome = ok to message }, store, settings,
            mutableStateOf(active), ResidentLiveTvSessions(), mutableStateOf(registry.services()),
            mutableStateOf(registry.services().map { it.serviceId }.toSet()), mutableIntStateOf(0), epg,
        )
        return outcome
    }

    @Test
    fun aServiceIsCreatedMadeDefaultAndRemovedWithItsCredentials() = runBlocking {
        val a = registry.createService("Living room", 2)
        val b = registry.createService("Bedroom", 200)
        // Codenames follow creation order, so the first two services are expected to be Astra and
        // then Borealis.
        assertEquals(listOf("Astra", "Borealis"), registry.services().map { it.internalCodename })
        // A requested limit of 200 is expected to be stored as 99.
        assertEquals(99, b.connectionLimit)
        store.save(a.serviceId, loginA)
        store.save(b.serviceId, loginB)
        assertEquals(loginA, SecureCredentialStore(context).load(a.serviceId))
        assertEquals(loginB, store.loadForBackup(b.serviceId))

        // The four lambdas give DefaultTvServiceChange its check that an id names a registered
        // service, the current default, the setter, and the settings call that records the last
        // successful channel.
        val change = DefaultTvServiceChange(
            { id -> id != null && registry.find(id) != null },
            { registry.defaultService()?.serviceId },
            { id -> registry.setDefaultService(id!!) },
            settings::setLastSuccessfulChannelId,
        )
        assertTrue(change.changeDefault(b.serviceId))
        assertEquals(b.serviceId, registry.defaultService()?.serviceId)

        // Scopes come from the login, so favourites and EPG rows keyed by scopeA belong to every
        // service that signs in with loginA.
        val scopeA = buildEpgAccountScope(loginA)
        settings.toggleFavoriteChannel(scopeA, "101")
        settings.setCategoryHidden(a.serviceId, "Kids", true)
        epg.replaceChannel(scopeA, "101", listOf(ProviderEpgProgram("News", "d", 1L, 2L)))

        assertFalse(epg.loadScope(scopeA, listOf("101"), nowSeconds = 1L).isEmpty())
        // Success reports true with no message. The checks that follow expect the service, its
        // login, its favourites, its hidden categories and its cached programmes to be gone, while
        // b keeps its login.
        assertEquals(true to null, remove(a.serviceId))
        assertEquals(listOf(b.serviceId), registry.services().map { it.serviceId })
        assertNull(store.load(a.serviceId))
        assertEquals(loginB, store.load(b.serviceId))
        assertEquals(emptySet<String>(), settings.favoriteLineup(scopeA).first().ids)
        assertEquals(emptySet<String>(), settings.categoryPersonalization(a.serviceId).first().hiddenCategories)
        assertTrue(epg.loadScope(scopeA, listOf("101"), nowSeconds = 1L).isEmpty())
    }

    @Test
    fun theDefaultOrActiveServiceIsNotRemovedAndASharedScopeKeepsItsChannels() = runBlocking {
        val a = registry.createService("A", 1)
        val b = registry.createService("B", 1)
        val c = registry.createService("C", 1)
        listOf(a, b, c).forEach { store.save(it.serviceId, loginA) }
        val scope = buildEpgAccountScope(loginA)
        settings.toggleFavoriteChannel(scope, "101")

        // The first service created is expected to be the default here, and b is passed as active.
        // Both removals are refused, as is the one for an unknown id, and all three services stay.
        assertFalse(remove(a.serviceId).first)
        assertFalse(remove(b.serviceId, active = b).first)
        assertFalse(remove("missing").first)
        assertEquals(3, registry.services().size)

        // Removing c succeeds. The favourite in the scope survives because a and b still use the
        // same login and so the same scope.
        assertTrue(remove(c.serviceId).first)
        assertEquals(setOf("101"), settings.favoriteLineup(scope).first().ids)
    }

    @Test
    fun anAccountChangeOntoAnotherServicesAccountIsRefusedAndTheLoginKept() = runBlocking {
        val a = registry.createService("A", 1)
        store.save(a.serviceId, loginA)
        settings.toggleFavoriteChannel(buildEpgAccountScope(loginA), "101")

        // The last set lists scopes already taken by other services. Because loginB's scope is in
        // it, the change fails with TvServiceScopeCollisionException and the stored login stays
        // loginA.
        val refused = attemptTvServiceAccountChange {
            saveTvServiceAccount(settings, loginA, loginB, setOf(buildEpgAccountScope(loginB))) { store.save(a.serviceId, it!!) }
        }
        assertTrue(refused.exceptionOrNull() is TvServiceScopeCollisionException)
        assertEquals(loginA, store.load(a.serviceId))

        val moved = attemptTvServiceAccountChange {
            // With no taken scopes the change goes through and the new login is saved. The
            // favourite also moves from loginA's scope to loginB's.
            saveTvServiceAccount(settings, loginA, loginB, emptySet()) { store.save(a.serviceId, it!!) }
        }
        assertTrue(moved.isSuccess)
        assertEquals(loginB, store.load(a.serviceId))
        assertEquals(setOf("101"), settings.favoriteLineup(buildEpgAccountScope(loginB)).first().ids)
        assertEquals(emptySet<String>(), settings.favoriteLineup(buildEpgAccountScope(loginA)).first().ids)
    }
}
