package net.zendalor.iptv.dev.provider.xtream

import androidx.test.core.app.ApplicationProvider
import java.net.URL
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.job
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.runBlocking
import net.zendalor.iptv.dev.data.EpgCacheDatabase
import net.zendalor.iptv.dev.data.TvServiceRecord
import net.zendalor.iptv.dev.data.buildEpgAccountScope
import net.zendalor.iptv.dev.hoststubs.XtreamStandInServer
import net.zendalor.iptv.dev.model.AxisChannel
import net.zendalor.iptv.dev.provider.ProviderCredentials
import net.zendalor.iptv.dev.ui.EpgCacheLoads
import net.zendalor.iptv.dev.ui.GuideDataOwner
import net.zendalor.iptv.dev.ui.LiveCatalogRefreshStatus
import net.zendalor.iptv.dev.ui.LiveCatalogRefreshTarget
import net.zendalor.iptv.dev.ui.LiveTvGuideContext
import net.zendalor.iptv.dev.ui.LiveTvServiceSession
import net.zendalor.iptv.dev.ui.PreloadedEpgCache
import net.zendalor.iptv.dev.ui.ResidentLiveTvSessions
import net.zendalor.iptv.dev.ui.buildLiveCatalog
import net.zendalor.iptv.dev.ui.hydrate
import net.zendalor.iptv.dev.ui.loadProgramSearch
import net.zendalor.iptv.dev.ui.refreshLiveCatalog
import net.zendalor.iptv.dev.ui.requestEpg
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Runs the provider, the catalogue build and the guide work against the stand-in provider server. */
@RunWith(RobolectricTestRunner::class)
class XtreamLiveTvProviderTest {
    /**
     * JUnit builds a new instance per test, so each test gets its own started server and stops it
     * in stop.
     */
    private val server = XtreamStandInServer().start()
    private val provider = XtreamLiveTvProvider()
    private val credentials = ProviderCredentials("demo", "stand-in-pass", server.baseUrl)
    private val database = EpgCacheDatabase(ApplicationProvider.getApplicationContext())
    /**
     * Under SupervisorJob, one failed guide job does not cancel the others, and the tests can join
     * the job's children.
     */
    private val scope = CoroutineScope(SupervisorJob())
    private val service = TvServiceRecord("service-1", "codename", "Home", 1, 0)

    @After
    fun stop() {
        scope.cancel()
        server.stop()
    }

    private suspend fun lineup(): List<AxisChannel> =
        buildLiveCatalog(provider, credentials, provider.authenticate(credentials), provider.getLiveChannels(credentials))

    private fun guide(channels: List<AxisChannel>) =
        LiveTvGuideContext(GuideDataOwner(service.serviceId, buildEpgAccountScope(credentials)), credentials, channels, scope)

    /**
     * The loader gets an account scope and returns the rows cached under it, limited to the
     * lineup's channel ids.
     */
    private fun cacheLoads(channels: List<AxisChannel>) =
        EpgCacheLoads(scope) { accountScope -> PreloadedEpgCache(accountScope, database.loadScope(accountScope, channels.map { it.id.value })) }

    @Test
    fun loginAcceptsTheAccountAndRefusesAWrongPasswordOrAnExpiredAccount() = runBlocking {
        val accepted = provider.authenticate(credentials)
        assertTrue(accepted.success)
        assertEquals("Active", accepted.accountMetadata?.status)
        assertEquals(2, accepted.accountMetadata?.maxConnections)
        assertEquals(listOf("ts"), accepted.liveExtensions)
        assertEquals(listOf(server.baseUrl), accepted.liveBaseUrls)

        // A wrong password comes back as an unsuccessful result with the user-facing message, not
        // an exception.
        val refused = provider.authenticate(credentials.copy(password = "wrong"))
        assertFalse(refused.success)
        assertEquals("That username or password wasn't accepted by the TV service.", refused.message)

        // The expired account is refused, yet its metadata is still read, giving status Expired.
        val expired = provider.authenticate(ProviderCredentials("lapsed", "lapsed-pass", server.baseUrl))
        assertFalse(expired.success)
        assertEquals("This TV service account is expired.", expired.message)
        assertEquals("Expired", expired.accountMetadata?.status)
    }

    @Test
    fun catalogRefreshPublishesTheLiveChannelsWithCategoriesAndPlayableCandidates() = runBlocking {
        val sessions = ResidentLiveTvSessions()
        // The lambda supplies the service and the credentials the refresh should use.
        val result = refreshLiveCatalog(service.serviceId, provider, sessions, { LiveCatalogRefreshTarget(service, credentials) })
        assertEquals(LiveCatalogRefreshStatus.UPDATED, result.status)
        assertEquals(5, result.channelCount)

        // A successful refresh publishes the catalogue into the resident session as a Ready load
        // state.
        val ready = sessions.session(service.serviceId)?.loadState as LiveTvServiceSession.LoadState.Ready
        val channels = ready.axisChannels
        assertEquals(listOf("News One", "City News 24", "Sport Arena", "Film Classics", "Orphan Feed"), channels.map { it.displayName })
        // A channel without a category is placed under Uncategorized, and numbers run 1 to 5 in
        // lineup order.
        assertEquals(listOf("News", "News", "Sports", "Movies", "Uncategorized"), channels.map { it.category })
        assertEquals(listOf(1, 2, 3, 4, 5), channels.map { it.number })
        val news = channels.first()
        assertEquals("xtream:101", news.id.value)
        assertEquals("news.one", news.epgChannelId)
        // Each channel has two candidates: /live/user/pass/id.ts and /user/pass/id, and the second
        // is also the alternate stream URL.
        assertEquals(listOf("${server.baseUrl}/live/demo/stand-in-pass/101.ts", "${server.baseUrl}/demo/stand-in-pass/101"), news.streamCandidates)
        assertEquals(news.streamCandidates[1], news.alternateStreamUrl)
        // Each candidate answers with the MPEG-TS stream (0x47 sync byte).
        news.streamCandidates.forEach { url -> assertEquals(0x47, URL(url).openStream().use { it.read() }) }
    }

    @Test
    fun failedLoginsAndUnreachableServersReachTheCallerAsFailures() = runBlocking {
        val sessions = ResidentLiveTvSessions()
        val wrong = credentials.copy(password = "wrong")
        val failed = refreshLiveCatalog(service.serviceId, provider, sessions, { LiveCatalogRefreshTarget(service, wrong) })
        assertEquals(LiveCatalogRefreshStatus.FAILED, failed.status)
        // A failed refresh leaves no load state behind in the session.
        assertNull(sessions.session(service.serviceId)?.loadState)
        // These failures surface as thrown exceptions, unlike authenticate, which reports them in
        // its result.
        assertTrue(runCatching { provider.getLiveChannels(ProviderCredentials("lapsed", "lapsed-pass", server.baseUrl)) }.isFailure)
        assertTrue(runCatching { provider.getShortEpg(wrong, "101") }.isFailure)

        server.stop()
        // With the server down, authenticate still returns a result, with the connection failure
        // message.
        val unreachable = provider.authenticate(credentials)
        assertFalse(unreachable.success)
        assertEquals("Covia couldn't connect to that TV service.", unreachable.message)
    }

    @Test
    fun channelShortEpgIsFetchedKeptInTheCacheAndReadBackFromIt() = runBlocking {
        val channels = lineup()
        val context = guide(channels)
        // Hydrating first loads the empty cache; requestEpg then launches the fetch in the guide's
        // scope.
        context.hydrate(database, null, cacheLoads(channels))
        context.requestEpg(channels.first(), provider, database)
        // Joining every child of the scope's job makes sure the fetch and its database write have
        // finished.
        context.scope.coroutineContext.job.children.toList().joinAll()

        val snapshot = context.epgByChannelId.getValue("xtream:101")
        assertEquals("Morning Report", snapshot.current?.title)
        assertEquals("Market Watch", snapshot.next?.title)
        assertEquals("Headlines and weather.", snapshot.current?.description)
        val stored = database.loadScope(buildEpgAccountScope(credentials), listOf("xtream:101")).getValue("xtream:101")
        // The database keeps the whole fetched list of three programmes, more than the current and
        // next shown in the snapshot.
        assertEquals(listOf("Morning Report", "Market Watch", "World Desk"), stored.programs.map { it.title })

        // A fresh guide for the same account fills itself from the cache alone.
        server.stop()
        // The server is already stopped, so this guide can only be filled from the database.
        val reopened = guide(channels)
        reopened.hydrate(database, null, cacheLoads(channels))
        assertEquals("Morning Report", reopened.epgByChannelId.getValue("xtream:101").current?.title)
        assertTrue(reopened.epgCacheHydrated)
    }

    @Test
    fun guideSearchLoadsTheXmltvProgrammesOfTheLineupChannels() = runBlocking {
        val channels = lineup()
        val context = guide(channels)
        // loadProgramSearch completes within this call, since the flags and the index are checked
        // right after.
        context.loadProgramSearch(database)

        assertTrue(context.globalSearchEpgLoaded)
        assertFalse(context.searchEpgIndexing)
        // The query 'cup final' matches only Sport Arena; a title absent from the guide returns
        // nothing.
        val hits = context.searchIndex.searchPrograms("cup final", emptySet(), "", emptySet())
        assertEquals(listOf("Sport Arena"), hits.map { it.channel.displayName })
        assertTrue(context.searchIndex.searchPrograms("unlisted show", emptySet(), "", emptySet()).isEmpty())

        val cached = database.loadScope(buildEpgAccountScope(credentials), channels.map { it.id.value })
        // The search load also stores guide rows, here for three of the five lineup channels.
        assertEquals(setOf("xtream:101", "xtream:102", "xtream:201"), cached.keys)
        assertTrue(cached.getValue("xtream:101").programs.map { it.title }.containsAll(listOf("Morning Report", "Market Watch", "World Desk")))
    }
}
