/*
 * Holds the updater's UI state as one immutable value; release starts null and dismissed starts at
 * -1.
 */
package net.zendalor.iptv.dev.update

data class UpdateState(
    val release: UpdateRelease? = null,
    val busy: Boolean = false,
    val downloading: Boolean = false,
    val progress: Int? = null,
    val message: String = "",
    val bannerEnabled: Boolean = true,
    val dismissed: Long = -1L,
    val ready: Boolean = false,
)
