/*
 * Holds one live stream's playback state, video and audio details as text, with a health flag and
 * an optional short summary.
 */
package net.zendalor.iptv.dev.ui

internal data class LiveStreamDiagnosticsSnapshot(
    val channelName: String,
    val playbackState: String,
    val playbackHealthy: Boolean,
    val resolution: String,
    val frameRate: String,
    val videoCodec: String,
    val videoBitrate: String,
    val audioCodec: String,
    val audioChannels: String,
    val audioSampleRate: String,
    val audioBitrate: String,
    val compactSummary: String?,
)
