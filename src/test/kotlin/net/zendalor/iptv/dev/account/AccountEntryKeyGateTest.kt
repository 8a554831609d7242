package net.zendalor.iptv.dev.account

import net.zendalor.iptv.dev.account.AccountEntryKeyGate.Result
import org.junit.Assert.assertEquals
import org.junit.Test

class AccountEntryKeyGateTest {
    @Test
    fun opensOnlyOnTheReleaseOfAPressThatStartedWhileActive() {
        val gate = AccountEntryKeyGate()
        // The key-up of a press that began elsewhere is held back, not opened.
        assertEquals(Result.HOLD, gate.handle(true, true, keyDown = false, keyUp = true, repeatCount = 0))
        assertEquals(Result.HOLD, gate.handle(true, true, keyDown = true, keyUp = false, repeatCount = 0))
        assertEquals(Result.HOLD, gate.handle(true, true, keyDown = true, keyUp = false, repeatCount = 1))
        assertEquals(Result.OPEN, gate.handle(true, true, keyDown = false, keyUp = true, repeatCount = 0))
        // Other keys and an inactive gate pass, and leaving disarms a pending press.
        assertEquals(Result.PASS, gate.handle(true, false, keyDown = true, keyUp = false, repeatCount = 0))
        assertEquals(Result.HOLD, gate.handle(true, true, keyDown = true, keyUp = false, repeatCount = 0))
        assertEquals(Result.PASS, gate.handle(false, true, keyDown = false, keyUp = true, repeatCount = 0))
        assertEquals(Result.HOLD, gate.handle(true, true, keyDown = false, keyUp = true, repeatCount = 0))
    }
}
