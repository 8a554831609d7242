/*
 * Describes one selectable provider and its base server address.
 */
package net.zendalor.iptv.dev.provider

data class ProviderDefinition(
    val id: String,
    val displayName: String,
    val serverBaseUrl: String,
    val recommended: Boolean,
) {
    /**
     * Prints every field as is, with nothing masked.
     */
    override fun toString(): String =
        "ProviderDefinition(id=$id, displayName=$displayName, serverBaseUrl=$serverBaseUrl, recommended=$recommended)"
}
