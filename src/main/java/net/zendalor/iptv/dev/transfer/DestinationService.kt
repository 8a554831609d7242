/*
 * Holds a saved TV service's id, label and optional provider login.
 */
package net.zendalor.iptv.dev.transfer

import net.zendalor.iptv.dev.provider.ProviderCredentials

class DestinationService(
    val id: String,
    val label: String,
    val credentials: ProviderCredentials?,
)
