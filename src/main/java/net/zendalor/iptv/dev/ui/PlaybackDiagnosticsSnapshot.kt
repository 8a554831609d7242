/*
 * Playback details for diagnostics, mostly formatted strings, plus a health flag and the
 * axisLocalStreams count.
 */
package net.zendalor.iptv.dev.ui

internal data class PlaybackDiagnosticsSnapshot(
    val channelName: String,
    val playbackState: String,
    val playbackHealthy: Boolean,
    val axisLocalStreams: Int,
    val resolution: String,
    val frameRate: String,
    val videoCodec: String,
    val videoBitrate: String,
    val audioCodec: String,
    val audioChannels: String,
    val audioSampleRate: String,
    val audioBitrate: String,
)
