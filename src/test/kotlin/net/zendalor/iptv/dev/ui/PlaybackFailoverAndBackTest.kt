/*
 * Covers three rules of the playback screen: PlaybackListener's failover through the stream
 * candidates, the order in which handleBack undoes one thing per Back press, and
 * saveFavoriteMove's single submission and rollback when the save is refused. Each test builds the
 * state holders by hand, calls the functions directly and then reads the holders.
 */
package net.zendalor.iptv.dev.ui

import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.exoplayer.ExoPlayer
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.Job
import net.zendalor.iptv.dev.data.SavedFavoriteLineup
import net.zendalor.iptv.dev.model.AxisChannel
import net.zendalor.iptv.dev.model.AxisChannelId
import net.zendalor.iptv.dev.player.PlaybackStopBoundary
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PlaybackFailoverAndBackTest {
    private fun channel(id: String) = AxisChannel(AxisChannelId(id), 0, id, "News", nowTitle = "", nowTime = "", nextTitle = "")

    @Test
    fun aPlayerErrorTunesTheNextCandidateOnceAndTheLastOneFails() {
        val player = ExoPlayer.Builder(ApplicationProvider.getApplicationContext()).build()
        val boundary = PlaybackStopBoundary()
        val session = boundary.start()
        val urls = listOf("http://127.0.0.1:9/a", "http://127.0.0.1:9/b")
        // Candidates are tried in this order, so urls[1] is tried first and urls[0] second.
        val order = listOf(1, 0)
        val position = mutableIntStateOf(0)
        val nonce = mutableIntStateOf(0)
        val ready = mutableStateOf(true)
        val failure = mutableStateOf<String?>(null)
        val tuned = mutableListOf<String>()
        // Each call captures the current position and nonce, so a new listener stands for the
        // current attempt; the tune lambda records the URL and swaps the player's media item.
        fun listener() = PlaybackListener(
            urls, order, position.intValue, player, session, { true }, nonce.intValue, position, nonce,
            { tuned += it; player.setMediaItem(MediaItem.fromUri(it)) }, ready, mutableStateOf(true), failure, {},
            order[position.intValue], {},
        )
        // The player starts on urls[1], matching order[0] = 1 at position 0.
        player.setMediaItem(MediaItem.fromUri(urls[1]))
        val first = listener()
        val error = PlaybackException("x", null, PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED)
        first.onPlayerError(error)
        // The first error moves the position to 1; order[1] = 0, so urls[0] is tuned and ready is
        // cleared while it loads.
        assertEquals(listOf(urls[0]), tuned)
        assertFalse(ready.value)
        // The first attempt's listener no longer owns the player: a late error is dropped.
        first.onPlayerError(error)
        assertEquals(1, tuned.size)
        // A listener built at position 1 is on the last candidate, so another error tunes nothing
        // and records the error code name as the failure instead.
        listener().onPlayerError(error)
        assertEquals(1, tuned.size)
        assertEquals(error.errorCodeName, failure.value)
        // Once the session is stopped nothing is owned any more.
        failure.value = null
        boundary.stop()
        listener().onPlayerError(error)
        // After the boundary stops, the error leaves failure null: nothing is tuned and nothing is
        // reported.
        assertNull(failure.value)
        player.release()
    }

    @Test
    fun backCancelsAMoveThenClosesTheMenuThenTheBrowser() {
        val navigation = PlaybackQuickMenuNavigation()
        // A left press and release opens the quick menu on its channels layer.
        navigation.leftKey(1L, actionDown = true, repeatCount = 0)
        navigation.leftKey(1L, actionDown = false, repeatCount = 0)
        assertEquals(PlaybackQuickMenuNavigation.Layer.CHANNELS, navigation.layer)
        val stored = listOf(channel("a"), channel("b"), channel("c"))
        // The draft has b moved to the front and index 0 selects it, as if a move were in
        // progress.
        val draft = mutableStateOf(listOf(stored[1], stored[0], stored[2]))
        val index = mutableIntStateOf(0)
        val moveMode = mutableStateOf(true)
        val saving = mutableStateOf(false)
        val browser = mutableStateOf(true)
        val details = mutableStateOf(false)
        val info = mutableStateOf(false)
        var guide = 0
        // currentBackAction is recomputed from the current states on every call, so each Back acts
        // on what the previous one left.
        fun back() = handleBack(
            navigation, { guide++ }, mutableStateOf<SavedFavoriteLineup?>(null), mutableIntStateOf(0), FullscreenOkPress(),
            mutableStateOf<Job?>(null), mutableStateOf(false), mutableStateOf(false), saving, draft.value[index.intValue],
            FavoriteReorderSession(), moveMode, mutableStateOf(stored), draft, index, mutableIntStateOf(-1),
            mutableIntStateOf(-1), mutableStateOf(false), details, browser, mutableStateOf(false), info,
            currentBackAction(false, navigation.layer != PlaybackQuickMenuNavigation.Layer.CLOSED, details, moveMode, browser, info, saving),
        )
        back()
        // The stored order comes back and the moved channel "b" stays selected.
        assertFalse(moveMode.value)
        assertEquals(stored, draft.value)
        // Index 1 is b's position in the stored order, so the selection follows the channel
        // instead of staying on row 0.
        assertEquals(1, index.intValue)
        assertEquals(PlaybackQuickMenuNavigation.Layer.CHANNELS, navigation.layer)
        back()
        // The second Back closes the menu and leaves the browser open, one layer per press.
        assertEquals(PlaybackQuickMenuNavigation.Layer.CLOSED, navigation.layer)
        assertTrue(browser.value)
        back()
        assertFalse(browser.value)
        back()
        // With nothing left to close, the fourth Back goes to the guide callback exactly once.
        assertEquals(1, guide)
    }

    @Test
    fun aRefusedOrderSaveRestoresTheStoredLineupAndSubmitsOnlyOnce() {
        val stored = listOf(channel("a"), channel("b"))
        val draft = mutableStateOf(stored.reversed())
        val index = mutableIntStateOf(0)
        val moveMode = mutableStateOf(true)
        val saving = mutableStateOf(false)
        val notice = mutableStateOf<String?>(null)
        val session = FavoriteReorderSession()
        val results = mutableListOf<(Boolean) -> Unit>()
        val sent = mutableListOf<List<String>>()
        // The submit lambda records the ids and holds done, so the test decides later whether the
        // save succeeded.
        session.begin(SavedFavoriteLineup(setOf("a", "b"), listOf("a", "b"), emptyMap())) { _, ids, done -> sent += ids; results += done }
        // Saves with b, the draft's first row, as the moved channel.
        fun save() = saveFavoriteMove(true, draft.value[0], session, moveMode, saving, draft, mutableStateOf(stored), index, notice, mutableIntStateOf(0))
        save()
        // The second save comes while the first is still pending, so it must not submit again.
        save()
        // The submitted ids follow the draft order [b, a], not the stored order.
        assertEquals(listOf(listOf("b", "a")), sent)
        assertTrue(saving.value)
        // Answering false refuses the save: saving ends, move mode closes, the stored order
        // returns and the selection moves to b's stored index, 1.
        results.single()(false)
        assertFalse(saving.value)
        assertFalse(moveMode.value)
        assertEquals(stored, draft.value)
        assertEquals(1, index.intValue)
        assertEquals("LINEUP CHANGED — MOVE NOT SAVED", notice.value)
    }
}
