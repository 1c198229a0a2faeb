/*
 * Checks that the trust manager of SslHelper's client accepts both bundled root certificates as
 * issuers, alongside the system roots.
 */
package com.cyvotia.app.util

import androidx.test.core.app.ApplicationProvider
import com.cyvotia.app.R
import java.security.cert.CertificateFactory
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SslHelperTest {

    @Test
    fun clientTrustsBundledIsrgRootsBesideSystemRoots() {
        val context = ApplicationProvider.getApplicationContext<android.content.Context>()
        val issuers = SslHelper.createTrustedOkHttpClient(context).build().x509TrustManager!!.acceptedIssuers.toList()
        for (id in listOf(R.raw.isrg_root_x1, R.raw.isrg_root_x2)) {
            // Each raw resource is parsed as an X.509 certificate and must equal one of the
            // accepted issuers.
            val root = context.resources.openRawResource(id).use { CertificateFactory.getInstance("X.509").generateCertificate(it) }
            assertTrue("$root", root in issuers)
        }
        // More than two issuers shows that the system roots were kept, not replaced.
        assertTrue(issuers.size > 2)
    }
}
