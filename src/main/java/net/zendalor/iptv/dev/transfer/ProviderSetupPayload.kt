/*
 * Holds one to MAX_TRANSFER_SERVICES providers with unique ids and an optional default among them,
 * and maps them to and from a schema-1 wire map; fromWire rejects any extra or missing key and
 * leaves the uniqueness and default checks to the constructor.
 */
package net.zendalor.iptv.dev.transfer

import net.zendalor.iptv.dev.provider.ProviderCredentials

class ProviderSetupPayload(
    val defaultServiceId: String?,
    services: List<TransferProvider>,
) {
    /**
     * Copies the list so that later changes to the caller's list can't undo the checks in init.
     */
    val services = services.toList()

    init {
        require(this.services.size in 1..MAX_TRANSFER_SERVICES)
        require(this.services.map { it.id }.distinct().size == this.services.size)
        require(defaultServiceId == null || this.services.any { it.id == defaultServiceId })
    }

    fun toWire(): Map<String, Any?> = mapOf(
        "schema" to 1,
        "defaultServiceId" to defaultServiceId,
        "services" to services.map { provider ->
            mapOf(
                "id" to provider.id,
                "label" to provider.label,
                "server" to provider.credentials.genericServerOverride,
                "username" to provider.credentials.username,
                "password" to provider.credentials.password,
            )
        },
    )

    companion object {
        fun fromWire(value: Any?): ProviderSetupPayload {
            val map = record(value, setOf("schema", "defaultServiceId", "services"))
            // Takes 1 as an Int or a Long; any other schema fails.
            map["schema"].also { require(it == 1 || it == 1L) }
            val default = map["defaultServiceId"].also { require(it == null || it is String) } as String?
            val rows = map["services"] as? List<*> ?: invalid()
            // Checks the count before any row is parsed.
            require(rows.size in 1..MAX_TRANSFER_SERVICES)
            val services = rows.map { row ->
                val item = record(row, setOf("id", "label", "server", "username", "password"))
                TransferProvider(
                    item.text("id"),
                    item.text("label"),
                    ProviderCredentials(item.text("username"), item.text("password"), item.text("server")),
                )
            }
            return ProviderSetupPayload(default, services)
        }
    }
}
