package net.zendalor.iptv.dev.transfer

import android.os.Looper
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import net.zendalor.iptv.dev.account.AccountEnvironment
import net.zendalor.iptv.dev.account.AccountLinkProtocol
import net.zendalor.iptv.dev.account.AccountTestHost
import net.zendalor.iptv.dev.account.CoviaAccountClient
import net.zendalor.iptv.dev.account.claimAccount
import net.zendalor.iptv.dev.account.startPairing
import net.zendalor.iptv.dev.data.TvServiceRegistry
import net.zendalor.iptv.dev.hoststubs.XtreamStandInServer
import net.zendalor.iptv.dev.provider.ProviderCredentials
import net.zendalor.iptv.dev.security.SecureCredentialStore
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import standin.AccountSignInServer

@RunWith(RobolectricTestRunner::class)
class ProviderTransferTest {
    @get:Rule
    val rule = createAndroidComposeRule<ComponentActivity>()
    private lateinit var account: AccountSignInServer
    /**
     * Started at construction and stopped in stop, so each test instance has its own provider
     * server.
     */
    private val provider = XtreamStandInServer().start()
    private lateinit var client: CoviaAccountClient
    private val context get() = AccountTestHost.context
    /**
     * Each read builds new credentials; the restore check compares them by equality.
     */
    private val login get() = ProviderCredentials("demo", "stand-in-pass", provider.baseUrl)

    @Before
    fun signIn() {
        account = AccountTestHost.start(environment = AccountEnvironment.SANDBOX)
        client = CoviaAccountClient(context, AccountEnvironment.SANDBOX)
        runBlocking {
            val secret = AccountLinkProtocol.newSecret()
            val pairing = startPairing(client, secret)
            // The sign-in server approves the pairing code, which lets claimAccount finish linking
            // the client.
            account.approve(pairing.getString("code"))
            claimAccount(client, secret, pairing.getString("id"))
        }
    }

    @After
    fun stop() {
        account.close()
        provider.stop()
    }

    // The restore's last step runs on the main thread, which the test thread is: run the call
    // elsewhere and let the main looper work until it ends.
    private fun <T> call(block: suspend () -> T): T {
        // The block runs on IO while this thread, the main one, idles its looper until the block
        // completes.
        val result = CoroutineScope(Dispatchers.IO).async { block() }
        while (!result.isCompleted) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
        // The block has already finished; await returns its value or rethrows its exception.
        return runBlocking { result.await() }
    }

    /**
     * Returns null if the block succeeds and the carried TransferFailure if it throws
     * ProviderTransferException; any other exception propagates.
     */
    private fun failure(block: suspend () -> Unit): TransferFailure? =
        try {
            call(block)
            null
        } catch (error: ProviderTransferException) {
            error.failure
        }

    // Saves this TV's one service to the account and returns the save's consent and overview.
    private fun saveOne(actions: ProviderTransferActions): Pair<ProviderTransferOverview, ProviderSaveConsent> {
        val service = TvServiceRegistry(context).createService("Living room", 1)
        SecureCredentialStore(context).save(service.serviceId, login)
        // The overview must not be null, and before any save the account holds no copy.
        val overview = call { actions.overview() }!!
        assertEquals(TransferState.NONE, overview.status.state)
        // Toggling this service in the save choices produces the consent that the save requires.
        val consent = call { actions.choices(overview) }.toggle(service.serviceId).consent()
        assertEquals(TransferState.AVAILABLE, call { actions.save(overview.owner, consent) }.state)
        return overview to consent
    }

    @Test
    fun savedSetupComesBackOnAFreshTv() {
        val actions = ProviderTransferActions(context, client)
        val (overview, consent) = saveOne(actions)
        // A second save still based on revision 0 is refused by the account.
        assertEquals(TransferFailure.CONFLICT, failure { actions.save(overview.owner, consent) })

        // Removing the service and its credentials leaves this TV as if it were new, while the
        // account copy remains.
        val registry = TvServiceRegistry(context)
        val saved = registry.services().single()
        registry.removeService(saved.serviceId)
        SecureCredentialStore(context).clear(saved.serviceId)

        val available = call { actions.overview() }!!
        assertEquals(TransferState.AVAILABLE, available.status.state)
        // The restore reports one service and brings back its name and stored credentials.
        assertEquals(1, call { actions.restore(available) }.services)
        val restored = registry.defaultService()!!
        assertEquals("Living room", restored.displayName)
        assertEquals(login, SecureCredentialStore(context).loadForBackup(restored.serviceId))
    }

    @Test
    fun deletedCopyIsGoneAndItsRevisionStale() {
        val actions = ProviderTransferActions(context, client)
        saveOne(actions)
        val available = call { actions.overview() }!!
        // After the delete, the account reports no copy and no transfer id.
        val deleted = call { actions.delete(available) }
        assertEquals(TransferState.NONE, deleted.state)
        assertNull(call { actions.overview() }!!.status.transferId)
        // The overview read before the delete now holds a stale revision, so restoring from it
        // fails with CONFLICT.
        assertEquals(TransferFailure.CONFLICT, failure { actions.restore(available) })
    }

    /**
     * Waits up to 10 s for at least one node whose text contains the given text.
     */
    private fun shown(text: String) =
        rule.waitUntil(10_000) { rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    private fun press(text: String) {
        shown(text)
        // The click needs exactly one matching node, so the labels used must be unique on screen.
        rule.onNodeWithText(text, substring = true).performClick()
    }

    // The screen's steps: choices open the selection, Go back returns from the consent page, the
    // save and the removal bring the account page back with their messages and the new status.
    @Test
    fun screenSavesAndRemovesTheAccountCopy() {
        val service = TvServiceRegistry(context).createService("Living room", 1)
        SecureCredentialStore(context).save(service.serviceId, login)
        // fresh = false opens the screen in the mode that offers backup for another TV.
        rule.setContent { ProviderTransferScreen(client, fresh = false, onBack = {}, onRestored = {}) }
        press("Back up for another TV")
        press("Living room")
        press("Review selected services")
        press("Go back")
        // After Go back, reviewing again still leads to a save, so the chosen service stays
        // selected.
        press("Review selected services")
        press("Approve and save to my account")
        shown("The selected TV services were saved to your account.")
        press("Delete account backup")
        press("Confirm removal")
        shown("Your account copy was removed.")
        // After the removal, the account page offers a new backup again.
        rule.onNodeWithText("Back up for another TV").assertExists()
    }

    // On a fresh TV the restore's result is kept, so the screen reports the verified services and
    // hands on through onRestored.
    @Test
    fun freshScreenRestoresAndContinues() {
        // Only the registry entry is removed here; the stored credentials are not cleared.
        saveOne(ProviderTransferActions(context, client))
        val registry = TvServiceRegistry(context)
        registry.removeService(registry.services().single().serviceId)
        var continued = false
        rule.setContent { ProviderTransferScreen(client, fresh = true, onBack = {}, onRestored = { continued = true }) }
        press("Restore my TV setup")
        shown("This TV saved and verified 1 TV service.")
        press("Keep for another TV")
        // Choosing to keep the restored setup calls onRestored.
        assertTrue(continued)
        assertEquals("Living room", registry.defaultService()!!.displayName)
    }
}
