/*
 * Pairs a service record with the provider credentials to use when refreshing its live catalog.
 */
package net.zendalor.iptv.dev.ui

import net.zendalor.iptv.dev.data.TvServiceRecord
import net.zendalor.iptv.dev.provider.ProviderCredentials

class LiveCatalogRefreshTarget(
    val service: TvServiceRecord,
    val credentials: ProviderCredentials,
)
