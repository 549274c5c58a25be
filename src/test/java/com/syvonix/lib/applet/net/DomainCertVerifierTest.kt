/*
 * Tests DomainCertVerifier's hostname check. For a domain listed in the applet's config, the
 * session's peer certificate must match the certificate stored for that domain in the applet's
 * group. A mismatch or a missing certificate calls onFailure, and an expired stored certificate
 * calls onExpired instead. Domains not listed get the platform's default verifier's answer with no
 * callback. Certificates come from PEM test resources, are stored Base64-encoded in AppDatabase
 * and are loaded through setDomainCrts.
 */
package com.syvonix.lib.applet.net

import android.util.Base64
import com.syvonix.lib.applet.client.FinAppConfig
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.data.local.AppDatabase
import com.syvonix.lib.applet.db.entity.DomainCrt
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.main.host.AppHost
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.mockito.Mockito.mock
import org.mockito.Mockito.`when`
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLSession

@RunWith(RobolectricTestRunner::class)
class DomainCertVerifierTest {
    private val pay = pem("pay")
    private val other = pem("other")
    private val heard = mutableListOf<String>()
    /**
     * Records which callback each rejection triggered, in order, so the tests can tell failure
     * from expiry.
     */
    private val callback = object : DomainCertVerifier.VerifyCallback {
        override fun onFailure() { heard += "failure" }
        override fun onExpired() { heard += "expired" }
    }

    private fun pem(name: String) = javaClass.getResource("/certs/$name.pem")!!.readText()

    /** An applet of group "g" pinning pay.example.com, with [crts] stored for the group. */
    private fun verifier(vararg crts: DomainCrt): DomainCertVerifier {
        // The activity is built but not created; it only serves as the context for AppHost.
        val activity = Robolectric.buildActivity(FinAppHomeActivity::class.java).get()
        val host = AppHost(activity, FinAppConfig(listOf(), "u1"), FinAppInfo("app").apply { groupId = "g" })
        // Only pay.example.com is listed, so the verifier pins certificates for that name alone.
        host.appConfig.initConfig(activity, host, """{"domains":["pay.example.com"]}""")
        // stored as the store sent them: the PEM, Base64-encoded
        AppDatabase.getInstance(RuntimeEnvironment.getApplication()).saveDomainCrts("g", crts.map {
            it.copy(crt = Base64.encodeToString(it.crt!!.toByteArray(), Base64.NO_WRAP))
        })
        // Loads the group's stored certificates into the host context; it must run after they are
        // saved or the verifier sees none.
        host.finContext.setDomainCrts()
        return DomainCertVerifier(host, callback)
    }

    /** A session as this host's TLS gives it: the peer's certificates, and no deprecated chain. */
    @Suppress("DEPRECATION")
    private fun session(pem: String): SSLSession = mock(SSLSession::class.java).also {
        // Reading the deprecated chain throws, so the verifier is checked only through
        // peerCertificates.
        `when`(it.peerCertificateChain).thenThrow(UnsupportedOperationException())
        `when`(it.peerCertificates).thenReturn(arrayOf(CertificateUtil.toJavaCertificate(pem)!!))
    }

    @Test
    fun configuredDomainsNeedTheirStoredCertificate() {
        // A match with the stored certificate passes, a different peer certificate fails, and no
        // stored certificate at all fails.
        assertEquals(true, verifier(DomainCrt("pay.example.com", pay)).verify("pay.example.com", session(pay)))
        assertEquals(false, verifier(DomainCrt("pay.example.com", pay)).verify("pay.example.com", session(other)))
        assertEquals(false, verifier().verify("pay.example.com", session(pay)))
        // a stored certificate for another name does not serve this one
        assertEquals(false, verifier(DomainCrt("pay.example.com", other)).verify("pay.example.com", session(other)))
        // Each of the three rejections reported onFailure exactly once.
        assertEquals(listOf("failure", "failure", "failure"), heard)

        // An expiry time of 1 is already past, so even a matching certificate is rejected and
        // reported as expired rather than as a failure.
        assertEquals(false, verifier(DomainCrt("pay.example.com", pay, expireTime = 1)).verify("pay.example.com", session(pay)))
        assertEquals("expired", heard.last())
    }

    @Test
    fun otherDomainsFallBackToThePlatform() {
        val session = session(other)
        // The platform verifier's answer for the same session is worked out first, so the result
        // is compared with it rather than with a fixed value.
        val platform = HttpsURLConnection.getDefaultHostnameVerifier().verify("other.example.com", session)
        assertEquals(platform, verifier(DomainCrt("pay.example.com", pay)).verify("other.example.com", session))
        // The fallback path calls neither callback.
        assertEquals(listOf<String>(), heard)
    }
}
