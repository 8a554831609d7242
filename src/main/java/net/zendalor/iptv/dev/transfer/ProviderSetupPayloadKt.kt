/*
 * Shared helpers for provider transfers: the service cap, label screening against the saved login,
 * capture of the chosen services into a ProviderSetupPayload, and the strict map readers that
 * fromWire uses, which fail through invalid().
 */
@file:JvmName("ProviderSetupPayloadKt")

package net.zendalor.iptv.dev.transfer

import net.zendalor.iptv.dev.data.TvServiceRecord
import net.zendalor.iptv.dev.lineup.safeLineupLabel
import net.zendalor.iptv.dev.provider.ProviderCredentials

/** Canonical lowercase UUID, including the RFC variant bits. */
internal val canonicalServiceId = Regex(
    "[0-9a-f]{8}-[0-9a-f]{4}-[1-8][0-9a-f]{3}-[89ab][0-9a-f]{3}-[0-9a-f]{12}",
)

/** Most TV services a single transfer may carry. */
internal const val MAX_TRANSFER_SERVICES = 12

/** Rejects labels that repeat or contain the saved login's username, password or server. */
internal fun safeTransferLabel(label: String, login: ProviderCredentials): Boolean =
    safeLineupLabel(label, 40) != null && listOf(
        login.username,
        login.password,
        login.genericServerOverride.orEmpty(),
    ).all { it.isBlank() || !label.equals(it, true) && (it.length < 4 || !label.contains(it, true)) }

/** Captures every selected provider or none. */
internal fun captureSelectedProviders(
    services: List<TvServiceRecord>,
    defaultId: String?,
    selectedIds: Set<String>,
    read: (TvServiceRecord) -> TransferProvider?,
): ProviderSetupPayload {
    require(selectedIds.size in 1..MAX_TRANSFER_SERVICES)
    val selected = services.filter { it.serviceId in selectedIds }
    // If a selected id is missing from services, for example {a, b} with only a present, the sizes
    // are 1 and 2 and an IllegalStateException follows.
    check(selected.size == selectedIds.size) { "The selected TV services changed." }
    // A default outside the selection becomes null instead of failing the payload's init check.
    val default = defaultId?.takeIf { it in selectedIds }
    val providers = selected.map { checkNotNull(read(it)) { "A selected TV service no longer has an eligible saved login." } }
    return ProviderSetupPayload(default, providers).also {
        // The plan's result is discarded, so the payload is returned only if that call completes.
        providerRestorePlan(it, emptyList(), null)
    }
}

/**
 * False for blank text, text longer than limit, or any ISO control character; for example, a
 * 41-character value with limit 40 fails.
 */
internal fun validText(value: String, limit: Int): Boolean =
    value.isNotBlank() && value.length <= limit && value.all { !it.isISOControl() }

/** Returns the value as a map only when its keys are exactly [keys]. */
internal fun record(value: Any?, keys: Set<String>): Map<*, *> =
    (value as? Map<*, *>)?.takeIf { it.keys == keys } ?: invalid()

internal fun Map<*, *>.text(key: String): String = this[key] as? String ?: invalid()

internal fun invalid(): Nothing = throw IllegalArgumentException("Invalid provider setup.")
