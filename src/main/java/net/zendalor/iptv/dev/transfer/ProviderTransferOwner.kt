/*
 * Owner id plus the account generation it was captured under.
 */
package net.zendalor.iptv.dev.transfer

data class ProviderTransferOwner(
    val id: String,
    val accountGeneration: Long,
)
