/*
 * Wires HoldBackAccess to a real activity window with a fake scheduler and a settable clock. It
 * then checks that a long Back press calls the registered return action instead of finishing the
 * activity, while a short press still finishes it.
 */
package net.zendalor.iptv.dev.ui

import android.view.KeyEvent
import androidx.activity.ComponentActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HoldBackAccessTest {
    @Test
    fun holdingBackReturnsInsteadOfGoingBackWhileAShortPressGoesBack() {
        // The clock that HoldBackAccess reads through nowMs; the test moves it forward by hand.
        var now = 1_000L
        val timers = mutableListOf<() -> Unit>()
        // Scheduled tasks are only stored, never run on their own, so the test decides when the
        // hold timer fires; the returned handle is an empty lambda.
        val access = HoldBackAccess(schedule = { _, task -> timers += task; {} }, nowMs = { now })
        var returns = 0
        access.registerTarget(Any(), { true }) { returns++ }
        // The activity window's own callback, bridged as MainActivity binds it.
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        access.bindWindow(activity.window, access.mainWindowKey)
        fun key(down: Long, action: Int) = KeyEvent(down, now, action, KeyEvent.KEYCODE_BACK, 0)

        val heldDown = key(1_000L, KeyEvent.ACTION_DOWN)
        // The Back down is not consumed here, so it still reaches the window callback on the next
        // line.
        assertFalse(access.onKey(heldDown, access.mainWindowKey))
        activity.window.callback.dispatchKeyEvent(heldDown)
        now = 1_700L
        // Running the last scheduled task at 1 700 (700 ms after the down) is the moment the press
        // is judged to be a hold.
        timers.last().invoke()
        val heldUp = key(1_000L, KeyEvent.ACTION_UP)
        // After a hold, the Back release is consumed, so the activity never sees a complete Back
        // press.
        assertTrue(access.onKey(heldUp, access.mainWindowKey))
        activity.window.callback.dispatchKeyEvent(heldUp)
        assertEquals(1, returns)
        // returnedNonce counts completed hold-returns and matches the single call to the return
        // action.
        assertEquals(1, access.returnedNonce)
        assertFalse(activity.isFinishing)

        now = 2_000L
        // A 200 ms press with no timer run stays short, so it is passed to the activity's normal
        // Back handling.
        activity.window.callback.dispatchKeyEvent(key(2_000L, KeyEvent.ACTION_DOWN))
        now = 2_200L
        activity.window.callback.dispatchKeyEvent(key(2_000L, KeyEvent.ACTION_UP))
        assertEquals(1, returns)
        assertTrue(activity.isFinishing)
    }
}
