/*
 * Builds an OkHttp client builder whose TLS trust comes from an in-memory key store holding two
 * bundled root certificates plus every issuer the platform's default trust manager accepts.
 * createTrustedOkHttpClient asks createTrustManager for that trust manager, which fills the store
 * through loadCert and then with the system issuers, and wires it into a TLS SSLContext.
 */
package com.cyvotia.app.util

import android.content.Context
import com.cyvotia.app.R
import java.security.KeyStore
import java.security.cert.CertificateFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManager
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager
import okhttp3.OkHttpClient

/**
 * Provides an OkHttpClient.Builder with custom TrustManager that includes
 * the bundled ISRG root certificates alongside the system CA certificates.
 */
object SslHelper {

    fun createTrustedOkHttpClient(context: Context): OkHttpClient.Builder {
        val trustManager = createTrustManager(context)
        val sslContext = SSLContext.getInstance("TLS")
        // Null key managers means no client certificate is offered, and null randomness uses the
        // default source.
        sslContext.init(null, arrayOf<TrustManager>(trustManager), null)

        return OkHttpClient.Builder()
            .sslSocketFactory(sslContext.socketFactory, trustManager)
    }

    private fun createTrustManager(context: Context): X509TrustManager {
        val keyStore = KeyStore.getInstance(KeyStore.getDefaultType())
        // Loading with null creates an empty store, and entries cannot be set before a key store
        // is loaded.
        keyStore.load(null, null)

        // System trust store, used below to copy its CA certificates
        val systemFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
        // A null key store makes the factory use the platform's default trust store.
        systemFactory.init(null as KeyStore?)
        val cf = CertificateFactory.getInstance("X.509")

        // Add ISRG roots explicitly
        loadCert(context, cf, keyStore, "isrg_root_x1", R.raw.isrg_root_x1)
        loadCert(context, cf, keyStore, "isrg_root_x2", R.raw.isrg_root_x2)

        // Add all system certs
        val systemTm = systemFactory.trustManagers.first() as X509TrustManager
        for (cert in systemTm.acceptedIssuers) {
            keyStore.setCertificateEntry(cert.subjectDN.name.hashCode().toString(), cert)
        }

        val tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
        tmf.init(keyStore)
        return tmf.trustManagers.first() as X509TrustManager
    }

    private fun loadCert(context: Context, cf: CertificateFactory, keyStore: KeyStore, alias: String, resId: Int) {
        // use closes the raw stream even when certificate parsing throws.
        context.resources.openRawResource(resId).use { input ->
            val cert = cf.generateCertificate(input)
            keyStore.setCertificateEntry(alias, cert)
        }
    }
}
