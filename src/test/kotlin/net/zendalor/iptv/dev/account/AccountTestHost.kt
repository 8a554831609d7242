package net.zendalor.iptv.dev.account

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URI
import java.net.URL
import java.security.KeyStore
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import standin.AccountSignInServer

/**
 * Host side for account tests: installs the key store stand-in, trusts the stand-in server's
 * self-signed certificate (src/test/resources/tv-account.p12) for HttpsURLConnection, and starts the
 * sign-in stand-in on port 443 of the address the test JVM's hosts file gives the environment's host
 * (the sandbox has its own certificate, src/test/resources/tv-account-sandbox.p12). [site] is the
 * person's side: the stand-in's activation page and account site, as curl reaches them during the
 * start (README).
 */
object AccountTestHost {
    val context: Context get() = ApplicationProvider.getApplicationContext()

    fun start(
        email: String = "viewer@example.com",
        accessTokenSeconds: Long = 3600,
        environment: AccountEnvironment = AccountEnvironment.PRODUCTION,
    ): AccountSignInServer {
        net.zendalor.iptv.dev.hoststubs.AndroidKeyStoreProvider.install()
        context.noBackupFilesDir.listFiles()?.forEach { it.deleteRecursively() }
        val password = "standin".toCharArray()
        val keys = KeyStore.getInstance("PKCS12").apply {
            AccountTestHost::class.java.getResourceAsStream("/${environment.projectReference}.p12").use { load(it, password) }
        }
        val trusted = KeyStore.getInstance("PKCS12").apply {
            load(null, null)
            setCertificateEntry("tv-account", keys.getCertificate(environment.projectReference))
        }
        val trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).apply { init(trusted) }
        HttpsURLConnection.setDefaultSSLSocketFactory(
            SSLContext.getInstance("TLS").apply { init(null, trust.trustManagers, null) }.socketFactory,
        )
        val serverKeys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keys, password) }
        val host = URI(environment.projectUrl).host
        return AccountSignInServer(
            InetSocketAddress(InetAddress.getByName(host), 443),
            SSLContext.getInstance("TLS").apply { init(serverKeys.keyManagers, null, null) },
            CoviaAccountClient(context, environment).configuration.publishableKey,
            email,
            accessTokenSeconds,
        )
    }

    /** [method] on the production stand-in's page [path] (a form or JSON [body]): the reply's status and text. */
    fun site(path: String, body: String? = null, method: String = if (body == null) "GET" else "POST"): Pair<Int, String> {
        val connection = URL(AccountEnvironment.PRODUCTION.projectUrl + path).openConnection() as HttpsURLConnection
        connection.requestMethod = method
        if (body != null) {
            connection.doOutput = true
            connection.outputStream.use { it.write(body.encodeToByteArray()) }
        }
        val reply = if (connection.responseCode < 400) connection.inputStream else connection.errorStream
        return connection.responseCode to reply.use { it.readBytes().decodeToString() }
    }
}
