/*
 * Renders GuideScreenContent under Robolectric with two fixed categories and a My Channels view
 * built from the saved lineup, then sends remote keys and checks what reached the recording
 * callbacks. The Guide helper keeps the selected category in remembered state, so a category
 * change re-filters visibleChannels on the next composition; most other parameters are inert
 * stubs. Keys are sent one at a time with an idle wait after each, so each press acts on the state
 * the previous one left. Tuned keys, favourite edits, exits and the shared navigation level are
 * the observable results.
 */
package net.zendalor.iptv.dev.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.pressKey
import net.zendalor.iptv.dev.data.SavedFavoriteLineup
import net.zendalor.iptv.dev.model.AxisChannel
import net.zendalor.iptv.dev.model.AxisChannelId
import net.zendalor.iptv.dev.model.ProviderEpgProgram
import net.zendalor.iptv.dev.model.ServiceChannelKey
import net.zendalor.iptv.dev.update.UpdateBannerAccess
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The guide's jobs through GuideScreenContent and the category surface, driven by remote keys. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class GuideScreenTest {
    @get:Rule
    val compose = createComposeRule()

    /**
     * The id doubles as the channel number through toInt, so every id used here must be a numeric
     * string.
     */
    private fun channel(id: String, name: String, category: String) =
        AxisChannel(AxisChannelId(id), id.toInt(), name, category, nowTitle = "", nowTime = "", nextTitle = "")

    private val news = listOf(channel("1", "Daily News", "News"), channel("2", "World Report", "News"))
    private val sports = listOf(channel("3", "Goal Sports", "Sports"), channel("4", "Tennis Live", "Sports"))
    /**
     * Collects every ServiceChannelKey passed to onChannelClick; the service part comes from the
     * guide's rail focus, "svc".
     */
    private val tuned = mutableListOf<ServiceChannelKey>()
    /**
     * Collects the display names handed to renderGroupErrorItemRow; the hold test reads each entry
     * as one add or remove, and the stub always answers done(true).
     */
    private val favoriteEdits = mutableListOf<String>()
    /**
     * One navigation object is shared by the composable and the assertions, so a test can read its
     * level after sending keys.
     */
    private val navigation = GuideDrawerNavigation { true }
    /**
     * Counts onExit calls; the Back test expects none even after Back steps out of the grid.
     */
    private var exits = 0

    @Composable
    private fun Guide(lineup: SavedFavoriteLineup, firstCategory: String, index: AxisSearchIndex = AxisSearchIndex(news + sports)) {
        // Remembered once per composition, so keys that change the category re-run the
        // visibleChannels choice below.
        val selected = remember { mutableStateOf(firstCategory) }
        val byCategory = mapOf("News" to news, "Sports" to sports)
        // My Channels shows only the lineup members, in the order they appear in news + sports,
        // not in lineup order.
        val favorites = (news + sports).filter { it.id.value in lineup.ids }
        val categories = listOf("My Channels", "News", "Sports")
        // The arguments that matter here are selectedCategoryState, focusIndexState,
        // onChannelClick, onExit, navigation and renderGroupErrorItemRow. focusIndexState is
        // seeded with the category's index, for example 1 for News in ["My Channels", "News",
        // "Sports"].
        GuideScreenContent(
            compact = true, channels = news + sports,
            visibleChannels = if (selected.value == "My Channels") favorites else byCategory[selected.value].orEmpty(),
            title = "", selectedChannel = null, initialIndex = 0, pageCategory = selected.value,
            selectedCategoryState = selected, onGuidePosition = {}, searchQuery = "", maintenance = "Home",
            channelNames = emptyMap(), lineup = lineup, favoriteIds = lineup.ids, channelLogos = emptyMap(),
            channelBadges = emptyMap(), updateBannerBase = 0, menuOpenState = remember { mutableStateOf(false) },
            channelHealth = emptyMap(), tileCount = 0, searchIndex = index, onRetry = { true }, loading = false,
            focusedChannelId = "", loadingMoreCategories = emptySet(), preload = { _, _ -> }, onLoadMore = {},
            onRefresh = {}, onPlay = {}, navigation = navigation, onOpenSearch = {},
            linear = navigation.level == GuideDrawerNavigation.Level.CATEGORIES,
            updateAvailable = navigation.level == GuideDrawerNavigation.Level.SERVICES,
            serviceNames = mapOf("svc" to "Home"), railFocus = "svc", railItems = listOf("svc"), onOpenSettings = {},
            updateBannerAccess = UpdateBannerAccess(), lineupNotice = null, onServiceToggled = { _, _ -> },
            categories = categories, focusIndexState = remember { mutableIntStateOf(categories.indexOf(firstCategory)) },
            gridIndexState = remember { mutableIntStateOf(0) }, lastCategoryIndex = categories.lastIndex, onClose = {},
            renderGroupErrorItemRow = { channel, _, done -> favoriteEdits += channel.displayName; done(true) },
            renderRowActionsBox = { _, _, _ -> }, renderLineupNoticeSurface = { _, _, _ -> },
            onChannelClick = { tuned += it }, onDismissNotice = {}, onExit = { exits++ }, onOpenMenu = {},
            updateTickState = remember { mutableIntStateOf(0) }, searchRequestState = remember { mutableIntStateOf(0) },
            railScrollState = remember { mutableIntStateOf(0) }, anchorCategory = "\u0000retry",
        )
    }

    /**
     * Each key is a full press and release, followed by an idle wait so recomposition settles
     * before the next key.
     */
    private fun keys(keys: List<Key>) = keys.forEach { key ->
        compose.onRoot().performKeyInput { pressKey(key) }
        compose.waitForIdle()
    }

    private fun holdOk() {
        // The centre key is held for 900 ms in one press, so the guide sees a hold rather than a
        // tap.
        compose.onRoot().performKeyInput { pressKey(Key.DirectionCenter, 900L) }
        compose.waitForIdle()
    }

    @Test
    fun browsingToAnotherCategoryAndPressingOkTunesThatChannel() {
        compose.setContent { Guide(SavedFavoriteLineup(emptySet(), emptyList(), emptyMap()), "News") }
        compose.waitForIdle()
        // Left opens the categories, Down moves to Sports, Right returns to the grid; Down, OK.
        keys(listOf(Key.DirectionLeft, Key.DirectionDown, Key.DirectionRight, Key.DirectionDown, Key.DirectionCenter))
        // The Sports grid starts on Goal Sports (3); the second Down moves to Tennis Live (4), so
        // the key tuned is svc/4.
        assertEquals(listOf(ServiceChannelKey("svc", AxisChannelId("4"))), tuned)
    }

    @Test
    fun searchFindsChannelsAndProgrammes() {
        val index = AxisSearchIndex(news + sports)
        // Programme timestamps are in seconds, so the millisecond clock is divided by 1000.
        val now = System.currentTimeMillis() / 1000L
        // Gives Goal Sports (3) a programme that started a minute ago and runs for an hour, so a
        // search for its title has something currently airing to match.
        index.replacePrograms("3", listOf(ProviderEpgProgram("Cup Final", startTimestamp = now - 60, stopTimestamp = now + 3600)))
        compose.setContent { Guide(SavedFavoriteLineup(emptySet(), emptyList(), emptyMap()), "News", index) }
        compose.waitForIdle()
        // The Search key opens the search field that the text input below targets.
        keys(listOf(Key.Search))
        compose.onNode(hasSetTextAction()).performTextInput("tennis")
        // Results may appear only after asynchronous work, so the test polls for up to five
        // seconds instead of asserting at once.
        compose.waitUntil(5_000) { compose.onAllNodesWithTextCount("Tennis Live") > 0 }
        // Replacing the query with "cup" should find a programme title, not a channel name,
        // because no channel is called Cup.
        compose.onNode(hasSetTextAction()).performTextReplacement("cup")
        compose.waitUntil(5_000) { compose.onAllNodesWithTextCount("Cup Final") > 0 }
    }

    @Test
    fun aChannelLogoAddressWithoutSchemeShowsTheFallback() {
        // The address has no scheme, so the logo cannot load and the fallback "DN" text should
        // remain.
        compose.setContent { RemoteChannelLogo("logos/daily-news.png", null) { androidx.tv.material3.Text("DN") } }
        // The load runs on the IO dispatcher; a failure there would surface at the next idle.
        Thread.sleep(500)
        compose.waitForIdle()
        // Exactly one node is expected: the fallback is shown once and not duplicated.
        assertEquals(1, compose.onAllNodesWithTextCount("DN"))
    }

    /**
     * Counts the nodes whose text contains the string, without asserting, so a count of zero is a
     * valid answer for waitUntil.
     */
    private fun androidx.compose.ui.test.junit4.ComposeContentTestRule.onAllNodesWithTextCount(text: String) =
        onAllNodes(androidx.compose.ui.test.hasText(text, substring = true)).fetchSemanticsNodes().size

    @Test
    fun holdingOkAddsToAndRemovesFromMyChannels() {
        // Only World Report (2) is in My Channels; focus starts on Daily News (1) in News, which
        // is not a member.
        compose.setContent { Guide(SavedFavoriteLineup(setOf("2"), listOf("2"), emptyMap()), "News") }
        compose.waitForIdle()
        // Holding OK on a channel outside My Channels adds it.
        holdOk()
        // The main clock is advanced a full second so any timed handling of the hold can finish
        // before the check.
        compose.mainClock.advanceTimeBy(1_000L)
        compose.waitForIdle()
        assertEquals(listOf("Daily News"), favoriteEdits)
        // Holding OK on a member asks to remove it; Right picks Remove and OK confirms.
        keys(listOf(Key.DirectionDown))
        holdOk()
        keys(listOf(Key.DirectionRight, Key.DirectionCenter))
        assertEquals(listOf("Daily News", "World Report"), favoriteEdits)
    }

    @Test
    fun backClosesTheKeyboardThenSearchThenStepsOneLevelPerPress() {
        compose.setContent { Guide(SavedFavoriteLineup(emptySet(), emptyList(), emptyMap()), "News") }
        compose.waitForIdle()
        // The first Back closes the on-screen keyboard and the second closes search, which leaves
        // the grid level.
        keys(listOf(Key.Search, Key.Back, Key.Back))
        assertEquals(GuideDrawerNavigation.Level.GRID, navigation.level)
        keys(listOf(Key.Back))
        // Back from the grid goes only one level up, to the categories; it does not exit the
        // guide.
        assertEquals(GuideDrawerNavigation.Level.CATEGORIES, navigation.level)
        assertEquals(0, exits)
    }

    @Test
    fun okThatPicksACategoryDoesNotAlsoTuneOnItsRelease() {
        compose.setContent { Guide(SavedFavoriteLineup(emptySet(), emptyList(), emptyMap()), "News") }
        compose.waitForIdle()
        // Left opens the categories, Down moves to Sports, and OK picks it; the release of that OK
        // must not count as a channel press.
        keys(listOf(Key.DirectionLeft, Key.DirectionDown, Key.DirectionCenter))
        assertEquals(GuideDrawerNavigation.Level.GRID, navigation.level)
        assertEquals(emptyList<ServiceChannelKey>(), tuned)
        keys(listOf(Key.DirectionCenter))
        // A fresh OK now tunes the first Sports channel, Goal Sports (3), which shows that the
        // grid kept its focus.
        assertEquals(listOf(ServiceChannelKey("svc", AxisChannelId("3"))), tuned)
    }
}
