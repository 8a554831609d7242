package net.zendalor.iptv.dev.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import net.zendalor.iptv.dev.hoststubs.AndroidKeyStoreProvider

/**
 * Host side for data tests: installs the AndroidKeyStore stand-in and empties the settings
 * DataStore, which stays open across tests in one Robolectric sandbox.
 */
object DataHost {
    fun start(): Context {
        AndroidKeyStoreProvider.install()
        val context = ApplicationProvider.getApplicationContext<Context>()
        val field = SettingsRepository::class.java.getDeclaredField("dataStore").apply { isAccessible = true }
        @Suppress("UNCHECKED_CAST")
        val store = field.get(SettingsRepository(context)) as DataStore<Preferences>
        runBlocking { store.edit { it.clear() } }
        return context
    }
}
