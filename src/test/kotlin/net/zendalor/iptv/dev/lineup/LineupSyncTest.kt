/*
 * Runs TVs against one account through the server from AccountTestHost. newTv pairs a TV and
 * builds its lineup and category coordinators over a new SettingsRepository. Calling it again
 * mid-test replaces those fields with a second TV, while the server keeps the account's profiles,
 * shared lineups and revisions. The tests seed a shared lineup from one service, link or refresh
 * another, change the account side through the server, and check revisions, sync kinds and the
 * saved favorite order. The server is started before the first newTv and closed after each test.
 */
package net.zendalor.iptv.dev.lineup

import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import net.zendalor.iptv.dev.account.AccountLinkProtocol
import net.zendalor.iptv.dev.account.AccountTestHost
import net.zendalor.iptv.dev.account.CoviaAccountClient
import net.zendalor.iptv.dev.account.claimAccount
import net.zendalor.iptv.dev.account.startPairing
import net.zendalor.iptv.dev.data.CategorySortMode
import net.zendalor.iptv.dev.data.DataHost
import net.zendalor.iptv.dev.data.SettingsRepository
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.AccountSignInServer

/**
 * Lineup sync between TVs signed in to one account, through LineupSyncClient against the account
 * stand-in, with the lineup and category coordinators over each TV's own settings.
 */
@RunWith(RobolectricTestRunner::class)
class LineupSyncTest {
    private lateinit var server: AccountSignInServer
    private lateinit var settings: SettingsRepository
    private lateinit var sync: LineupSyncCoordinator
    private lateinit var categories: CategorySyncCoordinator
    /**
     * The two local services have different account scopes. A service's favorites are kept under
     * its accountScope, and its serviceId is what the coordinators resolve.
     */
    private val livingRoom = LocalLineupService("living-room", "provider-a", "Living room")
    private val bedroom = LocalLineupService("bedroom", "provider-b", "Bedroom")

    // The provider's live channels, as the TV's live session holds them.
    private val channels = (1..6).map { LineupChannel("xtream:$it", "Channel $it", "News") }

    @Before
    fun startAccount() {
        // The server must be up before newTv, which pairs against it.
        server = AccountTestHost.start()
        newTv()
    }

    // A TV signed in to the account by pairing, with its own empty settings.
    private fun newTv() = runBlocking {
        val context = DataHost.start()
        // Clearing the no-backup files means each newTv call starts without the files an earlier
        // TV left there.
        context.noBackupFilesDir.listFiles()?.forEach { it.deleteRecursively() }
        settings = SettingsRepository(context)
        val account = CoviaAccountClient(context)
        // Pairing runs in this order: start with a new secret, approve the display form of the
        // returned code on the server, then claim with the same secret and the pairing id.
        val secret = AccountLinkProtocol.newSecret()
        val pairing = startPairing(account, secret)
        server.approve(AccountLinkProtocol.displayCode(pairing.getString("code")))
        claimAccount(account, secret, pairing.getString("id"))
        val client = LineupSyncClient(account, account.configuration)
        // Only the two services above resolve; any other id gives null.
        val resolveService = { id: String -> listOf(livingRoom, bedroom).firstOrNull { it.serviceId == id } }
        sync = LineupSyncCoordinator(
            api = client,
            store = SettingsLineupSyncStore(settings),
            resolveService = resolveService,
            catalogue = { _, keys -> LineupCatalogue(channels.filter { it.key in keys }, channels.any { isLineupKey(it.key) }) },
            accountRevision = { account.connectionRevision.value },
            accountChanges = account.connectionRevision,
        )
        categories = CategorySyncCoordinator(
            client,
            SettingsCategorySyncStore(settings),
            resolveService,
            { account.connectionRevision.value },
            { _, chosen -> (chosen.hiddenCategories + chosen.customOrder).all { safeLineupLabel(it, 256) == it } },
            account.connectionRevision,
        )
    }

    @After
    fun stop() = server.close()

    /**
     * Each id toggles that channel's favorite in turn, so an id already in the lineup is removed:
     * after 1,2,3, myChannels(service, 1) leaves 2,3.
     */
    private suspend fun myChannels(service: LocalLineupService, vararg ids: Int) =
        ids.forEach { settings.toggleFavoriteChannel(service.accountScope, "xtream:$it") }

    /**
     * The first value the flow emits is taken as the saved order at this moment.
     */
    private suspend fun savedOrder(service: LocalLineupService) = settings.favoriteLineup(service.accountScope).first().order

    /**
     * lineup(4, 1) builds the account body with channels xtream:4 then xtream:1 and no snaps.
     */
    private fun lineup(vararg ids: Int) =
        JSONObject().put("channels", JSONArray(ids.map { JSONObject().put("key", "xtream:$it") })).put("snaps", JSONObject())

    @Test
    fun profilesAndTheirSharedLineupsAreListed() = runBlocking {
        val family = server.addProfile("Family")
        val kids = server.addProfile("Kids")
        myChannels(livingRoom, 1, 2)
        // Seeding the living room into Family creates the only shared lineup, named after the
        // service's display name; Kids gets none.
        val shared = sync.seed(livingRoom, family).sharedServiceId!!
        assertEquals(setOf(LineupProfile(family, "Family"), LineupProfile(kids, "Kids")), sync.profiles().toSet())
        assertEquals(listOf(SharedLineupService(shared, "Living room")), sync.services(family))
        assertEquals(emptyList<SharedLineupService>(), sync.services(kids))
    }

    @Test
    fun lineupStartedOnOneTvIsLinkedOnAnother() = runBlocking {
        val family = server.addProfile("Family")
        myChannels(livingRoom, 3, 1, 2)
        // Seeding 3,1,2 makes revision 1 on the account.
        val seeded = sync.seed(livingRoom, family)
        assertEquals(LineupSyncKind.SYNCED, seeded.kind)
        assertEquals(1L, seeded.revision)
        val shared = seeded.sharedServiceId!!
        newTv()
        val preview = sync.preview(bedroom, family, shared)
        assertEquals(listOf("Channel 3 (xtream:3)", "Channel 1 (xtream:1)", "Channel 2 (xtream:2)"), preview.sharedPreview)
        // The bedroom has no favorites of its own, which differs from the shared 3,1,2, so binding
        // asks for a review. Taking the shared side at revision 1 then copies that order.
        val bound = sync.bind(bedroom, family, shared, preview.revision!!, expectedPreview = preview.review!!.token)
        assertEquals(LineupSyncKind.CONFLICT, bound.kind)
        assertEquals(LineupSyncKind.SYNCED, sync.useShared(bedroom, 1L, bound.review!!.token).kind)
        assertEquals(listOf("xtream:3", "xtream:1", "xtream:2"), savedOrder(bedroom))
    }

    @Test
    fun changesOnEitherSideAreSynced() = runBlocking {
        val family = server.addProfile("Family")
        myChannels(livingRoom, 1, 2)
        val shared = sync.seed(livingRoom, family).sharedServiceId!!
        myChannels(livingRoom, 4)
        // Adding 4 to the seeded 1,2 sends revision 2.
        assertEquals(2L, sync.refresh(livingRoom).revision)
        newTv()
        myChannels(bedroom, 1, 2, 4)
        // The bedroom already holds 1,2,4, the same as the shared lineup, so binding at revision 2
        // syncs without a review.
        assertEquals(LineupSyncKind.SYNCED, sync.bind(bedroom, family, shared, 2L).kind)
        server.changeLineup(family, shared, lineup(4, 1))
        // The server's change to 4,1 becomes revision 3, and refresh writes that order to the
        // bedroom.
        assertEquals(3L, sync.refresh(bedroom).revision)
        assertEquals(listOf("xtream:4", "xtream:1"), savedOrder(bedroom))
    }

    @Test
    fun aFailedSyncShowsInTheStatus() = runBlocking {
        myChannels(livingRoom, 1, 2)
        sync.seed(livingRoom, server.addProfile("Family"))
        // With the server closed, refresh reports UNAVAILABLE, and the status flow shows the same
        // kind.
        server.close()
        assertEquals(LineupSyncKind.UNAVAILABLE, sync.refresh(livingRoom).kind)
        assertEquals(LineupSyncKind.UNAVAILABLE, sync.status(livingRoom).first().kind)
    }

    @Test
    fun conflictIsReviewedAndEitherSideKept() = runBlocking {
        val family = server.addProfile("Family")
        myChannels(livingRoom, 1, 2)
        val shared = sync.seed(livingRoom, family).sharedServiceId!!
        myChannels(livingRoom, 3)
        // The TV moved to 1,2,3 and the account to 2,1 at revision 2, so refresh sees both sides
        // changed.
        server.changeLineup(family, shared, lineup(2, 1))
        val conflict = sync.refresh(livingRoom)
        assertEquals(LineupSyncKind.CONFLICT, conflict.kind)
        assertEquals(listOf("xtream:1", "xtream:2", "xtream:3"), conflict.review!!.changes.map { it.key })
        // Keeping the TV's lineup sends it to the account as revision 3.
        assertEquals(3L, sync.useLocal(livingRoom, 2L, conflict.review!!.token).revision)
        // Keeping the TV's side leaves its own order in place.
        assertEquals(listOf("xtream:1", "xtream:2", "xtream:3"), savedOrder(livingRoom))
        // The account drops to 2 alone while the TV removes 1 (leaving 2,3); taking the shared
        // side leaves only xtream:2.
        server.changeLineup(family, shared, lineup(2))
        myChannels(livingRoom, 1)
        val again = sync.refresh(livingRoom)
        assertEquals(LineupSyncKind.SYNCED, sync.useShared(livingRoom, again.revision!!, again.review!!.token).kind)
        assertEquals(listOf("xtream:2"), savedOrder(livingRoom))
    }

    @Test
    fun categorySettingsSyncWithTheirReview() = runBlocking {
        val family = server.addProfile("Family")
        myChannels(livingRoom, 1)
        val shared = sync.seed(livingRoom, family).sharedServiceId!!
        val id = livingRoom.serviceId
        settings.setCategoriesHidden(id, setOf("Sport"), true)
        // The account has no settings for this lineup yet, so the first sync asks which to keep.
        val first = categories.refresh(livingRoom).review!!
        // Keeping the TV's hidden Sport makes it revision 1 of these settings on the account.
        assertEquals(1L, categories.resolve(livingRoom, first, useAccount = false).revision)
        server.changeCategories(family, shared, JSONObject("""{"hiddenCategories":["Sport"],"customOrder":["Kids","News"],"sortMode":"CUSTOM"}"""))
        // The server's change becomes revision 2, and refresh copies its custom order into the
        // local settings.
        assertEquals(2L, categories.refresh(livingRoom).revision)
        assertEquals(listOf("Kids", "News"), settings.categoryPersonalization(id).first().customOrder)
        server.changeCategories(family, shared, JSONObject("""{"hiddenCategories":[],"customOrder":[],"sortMode":"ALPHABETICAL"}"""))
        settings.setCategoriesHidden(id, setOf("Music"), true)
        // The account resets to alphabetical with nothing hidden while the TV also hides Music.
        // Both sides changed, and the review shows Sport and Music hidden locally.
        val conflict = categories.refresh(livingRoom)
        assertEquals(LineupSyncKind.CONFLICT, conflict.kind)
        assertEquals(setOf("Sport", "Music"), conflict.review!!.local.hiddenCategories)
        // Choosing the account side brings its alphabetical sort mode into the settings.
        assertEquals(LineupSyncKind.SYNCED, categories.resolve(livingRoom, conflict.review!!, useAccount = true).kind)
        assertEquals(CategorySortMode.ALPHABETICAL, settings.categoryPersonalization(id).first().sortMode)
    }
}
