/*
 * Builds the media source for one stream address. DefaultDataSource handles non-HTTP addresses
 * itself and sends http and https to the configured HTTP factory. Each data source it creates is
 * then wrapped by protectPlaybackDataSource when the service is HTTPS-only, and
 * DefaultMediaSourceFactory picks the source type from the address.
 */
package net.zendalor.iptv.dev.player

import android.content.Context
import androidx.media3.common.MediaItem
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.exoplayer.source.MediaSource

/** Creates the HTTP factory used for playback. */
fun playbackHttpDataSourceFactory(httpsOnly: Boolean): DefaultHttpDataSource.Factory {
    // HTTPS-only services get no cross-protocol redirects, so an https address cannot be
    // redirected to http. Connects time out after 12 seconds and reads after 20.
    return DefaultHttpDataSource.Factory()
        .setUserAgent("AxisIPTV/0.1")
        .setAllowCrossProtocolRedirects(!httpsOnly)
        .setConnectTimeoutMs(12_000)
        .setReadTimeoutMs(20_000)
}

/**
 * Builds the playback media source. For HTTPS-only services every data source
 * it opens refuses HTTP addresses.
 */
fun createPlaybackMediaSource(
    context: Context,
    streamUrl: String,
    httpsOnly: Boolean,
): MediaSource {
    val upstream =
        DefaultDataSource.Factory(
            context,
            playbackHttpDataSourceFactory(httpsOnly),
        )
    // Wrapping happens for each created data source, so every connection the media source opens is
    // checked, not just the first address.
    val factory = DataSource.Factory {
        protectPlaybackDataSource(upstream.createDataSource(), httpsOnly)
    }
    return DefaultMediaSourceFactory(context)
        .setDataSourceFactory(factory)
        .createMediaSource(
            MediaItem.Builder()
                .setUri(streamUrl)
                // Keeps the HTTPS-only flag on the media item.
                .setTag(httpsOnly)
                .build(),
        )
}

/** Wraps the supplied upstream when the selected service requires HTTPS. */
fun protectPlaybackDataSource(upstream: DataSource, httpsOnly: Boolean): DataSource =
    if (httpsOnly) HttpsPlaybackDataSource(upstream) else upstream
