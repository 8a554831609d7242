/*
 * Checks credentials and preference keys for backup and restore. Credentials with blank username,
 * password and server override become null, and restored credentials that are not empty must have
 * both username and server override. The coverage check fails when a favourite-channel preference
 * names a scope, or a category preference names a service, that the backup does not include.
 */
package net.zendalor.iptv.dev.backup

import net.zendalor.iptv.dev.provider.ProviderCredentials

internal fun ProviderCredentials?.normalizeEmptyBackupCredentials(): ProviderCredentials? =
    this?.takeIf {
        it.username.isNotBlank() ||
            !it.genericServerOverride.isNullOrBlank() ||
            it.password.isNotBlank()
    }

internal fun validateRestoredBackupCredentials(value: ProviderCredentials): ProviderCredentials? =
    value.normalizeEmptyBackupCredentials()?.also {
        require(it.username.isNotBlank() && !it.genericServerOverride.isNullOrBlank()) {
            "Backup contains incomplete TV Service login details."
        }
    }

internal fun requireCompleteBackupScopeCoverage(
    values: Map<String, Any>,
    representedScopes: Set<String>,
    representedServiceIds: Set<String>? = null,
) {
    // Keys are prefix plus scope: favorite_channel_ids_v1_abc belongs to scope abc and is orphaned
    // only when abc is missing and its value is not an empty string or set.
    val scopedPrefixes = listOf(
        "favorite_channel_ids_v1_",
        "favorite_channel_order_v2_",
        "favorite_channel_snaps_v1_",
    )
    val orphanedScopedPreference = values.any { (key, value) ->
        val prefix = scopedPrefixes.firstOrNull(key::startsWith) ?: return@any false
        key.removePrefix(prefix) !in representedScopes &&
            (value !is String || value.isNotEmpty()) &&
            (value !is Set<*> || value.isNotEmpty())
    }
    val serviceScopedPrefixes = listOf(
        "hidden_provider_categories_v1_",
        "provider_category_order_v1_",
        "provider_category_sort_v1_",
    )
    // Service coverage is only checked when representedServiceIds is supplied.
    val orphanedServiceScopedPreference = representedServiceIds?.let { services ->
        values.any { (key, value) ->
            val prefix = serviceScopedPrefixes.firstOrNull(key::startsWith) ?: return@any false
            key.removePrefix(prefix) !in services &&
                when (value) {
                    is Set<*> -> value.isNotEmpty()
                    is String -> value.isNotBlank() && (
                        prefix != "provider_category_order_v1_" ||
                            value.trim() != "[]"
                        )
                    else -> true
                }
        }
    } ?: false
    require(!orphanedScopedPreference && !orphanedServiceScopedPreference) {
        "Saved My Channels, Snap or category data is not covered by the saved TV Services. " +
            "No complete backup was created. Your current setup was kept."
    }
}
