/*
 * Declares the app's preference DataStore on Context and builds reminder ids from a channel and a
 * start time.
 */
package net.zendalor.iptv.dev.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.preferencesDataStore
import androidx.datastore.preferences.core.Preferences

private val Context.axisSettingsDataStore: DataStore<Preferences> by preferencesDataStore(name = "axis_settings")

/**
 * Only the channel id is trimmed, so " news " with 1700 gives "news@1700".
 */
fun axisProgramReminderId(channelId: String, startTimestamp: Long): String {
    return "${channelId.trim()}@$startTimestamp"
}
