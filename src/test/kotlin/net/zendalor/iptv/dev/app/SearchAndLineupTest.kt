/*
 * Search and lineup sync as a user reaches them from the launcher: the app signs in to the provider
 * stand-in through its setup screen, then searches the guide (typed and spoken) and plays a result,
 * shares My Channels from settings through the account stand-in, reviews a lineup conflict from
 * the notice on the guide and on the player, and shares a hidden category and takes in the site's
 * change. The person's side (the activation code, the profile, the site's edits) goes through the
 * stand-in's pages, as curl reaches them during the start.
 */
package net.zendalor.iptv.dev.app

import android.os.SystemClock
import android.view.KeyEvent
import net.zendalor.iptv.dev.account.AccountTestHost
import net.zendalor.iptv.dev.host.AppDriver
import net.zendalor.iptv.dev.hoststubs.AndroidKeyStoreProvider
import net.zendalor.iptv.dev.hoststubs.XtreamStandInServer
import net.zendalor.iptv.dev.player.PlaybackHost
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import standin.AccountSignInServer

/** A 1080p television at xhdpi (960x540 dp), as the start command runs the app. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
class SearchAndLineupTest {
    private lateinit var provider: XtreamStandInServer
    private var account: AccountSignInServer? = null
    private val app = AppDriver()
    private var launched = false

    @Before
    fun startStandIns() {
        provider = XtreamStandInServer().start()
        AndroidKeyStoreProvider.install()
        PlaybackHost.registerPassThroughDecoders()
    }

    @After
    fun stop() {
        if (launched) app.close()
        account?.close()
        provider.stop()
    }

    /** Launches the app and connects the provider stand-in's demo account; the first channel plays. */
    private fun signIn() {
        app.launch()
        launched = true
        app.pass(3000)
        // Up until the server address field has the focus (the first key focuses the screen's first field).
        repeat(6) { if ("http://provider.example:8080" !in focused()) press("UP") }
        // Server address, user name and password: OK edits a field, Back leaves it, Down goes on.
        for (text in listOf(provider.baseUrl, "demo", "stand-in-pass")) {
            press("OK")
            app.type(text)
            press("BACK", "DOWN")
        }
        press("OK")
        // Connect loads the channels on the setup screen; then the first channel plays full screen.
        val end = SystemClock.uptimeMillis() + 30_000
        while (app.lines().any { "TV SERVICE SETUP" in it } && SystemClock.uptimeMillis() < end) app.pass(100)
        app.pass(2000)
    }

    /**
     * From full-screen playback: Back shows the guide (a first Back only hides the channel banner
     * while it shows); the rail's top entry is Search.
     */
    private fun openSearch() {
        repeat(3) { if (!app.waitFor("MY CHANNELS", 0)) press("BACK").also { app.waitFor("MY CHANNELS", 3000) } }
        expect("MY CHANNELS")
        press("LEFT", "LEFT", "UP", "UP", "UP", "OK")
        expect("Search channels & programs")
    }

    /** Remote keys, each followed by a tenth of a second, as the start command's steps are. */
    private fun press(vararg keys: String) = keys.forEach {
        app.press(it)
        app.pass(100)
    }

    private fun expect(text: String, ms: Long = 15_000) = expectLine(Regex(Regex.escape(text)), ms)

    /** Lets up to [ms] pass until a line of the screen holds [pattern]; prints the screen if none does. */
    private fun expectLine(pattern: Regex, ms: Long = 15_000) {
        val end = SystemClock.uptimeMillis() + ms
        while (app.lines().none { pattern.containsMatchIn(it) }) {
            if (SystemClock.uptimeMillis() > end) {
                app.lines().forEach(::println)
                throw AssertionError("Not on screen: $pattern")
            }
            app.pass(50)
        }
    }

    private fun screen() = app.lines().map { it.removePrefix("> ").trim() }

    private fun focused() = app.lines().filter { it.startsWith("> ") }.map { it.removePrefix("> ") }

    @Test
    fun searchFindsAChannelByItsName() {
        signIn()
        openSearch()
        app.type("city news")
        expect("City News 24")
        assertTrue(screen().toString(), "CHANNELS  1" in screen())
        assertTrue(screen().toString(), "CHANNEL" in screen())
    }

    @Test
    fun searchFindsAProgrammeAndOkPlaysIt() {
        signIn()
        openSearch()
        app.type("goal review")
        // The provider's guide-wide XMLTV lists the programme untimed, as its date pattern is left
        // blank; Sport Arena's own guide (its fetch and the EPG cache) gives its time.
        expect("Sport Arena  ·  Upcoming")
        expectLine(Regex("Sport Arena  ·  .*\\d+:\\d\\d [AP]M"))
        press("BACK", "DOWN", "OK")
        expect("PLAYING")
        // Back closes search, a held Back leaves the guide for the channel that plays; OK names it.
        press("BACK")
        app.hold(KeyEvent.KEYCODE_BACK)
        app.pass(500)
        press("OK")
        expect("Quick actions")
        assertTrue(screen().toString(), "Sport Arena" in screen())
    }

    @Test
    fun voiceSearchFillsTheSearch() {
        signIn()
        openSearch()
        // Back leaves the text field; Right moves to VOICE, OK starts it and asks for the microphone.
        press("BACK", "RIGHT", "OK")
        app.answerPrompt(allow = false)
        expect("Microphone permission is needed for voice search.")
        // Asked again, the person allows it; the TV's recognizer hears the words.
        press("OK")
        app.answerPrompt(allow = true)
        app.say("film classics")
        expect("[film classics]")
        expect("Film Classics")
        assertTrue(screen().toString(), "CHANNELS  1" in screen())
        // Up to VOICE again: a programme's title.
        press("UP", "OK")
        app.say("morning report")
        expect("[morning report]")
        expect("News One  ·  Upcoming")
        assertTrue(screen().toString(), "Morning Report" in screen())
    }

    /** Search [query], then a long OK on each result in turn adds [names] to My Channels. */
    private fun addToMyChannels(query: String, vararg names: String) {
        openSearch()
        app.type(query)
        names.forEach(::expect)
        press("BACK", "DOWN")
        names.forEachIndexed { index, name ->
            if (index > 0) press("DOWN")
            app.hold(KeyEvent.KEYCODE_DPAD_CENTER)
            expect("Added $name to My Channels")
        }
    }

    /**
     * Signs the app in, puts News One and City News 24 in My Channels, links the account by pairing
     * from Settings → Account and shares My Channels as a new lineup of the account's Family
     * profile; returns the profile's id.
     */
    private fun shareMyChannels(): String {
        account = AccountTestHost.start()
        // The person adds a profile on the account's site.
        val family = JSONObject(AccountTestHost.site("/account/profiles", "name=Family").second).getString("id")
        signIn()
        addToMyChannels("news", "News One", "City News 24")
        // Back closes search; the guide's rail has Search, then Settings.
        press("BACK", "LEFT", "LEFT", "UP", "UP", "UP", "DOWN", "OK")
        expect("Sign-in and account details")
        // Down to Account, Right to its actions, OK on Connect account.
        press("DOWN", "RIGHT", "OK")
        expect("Awaiting approval")
        // The person approves the code the TV shows, on the account's activation page.
        val code = screen().firstNotNullOf { Regex("^[A-Z0-9]{4}-[A-Z0-9]{4}$").find(it)?.value }
        assertEquals(200, AccountTestHost.site("/activate", "code=$code").first)
        expect("Lineup sync · TV Service 1")
        press("OK")
        expect("Choose the owner profile to use with this TV service.")
        press("DOWN", "OK")
        expect("Shared lineups for Family")
        press("DOWN", "OK")
        expect("Send the existing My Channels and Snaps for TV Service 1 to a new shared lineup in Family.")
        press("DOWN", "OK")
        expect("Account lineup · Family / TV Service 1")
        return family
    }

    /** The profile's shared lineups as the account's site lists them: shared service id to {channels, snaps}. */
    private fun sharedLineups(profile: String) = JSONObject(AccountTestHost.site("/account/profiles/$profile/lineups").second)

    private fun keys(lineup: JSONObject) = lineup.getJSONArray("channels").let { channels ->
        (0 until channels.length()).map { channels.getJSONObject(it).getString("key") }
    }

    @Test
    fun myChannelsAreSharedFromSettings() {
        val family = shareMyChannels()
        assertTrue(screen().toString(), "Shared revision 1" in screen())
        assertTrue(screen().toString(), "2 channels on this TV · 2 in the shared lineup" in screen())
        val shared = sharedLineups(family)
        assertEquals(1, shared.length())
        assertEquals(listOf("xtream:101", "xtream:102"), keys(shared.getJSONObject(shared.keys().next())))
    }

    @Test
    fun lineupConflictNoticeOpensTheReviewThatResolvesIt() {
        val family = shareMyChannels()
        val shared = sharedLineups(family).keys().next()
        // Back to the account, to Settings' sections, out of Settings to the guide; search Sport Arena.
        press("BACK", "BACK", "BACK")
        expect("MY CHANNELS")
        press("LEFT", "LEFT", "UP", "UP", "UP", "OK")
        expect("Search channels & programs")
        app.type("sport arena")
        expect("Sport Arena")
        press("BACK", "DOWN")
        // The account's site takes News One out of the shared lineup, and this TV adds Sport Arena
        // to its My Channels before the two have synced: the TV's sync finds both changed.
        val lineup = JSONObject().put("channels", JSONArray().put(JSONObject().put("key", "xtream:102"))).put("snaps", JSONObject())
        assertEquals(200, AccountTestHost.site("/account/profiles/$family/lineups/$shared", lineup.toString(), "PUT").first)
        app.hold(KeyEvent.KEYCODE_DPAD_CENTER)
        expect("Added Sport Arena to My Channels")
        // Search and the guide's rail it returns to hold the notice back; a held Back leaves the guide
        // for the player, which shows it, and Back opens the guide again at its rail: Right twice
        // leaves the rail and its categories for the channel grid, which shows it too.
        press("BACK")
        app.hold(KeyEvent.KEYCODE_BACK)
        expect("Review lineup changes")
        expect("TV Service 1 was edited here and on another device.")
        expect("↑ Review changes")
        press("BACK", "RIGHT", "RIGHT")
        expect("Guide left menu · Lineup sync")
        expect("Review lineup changes")
        app.hold(KeyEvent.KEYCODE_BACK)
        expect("↑ Review changes")
        // Up opens the review; Down reaches the choice of lineup.
        press("UP")
        expect("TV Service 1 lineup")
        expect("3 channels differ")
        repeat(4) { if ("Use this TV’s lineup" !in focused()) press("DOWN") }
        press("OK")
        expect("Save to account")
        repeat(4) { if ("Save to account" !in focused()) press("DOWN") }
        press("OK")
        expect("Your TV and account lineups are in sync.")
        assertEquals(listOf("xtream:101", "xtream:102", "xtream:201"), keys(sharedLineups(family).getJSONObject(shared)))
        // Back closes the review: the player is back, with no notice left.
        press("BACK")
        app.pass(1000)
        assertTrue(screen().toString(), screen().none { "Review lineup changes" in it || "TV Service 1 lineup" in it })
    }

    /** From the lineup's page: Category settings, then Check category settings. */
    private fun checkCategories() {
        press("DOWN", "OK")
        expect("Check category settings")
        press("DOWN", "OK")
        expect("Hidden categories and category order are synced.")
    }

    @Test
    fun categorySettingsAreSharedAndTheSitesChangeIsTakenIn() {
        val family = shareMyChannels()
        val shared = sharedLineups(family).keys().next()
        checkCategories()
        // Back to Settings' sections; Guide & Live TV, Manage categories: OK hides the first, News.
        press("BACK", "BACK", "BACK", "DOWN", "DOWN", "RIGHT")
        expect("OK  Hide / Show")
        press("OK")
        expect("TV Service 1  •  4 total  •  3 visible  •  1 hidden")
        // Back to the sections, up to Account, its Lineup sync: the check shares the hidden News.
        press("BACK", "UP", "UP", "RIGHT", "OK")
        expect("Account lineup · Family / TV Service 1")
        checkCategories()
        // The site hides Sports instead, over the TV's revision 1; the next check takes it in.
        val settings = JSONObject().put("hiddenCategories", JSONArray().put("Sports")).put("customOrder", JSONArray()).put("sortMode", "PROVIDER")
        val (status, reply) = AccountTestHost.site("/account/profiles/$family/lineups/$shared/categories", settings.toString(), "PUT")
        assertEquals(200 to 2L, status to JSONObject(reply).getLong("revision"))
        press("DOWN", "OK")
        // Out of Settings to the guide's rail; Right opens its categories: News again, no Sports.
        press("BACK", "BACK", "BACK", "BACK", "RIGHT")
        expectLine(Regex("^. News$"))
        assertTrue(screen().toString(), "Sports" !in screen())
    }
}
