/*
 * Turns a refresh status into user-facing text. message gives one fixed sentence per status, and
 * notificationDetail adds the service name and, for UPDATED, a locale-formatted channel count.
 */
package net.zendalor.iptv.dev.ui

import java.text.NumberFormat

class LiveCatalogRefreshResult(
    val status: LiveCatalogRefreshStatus,
    val channelCount: Int = 0,
) {
    val message: String
        get() = when (status) {
            LiveCatalogRefreshStatus.UPDATED -> "Channel list refreshed. Saved channel choices and settings were kept."
            LiveCatalogRefreshStatus.FAILED -> "Refresh failed. The existing channel list and saved settings were kept."
            LiveCatalogRefreshStatus.ALREADY_LOADING -> "Channels are already loading for this TV service."
            LiveCatalogRefreshStatus.UNAVAILABLE -> "Connect this TV service before refreshing channels."
            LiveCatalogRefreshStatus.OBSOLETE -> "Refresh stopped because this TV service changed."
        }

    /**
     * Only UPDATED uses channelCount. For example, 1200 reads "1,200 channels" in an English
     * locale, and exactly 1 takes the singular noun.
     */
    fun notificationDetail(serviceName: String): String = if (status == LiveCatalogRefreshStatus.UPDATED) {
        val countLabel = NumberFormat.getIntegerInstance().format(channelCount)
        val noun = if (channelCount == 1) "channel" else "channels"
        "$countLabel $noun refreshed for $serviceName."
    } else {
        "$serviceName · $message"
    }
}
