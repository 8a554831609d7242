/*
 * Captures a key event's times, device, key code, action and repeat count.
 */
package net.zendalor.iptv.dev.ui

data class HoldBackEventStamp(
    val downTime: Long,
    val eventTime: Long,
    val deviceId: Int,
    val keyCode: Int,
    val action: Int,
    val repeatCount: Int,
)
