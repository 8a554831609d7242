package net.zendalor.iptv.dev.account

import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.AccountSignInServer

@RunWith(RobolectricTestRunner::class)
class AccountLinkTest {
    private lateinit var server: AccountSignInServer

    @After
    fun stopServer() = server.close()

    private fun newClient() = CoviaAccountClient(AccountTestHost.context)

    // What the account pane does on CONNECT, with the activation page approving in between.
    private fun pair(client: CoviaAccountClient): String = runBlocking {
        // The same secret goes with every poll and with the claim for this pairing;
        // refusedCallsLeaveNoSession shows that polling with another secret is rejected.
        val secret = AccountLinkProtocol.newSecret()
        val pairing = startPairing(client, secret)
        val id = pairing.getString("id")
        assertEquals("pending", pollPairingStatus(client, secret, id))
        assertTrue(server.approve(AccountLinkProtocol.displayCode(pairing.getString("code"))))
        assertEquals("approved", pollPairingStatus(client, secret, id))
        claimAccount(client, secret, id)
    }

    @Test
    fun expiringSessionIsRefreshed() {
        // Pairing under 30-second tokens leaves a nearly expired session. Raising the lifetime to
        // 3600 before a new client asks means only a refresh gives expiresAt above now + 3000, for
        // example now + 3600.
        server = AccountTestHost.start(accessTokenSeconds = 30)
        pair(newClient())
        server.accessTokenSeconds = 3600
        val session = newClient().authenticatedSession()!!
        assertTrue(session.expiresAt > System.currentTimeMillis() / 1000 + 3000)
        assertEquals("viewer@example.com", session.email)
    }

    @Test
    fun disconnectEndsTheSession() = runBlocking<Unit> {
        server = AccountTestHost.start()
        val client = newClient()
        pair(client)
        disconnectAccount(client)
        assertNull(loadConnectedEmail(client))
        // A fresh client finds no email either, so the disconnect reached what a new instance
        // reads, not only this client.
        assertNull(loadConnectedEmail(newClient()))
        assertEquals(4L, client.connectionRevision.value)
    }

    @Test
    fun refusedCallsLeaveNoSession() = runBlocking<Unit> {
        server = AccountTestHost.start(accessTokenSeconds = 30)
        val client = newClient()
        val secret = AccountLinkProtocol.newSecret()
        val id = startPairing(client, secret).getString("id")
        // Not approved yet, and then a wrong secret: both refused.
        assertThrows(AccountSessionUnavailableException::class.java) { runBlocking { claimAccount(client, secret, id) } }
        assertThrows(AccountSessionUnavailableException::class.java) {
            runBlocking { pollPairingStatus(client, AccountLinkProtocol.newSecret(), id) }
        }
        assertNull(loadConnectedEmail(client))
        // A session ended elsewhere cannot be refreshed.
        pair(client)
        server.signOutEverywhere()
        assertThrows(AccountSessionUnavailableException::class.java) { newClient().authenticatedSession() }
    }

    @Test
    fun oversizedReplyIsRefused() = runBlocking<Unit> {
        // An email over 33,000 characters inflates the reply; pairing must throw and leave no
        // email for a new client.
        server = AccountTestHost.start(email = "a".repeat(33_000) + "@example.com")
        val client = newClient()
        assertThrows(AccountSessionUnavailableException::class.java) { pair(client) }
        assertNull(loadConnectedEmail(newClient()))
    }
}
