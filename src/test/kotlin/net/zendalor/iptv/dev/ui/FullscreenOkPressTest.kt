/*
 * Drives FullscreenOkPress through down and up calls with explicit millisecond timestamps, and
 * through armHold with an injected clock, delay recorder and action. Because time is passed in,
 * the tap/hold split and the armed hold's wait can be checked without real delays.
 */
package net.zendalor.iptv.dev.ui

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/** OK tap against hold: the 650 ms threshold, the press's target, and an armed hold firing once. */
class FullscreenOkPressTest {
    private val ok = 23

    @Test
    fun tapHoldAndTargetFollowThePress() {
        val press = FullscreenOkPress()
        press.down(ok, 1, 1_000L, 0, "a")
        // Released 500 ms after the down at 1 000, which is under the 650 ms threshold, so it
        // counts as a tap.
        assertEquals(FullscreenOkPress.Gesture.TAP, press.up(ok, 1, 1_000L, 1_500L, "a", false))
        press.down(ok, 1, 2_000L, 0, "a")
        // 2 700 − 2 000 = 700 ms, past 650, so the same press shape is reported as a hold.
        assertEquals(FullscreenOkPress.Gesture.HOLD, press.up(ok, 1, 2_000L, 2_700L, "a", false))
        press.down(ok, 1, 3_000L, 0, "a")
        // Only 100 ms long, but it ends on target "b" while the press began on "a", so no gesture
        // is reported at all.
        assertNull(press.up(ok, 1, 3_000L, 3_100L, "b", false))
    }

    @Test
    fun armedHoldWaitsOutTheWindowFiresOnceAndEndsThePress() {
        val press = FullscreenOkPress()
        val waits = mutableListOf<Long>()
        var fired = 0
        press.down(ok, 1, 4_000L, 0, "a")
        // The Unconfined dispatcher runs the armed hold straight away; the clock reads 4 200, so
        // 200 ms of the window is already used and the recorded wait is 650 − 200 = 450.
        press.armHold(CoroutineScope(Dispatchers.Unconfined), { 4_200L }, { waits += it }) { fired++ }
        assertEquals(listOf(450L), waits)
        assertEquals(1, fired)
        // The hold has already fired, so the release that follows reports nothing and cannot
        // trigger a second action.
        assertNull(press.up(ok, 1, 4_000L, 4_700L, "a", false))
        // Armed after the window has passed, a full window restarts from now.
        press.down(ok, 1, 5_000L, 0, "a")
        // The clock reads 5 700, which is 700 ms after the down at 5 000, so the wait recorded is
        // the full 650 rather than a negative remainder.
        press.armHold(CoroutineScope(Dispatchers.Unconfined), { 5_700L }, { waits += it }) {}
        assertEquals(listOf(450L, 650L), waits)
    }
}
