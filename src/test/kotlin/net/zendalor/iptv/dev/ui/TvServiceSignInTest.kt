/*
 * Tests signing TV services in and keeping them current against a local Xtream server, which each
 * test instance starts and the @After method stops. With authenticateNewTvService and
 * reauthenticateTvService, a rejected login leaves the registry, the credential store and the
 * revision as they were. An accepted login updates the Compose state holders shared by the test:
 * the service list, the active service, the connected ids and a revision counter.
 * refreshConnectedProviderAccountMetadata and ActiveServiceCollector read the stored logins to
 * fill in account details and to preload catalogues into ResidentLiveTvSessions.
 */
package net.zendalor.iptv.dev.ui

import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import kotlinx.coroutines.runBlocking
import net.zendalor.iptv.dev.data.DataHost
import net.zendalor.iptv.dev.data.TvServiceRecord
import net.zendalor.iptv.dev.data.TvServiceRegistry
import net.zendalor.iptv.dev.hoststubs.XtreamStandInServer
import net.zendalor.iptv.dev.provider.ProviderCredentials
import net.zendalor.iptv.dev.provider.xtream.XtreamLiveTvProvider
import net.zendalor.iptv.dev.security.SecureCredentialStore
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Adding and reconnecting TV services against the stand-in provider server. */
@RunWith(RobolectricTestRunner::class)
class TvServiceSignInTest {
    private val context = DataHost.start()
    private val server = XtreamStandInServer().start()
    private val provider = XtreamLiveTvProvider()
    private val registry = TvServiceRegistry(context)
    private val store = SecureCredentialStore(context)
    private val sessions = ResidentLiveTvSessions()
    private val services = mutableStateOf(registry.services())
    private val active = mutableStateOf<TvServiceRecord?>(null)
    private val connected = mutableStateOf(emptySet<String>())
    private val revision = mutableIntStateOf(0)
    private val login = ProviderCredentials("demo", "stand-in-pass", server.baseUrl)

    @After
    fun stop() = server.stop()

    /**
     * Both helpers capture the callback's arguments, and the "not reported" default makes a
     * skipped callback fail the equality checks.
     */
    private suspend fun add(credentials: ProviderCredentials): Pair<TvServiceRecord?, String?> {
        var outcome: Pair<TvServiceRecord?, String?> = null to "not reported"
        authenticateNewTvService(credentials, "Home", provider, registry, store, sessions, services, active, connected, revision) { record, message ->
            outcome = record to message
        }
        return outcome
    }

    private suspend fun reconnect(serviceId: String, password: String): Pair<Boolean, String?> {
        var outcome: Pair<Boolean, String?> = false to "not reported"
        reauthenticateTvService(serviceId, password, provider, registry, store, sessions, services, active, connected, revision) { ok, message ->
            outcome = ok to message
        }
        return outcome
    }

    @Test
    fun aServiceIsAddedOnlyWithALoginTheProviderAccepts() = runBlocking {
        // A rejected password returns no record and the user-facing message, and no service is
        // registered.
        assertEquals(null to "That username or password wasn't accepted by the TV service.", add(login.copy(password = "wrong")))
        assertTrue(registry.services().isEmpty())

        val (record, message) = add(login)
        assertNull(message)
        val added = registry.find(record!!.serviceId)!!
        assertEquals("Home", added.displayName)
        // The connection count of 2 comes from the provider's account details, not from any value
        // the test passed.
        assertEquals(2, added.providerMaxConnections)
        assertEquals(listOf(added), services.value)
        assertEquals(login, store.load(added.serviceId))
        assertEquals(setOf(added.serviceId), connected.value)
        // One successful sign-in bumps the revision exactly once.
        assertEquals(1, revision.intValue)
    }

    @Test
    fun aReconnectKeepsTheOldLoginUntilTheNewPasswordIsAccepted() = runBlocking {
        val record = registry.createService("Home", 1)
        val stale = login.copy(password = "old-pass")
        store.save(record.serviceId, stale)

        // A rejected new password keeps the old stored login and leaves the revision at zero.
        assertEquals(false to "That username or password wasn't accepted by the TV service.", reconnect(record.serviceId, "wrong"))
        assertEquals(stale, store.load(record.serviceId))
        assertEquals(0, revision.intValue)

        assertEquals(true to null, reconnect(record.serviceId, "stand-in-pass"))
        assertEquals(login, store.load(record.serviceId))
        assertEquals(setOf(record.serviceId), connected.value)
        assertEquals(1, revision.intValue)
        // After the accepted reconnect, the sessions can begin a session for the service with the
        // new login.
        assertNotNull(sessions.begin(record, login))
    }

    @Test
    fun accountDetailsAreRefreshedForServicesWithAStoredPassword() = runBlocking {
        val home = registry.createService("Home", 1)
        val signedOut = registry.createService("Away", 1)
        store.save(home.serviceId, login)
        // An empty stored password counts as signed out, so the refresh skips this service and its
        // status stays null.
        store.save(signedOut.serviceId, login.copy(password = ""))
        active.value = home

        refreshConnectedProviderAccountMetadata(registry, store, provider, sessions, services, active)
        // The active holder is replaced with the refreshed record, and the list holder is set to
        // the registry's new contents.
        assertEquals("Active", active.value?.providerAccountStatus)
        assertEquals(2, registry.find(home.serviceId)?.providerMaxConnections)
        assertEquals(registry.services(), services.value)
        assertNull(registry.find(signedOut.serviceId)?.providerAccountStatus)
    }

    @Test
    fun settledRootPreloadsTheOtherConnectedServicesCatalogues() = runBlocking {
        val home = registry.createService("Home", 1)
        val away = registry.createService("Away", 1)
        listOf(home, away).forEach { store.save(it.serviceId, login) }
        active.value = home
        connected.value = setOf(home.serviceId, away.serviceId)
        val collector = ActiveServiceCollector(registry, store, sessions, provider, connected, active, services)

        // With the first element false, nothing is preloaded yet.
        collector.emit(Triple(false, connected.value, 0))
        assertNull(sessions.session(away.serviceId))

        // Once it is true, the other connected service gets a Ready catalogue loaded with its
        // stored login, and its account details are updated. The active service is left without a
        // load state.
        collector.emit(Triple(true, connected.value, 0))
        val ready = sessions.session(away.serviceId)?.loadState as LiveTvServiceSession.LoadState.Ready
        assertTrue(ready.axisChannels.isNotEmpty())
        assertEquals(login, ready.credentials)
        assertNull(sessions.session(home.serviceId)?.loadState)
        assertEquals(2, registry.find(away.serviceId)?.providerMaxConnections)
    }
}
