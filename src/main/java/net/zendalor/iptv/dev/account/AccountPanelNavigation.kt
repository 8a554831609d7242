/*
 * Focus state of the account pane. focusTarget names the control that exists now: nothing while
 * the sandbox is open, Back while an action runs (the action button is hidden then), the sandbox
 * entry once after focus last rested there, and otherwise the production action. focusRestored
 * drops that one-time sandbox entry target. openSandbox does nothing while busy.
 */
package net.zendalor.iptv.dev.account

internal data class AccountPanelNavigation(
    val sandboxOpen: Boolean = false,
    private val sandboxEntryFocus: Boolean = false,
) {
    fun focusTarget(busy: Boolean): AccountPanelFocus? = when {
        sandboxOpen -> null
        busy -> AccountPanelFocus.BACK
        sandboxEntryFocus -> AccountPanelFocus.SANDBOX_ENTRY
        else -> AccountPanelFocus.PRODUCTION_ACTION
    }

    fun focusRestored(): AccountPanelNavigation = copy(sandboxEntryFocus = false)

    fun openSandbox(open: Boolean, busy: Boolean): AccountPanelNavigation =
        if (busy) this else copy(sandboxOpen = open, sandboxEntryFocus = !open)
}
