/*
 * Immutable value for one service choice; equality compares id, label and isDefault.
 */
package net.zendalor.iptv.dev.transfer

data class TransferServiceOption(val id: String, val label: String, val isDefault: Boolean)
