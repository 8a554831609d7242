package net.zendalor.iptv.dev.model

/**
 * Typed channel id, usually stored as a bare String at runtime.
 */
@JvmInline
value class AxisChannelId(val value: String)
