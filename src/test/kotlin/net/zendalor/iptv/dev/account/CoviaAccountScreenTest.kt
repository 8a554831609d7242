package net.zendalor.iptv.dev.account

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.AccountSignInServer

@RunWith(RobolectricTestRunner::class)
class CoviaAccountScreenTest {
    @get:Rule
    val compose = createComposeRule()
    private lateinit var server: AccountSignInServer

    @After
    fun stopServer() = server.close()

    /**
     * Polls for up to 20,000 ms until at least one node's text equals text exactly, since the pane
     * changes state only after its network calls.
     */
    private fun waitForText(text: String) = compose.waitUntil(20_000) {
        compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    }

    @Test
    fun connectPairsTheTvOnceTheCodeIsApproved() {
        server = AccountTestHost.start()
        compose.setContent { CoviaAccountScreen(onBack = {}) }
        waitForText("Not connected")
        compose.onNodeWithText(AccountPaneAction.CONNECT.label).performClick()
        waitForText("Awaiting approval")
        // Matches a node whose text list holds four uppercase letters or digits, a hyphen and four
        // more, such as AB12-CD34; a node without text gives an empty list and no match.
        val shownCode = SemanticsMatcher("pairing code") { node ->
            node.config.getOrNull(SemanticsProperties.Text).orEmpty()
                .any { it.text.matches(Regex("[A-Z0-9]{4}-[A-Z0-9]{4}")) }
        }
        // fetchSemanticsNode fails unless exactly one node matches, so a second code on screen
        // would stop the test here.
        val code = compose.onNode(shownCode).fetchSemanticsNode().config[SemanticsProperties.Text].first().text
        assertTrue(server.approve(code))
        waitForText("viewer@example.com")
        compose.onNodeWithText("Connected").assertExists()
        compose.onNodeWithText(AccountPaneAction.DISCONNECT.label).assertExists()
    }
}
