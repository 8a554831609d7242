/*
 * Builds a fresh SettingsKeyHandler for every key press from the test's state holders and a real
 * SettingsRepository, so each press sees what the previous one changed, as a recomposition would.
 * Hide and show calls write to the repository and then reload personalization, which the next
 * handler uses to order the category rows. Removal, refresh, sort, default and order callbacks are
 * recorded as strings in calls. Tests send Android KeyEvents wrapped as Compose key events and
 * check the state holders, the notice text and calls.
 */
package net.zendalor.iptv.dev.ui

import android.view.KeyEvent
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import net.zendalor.iptv.dev.account.AccountEntryKeyGate
import net.zendalor.iptv.dev.data.CategoryPersonalization
import net.zendalor.iptv.dev.data.DataHost
import net.zendalor.iptv.dev.data.SettingsRepository
import net.zendalor.iptv.dev.data.TvServiceRecord
import net.zendalor.iptv.dev.data.resolveProviderCategoryOrder
import net.zendalor.iptv.dev.lineup.LocalLineupService
import net.zendalor.iptv.dev.update.UpdateBannerAccess
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import androidx.compose.ui.input.key.KeyEvent as ComposeKeyEvent

/**
 * The settings screen's remote keys, through SettingsKeyHandler with state holders laid out the way
 * SettingsScreen hands them over, and category changes reaching SettingsRepository.
 */
@RunWith(RobolectricTestRunner::class)
class SettingsKeyHandlerTest {
    private val context = DataHost.start()
    private val settings = SettingsRepository(context)
    private val service = TvServiceRecord("svc-1", "codename", "Living room", 2, 1)
    /**
     * UPDATE is left out, so section indices count only the remaining entries; for example,
     * BACKUP_RESTORE is at 2.
     */
    private val sections = SettingsSection.entries.filter { it != SettingsSection.UPDATE }
    /**
     * The provider's own order; hiding and moving are checked against it.
     */
    private val providerCategories = listOf("News", "Sports", "Kids", "Movies")
    /**
     * Replaced after every category write, so the next handler sees the stored hidden set and
     * order.
     */
    private var personalization = CategoryPersonalization()
    /**
     * Records callback effects as strings, for example "refresh svc-1", in call order.
     */
    private val calls = mutableListOf<String>()

    private val selectedIndex = mutableIntStateOf(0)
    private val inlinePane = mutableStateOf(false)
    private val backupOpen = mutableStateOf(false)
    private val editOpen = mutableStateOf(false)
    private val managerOpen = mutableStateOf(false)
    private val managerIndex = mutableIntStateOf(0)
    /**
     * These three holders carry OK press tracking between handlers; the batch test sets okLong by
     * hand to stand for a hold that has already started batch mode.
     */
    private val okArmed = mutableStateOf(false)
    private val okIndex = mutableIntStateOf(-1)
    private val okLong = mutableStateOf(false)
    private val moveMode = mutableStateOf(false)
    /**
     * Holds the category order while a move is in progress; it is shown instead of the resolved
     * rows.
     */
    private val moveDraft = mutableStateOf<List<String>>(emptyList())
    private val batchMode = mutableStateOf(false)
    private val batchSelection = mutableStateOf<Set<String>>(emptySet())
    private val batchConfirmOpen = mutableStateOf(false)
    private val batchConfirmIndex = mutableIntStateOf(0)
    private val editBasis = mutableStateOf<CategoryPersonalization?>(null)
    private val notice = mutableStateOf<String?>(null)
    private val cardFocused = mutableStateOf(false)
    private val refreshFocused = mutableStateOf(false)
    private val actionsFocused = mutableStateOf(false)
    private val actionIndex = mutableStateOf(0)
    private val removeOpen = mutableStateOf(false)
    private val removeIndex = mutableIntStateOf(0)
    private val removeError = mutableStateOf<String?>(null)
    private val removeBusy = mutableStateOf(false)

    private fun handler(canRemove: Boolean = true): SettingsKeyHandler {
        val section = sections[selectedIndex.intValue]
        val resolved = resolveProviderCategoryOrder(providerCategories, personalization)
        // Visible rows keep the resolved order and drop the hidden categories.
        val visible = resolved.filter { it !in personalization.hiddenCategories }
        // Move mode shows the draft, batch mode shows only visible rows, and otherwise hidden rows
        // follow the visible ones, which puts a newly hidden category last.
        val display = when {
            moveMode.value -> moveDraft.value
            batchMode.value -> visible
            else -> visible + resolved.filter { it in personalization.hiddenCategories }
        }
        // Runs the repository write to completion, then reloads personalization so the next press
        // builds its rows from stored data.
        fun category(action: suspend () -> Unit) = runBlocking {
            action()
            personalization = settings.categoryPersonalization(service.serviceId).first()
        }
        // Arguments are positional and follow the order SettingsScreen uses. The stubs answer at
        // once: removal reports done(false, null), a failure, while default, order and the save
        // callback succeed.
        return SettingsKeyHandler(
            display, personalization,
            { name, hidden -> category { settings.setCategoryHidden(service.serviceId, name, hidden) } },
            AccountEntryKeyGate(), section, UpdateBannerAccess(), AccountEntryKeyGate(), null,
            { names, hidden -> category { settings.setCategoriesHidden(service.serviceId, names, hidden) } },
            providerCategories, { calls += "sort $it" }, visible, listOf(service),
            { id, done -> calls += "remove $id"; done(false, null) }, service, true,
            { id, done -> calls += "refresh $id"; done() }, 0, tvServiceActionOrder(true, false), false,
            { id, done -> calls += "default $id"; done(true) }, canRemove, sections,
            section == SettingsSection.PROVIDER, resolved, { calls += "back" }, inlinePane, backupOpen,
            mutableStateOf(false), editOpen, mutableStateOf(false), managerOpen, okArmed, okIndex, okLong,
            moveMode, batchMode, mutableStateOf(false), batchConfirmOpen, notice, selectedIndex,
            FocusRequester(), mutableStateOf(true), actionsFocused, actionIndex,
            mutableStateOf<LocalLineupService?>(null), batchConfirmIndex, batchSelection, mutableIntStateOf(0),
            editBasis, { _, done -> done(true) }, managerIndex, moveDraft,
            { order, _, done -> calls += "order $order"; done(true) }, mutableStateOf(false),
            mutableIntStateOf(0), mutableStateOf<String?>(null), cardFocused, removeOpen, removeIndex,
            removeError, removeBusy, refreshFocused, mutableStateOf<String?>(null), mutableStateOf<String?>(null),
            mutableStateOf(false), mutableStateOf(false), mutableStateOf<String?>(null),
            mutableStateOf<String?>(null), mutableStateOf(false), mutableStateOf(false),
            mutableStateOf<String?>(null),
        )
    }

    /**
     * Returns the handler's result, true when the key was consumed; a new handler is built for
     * every press.
     */
    private fun press(code: Int, action: Int = KeyEvent.ACTION_DOWN, repeat: Int = 0, canRemove: Boolean = true) =
        handler(canRemove)(ComposeKeyEvent(KeyEvent(0L, 0L, action, code, repeat)))

    /**
     * A full press: down, then up, for paths that act on the release.
     */
    private fun click(code: Int) {
        press(code)
        press(code, KeyEvent.ACTION_UP)
    }

    @Test
    fun sectionsChangeWithUpAndDownAndOkOpensTheBackupOverlay() {
        press(KeyEvent.KEYCODE_DPAD_UP)
        // Up from the first section wraps to the last one.
        assertEquals(sections.lastIndex, selectedIndex.intValue)
        press(KeyEvent.KEYCODE_DPAD_DOWN)
        press(KeyEvent.KEYCODE_DPAD_DOWN)
        // From the last section, Down wraps to 0 and two more reach 2, BACKUP_RESTORE.
        press(KeyEvent.KEYCODE_DPAD_DOWN)
        assertEquals(SettingsSection.BACKUP_RESTORE, sections[selectedIndex.intValue])
        press(KeyEvent.KEYCODE_DPAD_CENTER)
        assertTrue(backupOpen.value)
        // The open overlay receives the keys from now on.
        assertFalse(press(KeyEvent.KEYCODE_DPAD_DOWN))
        assertEquals(2, selectedIndex.intValue)
    }

    @Test
    fun heldBackNeverLeavesAndBackOnTheSectionsDoes() {
        // A Back with a repeat count of 3 is consumed but does nothing, so a held Back cannot
        // leave the screen.
        assertTrue(press(KeyEvent.KEYCODE_BACK, repeat = 3))
        assertTrue(calls.isEmpty())
        press(KeyEvent.KEYCODE_BACK)
        assertEquals(listOf("back"), calls)
    }

    @Test
    fun okOnACategoryRowHidesItInTheRepositoryAndOkAgainShowsIt() {
        selectedIndex.intValue = sections.indexOf(SettingsSection.GUIDE_LIVE)
        // Enter opens the category manager at row 3, the first category row; categories sit at 3 +
        // their position.
        press(KeyEvent.KEYCODE_ENTER)
        assertTrue(managerOpen.value)
        assertEquals(3, managerIndex.intValue)
        press(KeyEvent.KEYCODE_DPAD_DOWN)
        // Row 4 is Sports; it is hidden on the release of a full OK press.
        click(KeyEvent.KEYCODE_DPAD_CENTER)
        assertEquals(setOf("Sports"), personalization.hiddenCategories)
        assertEquals("CATEGORY HIDDEN", notice.value)
        // Hidden categories follow the visible ones, so Sports is now the last row.
        managerIndex.intValue = 3 + providerCategories.lastIndex
        // Row 6 is 3 + 3, the last row, where hidden Sports now sits; OK shows it again.
        click(KeyEvent.KEYCODE_DPAD_CENTER)
        assertTrue(personalization.hiddenCategories.isEmpty())
    }

    @Test
    fun aHoldThatStartedBatchHidingDoesNotToggleOnRelease() {
        managerOpen.value = true
        managerIndex.intValue = 3
        // OK goes down on News, row 3; the next two lines stand for a hold that has already
        // started batch mode with News selected.
        press(KeyEvent.KEYCODE_DPAD_CENTER)
        okLong.value = true
        batchMode.value = true
        batchSelection.value = setOf("News")
        // Releasing that held OK must not toggle News on its own.
        press(KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.ACTION_UP)
        assertTrue(personalization.hiddenCategories.isEmpty())
        press(KeyEvent.KEYCODE_DPAD_DOWN)
        // Down to Sports, row 4; OK adds it to the selection and Right opens the confirmation.
        press(KeyEvent.KEYCODE_DPAD_CENTER)
        press(KeyEvent.KEYCODE_DPAD_RIGHT)
        assertTrue(batchConfirmOpen.value)
        press(KeyEvent.KEYCODE_DPAD_DOWN)
        // Down then OK confirms, and both categories are hidden in one call with a plural notice.
        press(KeyEvent.KEYCODE_DPAD_CENTER)
        assertEquals(setOf("News", "Sports"), personalization.hiddenCategories)
        assertEquals("2 CATEGORIES HIDDEN", notice.value)
        assertFalse(batchMode.value)
    }

    @Test
    fun aMovedCategoryIsSavedAroundTheHiddenOnes() {
        runBlocking { settings.setCategoryHidden(service.serviceId, "Sports", true) }
        personalization = runBlocking { settings.categoryPersonalization(service.serviceId).first() }
        managerOpen.value = true
        // With Sports hidden, the visible rows are News, Kids and Movies, so Movies is at row 3 +
        // 2.
        managerIndex.intValue = 3 + 2 // Movies, the last visible row
        press(KeyEvent.KEYCODE_DPAD_RIGHT)
        assertTrue(moveMode.value)
        press(KeyEvent.KEYCODE_DPAD_UP)
        press(KeyEvent.KEYCODE_DPAD_UP)
        // Two Ups move Movies to the top visible row, 3.
        assertEquals(3, managerIndex.intValue)
        press(KeyEvent.KEYCODE_DPAD_CENTER)
        // The saved visible order is Movies, News, Kids; hidden Sports keeps its original index 1,
        // which gives [Movies, Sports, News, Kids].
        assertEquals(listOf("order [Movies, Sports, News, Kids]"), calls)
        assertFalse(moveMode.value)
    }

    @Test
    fun serviceActionsWrapAndRemovalAsksFirstAndReportsAFailure() {
        // Right moves focus from the sections to the service card.
        press(KeyEvent.KEYCODE_DPAD_RIGHT)
        assertTrue(cardFocused.value)
        press(KeyEvent.KEYCODE_DPAD_DOWN)
        // Down then OK on the card triggers refresh, and the stub completes it straight away.
        press(KeyEvent.KEYCODE_DPAD_CENTER)
        assertEquals(listOf("refresh svc-1"), calls)
        press(KeyEvent.KEYCODE_DPAD_DOWN)
        assertTrue(actionsFocused.value)
        press(KeyEvent.KEYCODE_DPAD_UP)
        press(KeyEvent.KEYCODE_DPAD_DOWN)
        // This OK opens the edit overlay; the test closes it by hand so the action focus stays in
        // place.
        press(KeyEvent.KEYCODE_DPAD_CENTER)
        assertTrue(editOpen.value)
        editOpen.value = false
        repeat(3) { press(KeyEvent.KEYCODE_DPAD_DOWN) }
        // Three Downs bring the action index to 5, the entry that opens the remove dialog.
        assertEquals(5, actionIndex.value)
        // When removal is not allowed, OK on that entry leaves the dialog closed.
        press(KeyEvent.KEYCODE_DPAD_CENTER, canRemove = false)
        assertFalse(removeOpen.value)
        press(KeyEvent.KEYCODE_DPAD_CENTER)
        assertTrue(removeOpen.value)
        // OK on the dialog's starting choice closes it without removing anything or setting an
        // error.
        press(KeyEvent.KEYCODE_DPAD_CENTER)
        assertFalse(removeOpen.value)
        assertNull(removeError.value)
        press(KeyEvent.KEYCODE_DPAD_CENTER)
        press(KeyEvent.KEYCODE_DPAD_RIGHT)
        // Reopened, Right then OK confirms; the stub reports failure, so the dialog stays open and
        // shows the error text.
        press(KeyEvent.KEYCODE_DPAD_CENTER)
        assertEquals("remove svc-1", calls.last())
        assertEquals("Covia couldn't remove this TV Service.", removeError.value)
        assertTrue(removeOpen.value)
        press(KeyEvent.KEYCODE_BACK)
        // After Back, Down past the last action wraps to the first, index 0.
        press(KeyEvent.KEYCODE_DPAD_DOWN)
        assertEquals(0, actionIndex.value)
    }
}
