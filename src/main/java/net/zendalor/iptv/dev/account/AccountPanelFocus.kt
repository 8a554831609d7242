/*
 * The controls of the account pane that focus can be sent to.
 */
package net.zendalor.iptv.dev.account

internal enum class AccountPanelFocus { BACK, PRODUCTION_ACTION, SANDBOX_ENTRY }
