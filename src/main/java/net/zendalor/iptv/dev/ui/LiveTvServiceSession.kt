/*
 * Holds one TV service record together with the state of loading its channel catalog, as immutable
 * snapshots. Every with-style method returns a new copy that carries the same private identity
 * object, so isSameSession separates copies of one session from a fresh session built for the same
 * service. Catalog state moves through loading, ready, error and reset, and each passes through
 * withLoadState's ownership check.
 */
package net.zendalor.iptv.dev.ui

import net.zendalor.iptv.dev.data.TvServiceRecord
import net.zendalor.iptv.dev.data.buildEpgAccountScope
import net.zendalor.iptv.dev.model.AxisChannel
import net.zendalor.iptv.dev.model.ServiceChannel
import net.zendalor.iptv.dev.provider.ProviderCredentials

class LiveTvServiceSession private constructor(
    val service: TvServiceRecord,
    val loadState: LoadState?,
    // Shared by every copy derived from the same session.
    private val identity: Any
) {
    val serviceId: String = service.serviceId

    constructor(service: TvServiceRecord) : this(
        service = service,
        loadState = null,
        identity = Any()
    )

    /**
     * The provider's maximum wins over the service's own limit, and 1 is the fallback when both
     * are null. The result is never below 1, so a provider maximum of 0 yields 1.
     */
    val connectionAllowance: Int
        get() = (service.providerMaxConnections ?: service.connectionLimit ?: 1).coerceAtLeast(1)

    fun withService(updated: TvServiceRecord): LiveTvServiceSession {
        require(updated.serviceId == serviceId) { "Session service ownership cannot change" }
        // Passing the existing identity keeps the copy part of the same session.
        return LiveTvServiceSession(updated, loadState, identity)
    }

    /**
     * Reference comparison: two sessions built separately for identical records are still
     * different sessions.
     */
    fun isSameSession(other: LiveTvServiceSession): Boolean = identity === other.identity

    fun withLoadState(state: LoadState?): LiveTvServiceSession {
        // Only Ready carries a service id, so Loading, Error and null always pass this check.
        require(state !is LoadState.Ready || state.serviceId == serviceId) {
            "Catalog service ownership cannot change"
        }
        return LiveTvServiceSession(service, state, identity)
    }

    fun loading(): LiveTvServiceSession = withLoadState(LoadState.Loading)

    fun ready(
        credentials: ProviderCredentials,
        channels: List<AxisChannel>
    ): LiveTvServiceSession = withLoadState(
        LoadState.Ready(
            serviceId = serviceId,
            credentials = credentials,
            channels = channels.map { channel -> ServiceChannel(serviceId, channel) }
        )
    )

    fun error(
        credentials: ProviderCredentials,
        message: String
    ): LiveTvServiceSession = withLoadState(LoadState.Error(credentials, message))

    fun reset(): LiveTvServiceSession = withLoadState(null)

    sealed interface LoadState {
        data object Loading : LoadState

        class Ready(
            val serviceId: String,
            val credentials: ProviderCredentials,
            channels: List<ServiceChannel>
        ) : LoadState {
            /**
             * toList takes a snapshot, so the check below and the derived lists use a fixed copy.
             */
            val channels: List<ServiceChannel> = channels.toList()

            init {
                require(this.channels.all { it.serviceId == serviceId }) {
                    "Catalog service ownership cannot change"
                }
            }

            val accountScope: String = buildEpgAccountScope(credentials)
            val axisChannels: List<AxisChannel> = this.channels.map(ServiceChannel::channel)
            /**
             * groupBy keeps channel order within each category.
             */
            val channelsByCategory: Map<String, List<AxisChannel>> = axisChannels.groupBy(AxisChannel::category)
        }

        class Error(
            val credentials: ProviderCredentials,
            val message: String
        ) : LoadState
    }

}
