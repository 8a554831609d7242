/*
 * Holds a service id, its account scope and a display label.
 */
package net.zendalor.iptv.dev.lineup

data class LocalLineupService(
    val serviceId: String,
    val accountScope: String,
    val label: String,
)
