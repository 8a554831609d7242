/*
 * Keeps one LiveTvServiceSession per service id in memory and coordinates channel loads for them.
 * A caller starts a load with begin or beginRefresh and gets back a Load, which pairs a gate
 * attempt with the session snapshot the load started from. The caller later reports the outcome
 * through ready or error, and that outcome is applied only while isCurrent still holds. The
 * sessions, gates and inFlight maps share the service id as their key, and the held set blocks new
 * loads until allowLoading is called.
 */
package net.zendalor.iptv.dev.ui

import net.zendalor.iptv.dev.data.EpgCacheDatabase
import net.zendalor.iptv.dev.data.SettingsRepository
import net.zendalor.iptv.dev.data.TvServiceRecord
import net.zendalor.iptv.dev.data.buildEpgAccountScope
import net.zendalor.iptv.dev.model.AxisChannel
import net.zendalor.iptv.dev.provider.LiveTvProvider
import net.zendalor.iptv.dev.provider.ProviderCredentials
import net.zendalor.iptv.dev.security.SecureCredentialStore

class ResidentLiveTvSessions(
    private val sessions: MutableMap<String, LiveTvServiceSession> = mutableMapOf()
) {
    /**
     * Ties a gate attempt to the session copy captured when the load began; isCurrent compares it
     * by identity against the live maps, so a stale Load never writes.
     */
    class Load(
        val attempt: LiveProviderLoadGate.Attempt,
        internal val session: LiveTvServiceSession
    ) {
        val serviceId: String get() = session.serviceId
        val credentials: ProviderCredentials get() = attempt.credentials
    }

    /**
     * Keyed by a nullable id, so a load started without a service (beginPresented with null) has
     * its own gate, which any load for a known service invalidates.
     */
    private val gates = mutableMapOf<String?, LiveProviderLoadGate>()
    private val inFlight = mutableMapOf<String, Load>()
    /**
     * While an id is in this set, begin and beginRefresh return null; hold adds it and
     * allowLoading removes it, so the two calls must be paired.
     */
    private val heldServices = mutableSetOf<String>()

    fun hold(serviceId: String, clearState: Boolean = true) {
        heldServices += serviceId
        invalidate(serviceId, clearState)
    }

    fun allowLoading(serviceId: String) {
        heldServices -= serviceId
    }

    /** Switching to a service lets it load again. */
    fun activate(serviceId: String) = allowLoading(serviceId)

    /** Refreshes every resident service's catalog with its stored credentials. */
    suspend fun reconnectAll(provider: LiveTvProvider, credentials: SecureCredentialStore) {
        for (session in sessions.values.toList()) {
            refreshLiveCatalog(session.serviceId, provider, this, { id ->
                sessions[id]?.service?.let { service -> credentials.load(id)?.let { LiveCatalogRefreshTarget(service, it) } }
            })
        }
    }

    /** Drops the service's cached EPG so the guide fetches it again. */
    suspend fun refreshEpg(
        serviceId: String,
        credentials: SecureCredentialStore,
        settings: SettingsRepository,
        database: EpgCacheDatabase,
    ) {
        credentials.load(serviceId)?.let { deleteOldEpgScope(database, buildEpgAccountScope(it)) }
    }

    fun session(serviceId: String): LiveTvServiceSession? = sessions[serviceId]

    fun presented(serviceId: String?): LiveTvServiceSession? = serviceId?.let(sessions::get)

    fun loadGate(serviceId: String?): LiveProviderLoadGate =
        gates.getOrPut(serviceId) { LiveProviderLoadGate() }

    fun beginPresented(
        serviceId: String?,
        credentials: ProviderCredentials
    ): LiveProviderLoadGate.Attempt {
        // A load for a known service supersedes any load started without a service.
        if (serviceId != null) loadGate(null).invalidate(null)
        return loadGate(serviceId).begin(serviceId, credentials)
    }

    /**
     * Storing is allowed only when no session exists for the id or the existing one isSameSession;
     * otherwise require throws IllegalArgumentException, so a caller must remove first.
     */
    fun retain(session: LiveTvServiceSession) {
        val existing = sessions[session.serviceId]
        require(existing == null || existing.isSameSession(session)) {
            "Session replacement requires removal first"
        }
        sessions[session.serviceId] = session
    }

    fun updateService(service: TvServiceRecord) {
        // Does nothing when no session is stored for the id; it never creates one.
        sessions[service.serviceId]?.let { sessions[service.serviceId] = it.withService(service) }
    }

    fun begin(
        service: TvServiceRecord,
        credentials: ProviderCredentials,
        retry: Boolean = false
    ): Load? {
        val serviceId = service.serviceId
        if (serviceId in heldServices) return null
        // Without retry, a service already in flight or with any non-null loadState is skipped;
        // with retry both checks are bypassed, and the new entry replaces the old Load in
        // inFlight, so the old one fails isCurrent.
        if (!retry && (inFlight.containsKey(serviceId) || sessions[serviceId]?.loadState != null)) {
            return null
        }

        val base = sessions[serviceId]?.withService(service) ?: LiveTvServiceSession(service)
        val load = Load(
            attempt = loadGate(serviceId).begin(serviceId, credentials),
            session = base
        )
        // The map holds the loading copy while the Load keeps base.
        sessions[serviceId] = base.loading()
        inFlight[serviceId] = load
        return load
    }

    fun beginRefresh(service: TvServiceRecord, credentials: ProviderCredentials): Load? {
        val serviceId = service.serviceId
        if (serviceId in heldServices) return null
        val current = sessions[serviceId]
        // A refresh leaves the current state visible instead of marking it loading; it yields to a
        // Loading session and to a still-current in-flight load, but replaces a stale in-flight
        // entry.
        if (current?.loadState == LiveTvServiceSession.LoadState.Loading) return null
        inFlight[serviceId]?.let { if (isCurrent(it)) return null }

        val base = current?.withService(service) ?: LiveTvServiceSession(service)
        val load = Load(
            attempt = loadGate(serviceId).begin(serviceId, credentials),
            session = base
        )
        sessions[serviceId] = base
        inFlight[serviceId] = load
        return load
    }

    /**
     * Clears the in-flight entry only when it is this exact Load, leaving the session untouched;
     * returns false once a newer load or an invalidate has replaced or removed it.
     */
    fun finishRefresh(load: Load): Boolean {
        if (inFlight[load.serviceId] !== load) return false
        inFlight.remove(load.serviceId)
        return true
    }

    /**
     * All three checks must pass: the same Load object is in flight, its gate still accepts the
     * attempt, and the stored session is still the same session as the one captured.
     */
    fun isCurrent(load: Load): Boolean =
        inFlight[load.serviceId] === load &&
            gates[load.serviceId]?.isCurrent(load.attempt, load.serviceId) == true &&
            sessions[load.serviceId]?.isSameSession(load.session) == true

    fun ready(load: Load, channels: List<AxisChannel>): Boolean {
        if (!isCurrent(load)) return false
        // checkNotNull cannot fail here because isCurrent has just confirmed that a session
        // exists.
        sessions[load.serviceId] = checkNotNull(sessions[load.serviceId])
            .ready(load.credentials, channels)
        inFlight.remove(load.serviceId)
        return true
    }

    fun ready(load: Load, ready: LiveTvServiceSession.LoadState.Ready): Boolean {
        if (!isCurrent(load)) return false
        // The Ready state must carry the credentials the load began with; a mismatch throws.
        require(ready.credentials == load.credentials) { "Catalog account ownership cannot change" }
        sessions[load.serviceId] = checkNotNull(sessions[load.serviceId])
            .withLoadState(ready)
        inFlight.remove(load.serviceId)
        return true
    }

    fun error(load: Load, message: String): Boolean {
        if (!isCurrent(load)) return false
        sessions[load.serviceId] = checkNotNull(sessions[load.serviceId])
            .error(load.credentials, message)
        inFlight.remove(load.serviceId)
        return true
    }

    /**
     * Dropping the in-flight entry and invalidating the gate makes every outstanding Load for the
     * service fail isCurrent; clearState false stops the loads but keeps the session's last state.
     */
    fun invalidate(serviceId: String, clearState: Boolean = true) {
        gates[serviceId]?.invalidate(serviceId)
        inFlight.remove(serviceId)
        if (clearState) sessions[serviceId]?.let { sessions[serviceId] = it.reset() }
    }

    fun remove(serviceId: String) {
        // The id stays in heldServices after removal, so begin returns null for it until
        // allowLoading is called.
        hold(serviceId)
        sessions.remove(serviceId)
        gates.remove(serviceId)
    }
}
