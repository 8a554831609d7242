/*
 * Sandbox account entry points with no behaviour: the flag reports the sandbox as unavailable, and
 * both composables take their parameters but draw nothing; the screen hands Back to onBack.
 */
package net.zendalor.iptv.dev.account

import androidx.activity.compose.BackHandler
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester

const val SANDBOX_ACCOUNT_AVAILABLE = false

@Composable
fun SandboxAccountButton(
    focusRequester: FocusRequester,
    enabled: Boolean,
    onFocused: () -> Unit,
) = Unit

@Composable
fun SandboxAccountScreen(
    modifier: Modifier = Modifier,
    accountClient: CoviaAccountClient? = null,
    embedded: Boolean = false,
    pairingOnly: Boolean = false,
    launchAuthInExternalBrowser: Boolean = false,
    onBack: () -> Unit,
) {
    BackHandler(onBack = onBack)
}
