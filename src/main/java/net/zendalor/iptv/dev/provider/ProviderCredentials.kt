/*
 * Holds a provider login plus an optional server override.
 */
package net.zendalor.iptv.dev.provider

data class ProviderCredentials(
    val username: String,
    val password: String,
    val genericServerOverride: String? = null,
) {
    /**
     * Masks every field, even the override, when printed.
     */
    override fun toString(): String =
        "ProviderCredentials(username=<redacted>, password=<redacted>, genericServerOverride=<redacted>)"
}
