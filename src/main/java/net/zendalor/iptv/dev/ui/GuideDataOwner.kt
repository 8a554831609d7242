package net.zendalor.iptv.dev.ui

/** The service and account scope one guide load belongs to. */
data class GuideDataOwner(val serviceId: String, val accountScope: String)
