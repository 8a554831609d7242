/*
 * Carries the providers to add, payload-to-local id mapping and chosen default.
 */
package net.zendalor.iptv.dev.transfer

class ProviderRestorePlan(
    val additions: List<TransferProvider>,
    val localIds: Map<String, String>,
    val defaultId: String?,
)
