/*
 * Decides whether a TLS hostname check passes by adding a stored-certificate check on top of the
 * platform default verifier. verify reads the peer chain and looks up a DomainCrt for the host
 * through the checker in host.finContext. Hosts listed in host.appConfig.domains fail without a
 * checker or stored certificate, while other hosts fall back to the default check.
 * checkCertificate then handles expiry and name match, and when both pass the stored certificate
 * must appear in the peer chain. The optional callback receives onFailure or onExpired along the
 * way.
 */
package com.syvonix.lib.applet.net

import com.syvonix.lib.applet.db.entity.DomainCrt
import okhttp3.internal.tls.OkHostnameVerifier
import com.syvonix.lib.applet.main.host.Host
import java.security.cert.X509Certificate
import javax.net.ssl.HostnameVerifier
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLPeerUnverifiedException
import javax.net.ssl.SSLSession

/**
 *domain证书校验
 */
internal class DomainCertVerifier(
    private val host: Host,
    private val callback: VerifyCallback? = null
) : HostnameVerifier {

    interface VerifyCallback {
        fun onFailure()
        fun onExpired()
    }

    /**
     * The hostname must exactly equal a listed domain, case included; a null list or a blank
     * hostname gives false.
     */
    private fun isConfiguredDomain(hostname: String?): Boolean {
        return if (hostname.isNullOrBlank()) {
            false
        } else {
            host.appConfig.domains?.any { it == hostname } == true
        }
    }

    private fun verifyByDefault(hostname: String?, session: SSLSession?): Boolean {
        if (hostname == null || session == null) return false
        return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session)
    }

    /**
     * When the stored certificate is found in the chain the result is true without consulting the
     * default verifier; every other passing path goes through verifyByDefault.
     */
    override fun verify(hostname: String?, session: SSLSession?): Boolean {
        val peerCertificateChain = try {
            session?.peerCertificates
        } catch (e: SSLPeerUnverifiedException) {
            e.printStackTrace()
            null
        } ?: return verifyByDefault(hostname, session)

        if (peerCertificateChain.isEmpty()) return verifyByDefault(hostname, session)

        val domainCrtChecker = host.finContext.domainCrtChecker
        val domainCrt = domainCrtChecker?.getDomainCrt(hostname)

        val isConfiguredDomain = isConfiguredDomain(hostname)
        if (isConfiguredDomain) {
            if (domainCrtChecker == null) {
                callback?.onFailure()
                return false
            }
            if (domainCrt == null) {
                callback?.onFailure()
                return false
            }
        } else {
            // 非配置域名
            if (domainCrtChecker == null) return verifyByDefault(hostname, session)
            if (domainCrt == null) return verifyByDefault(hostname, session)
        }

        // domainCrt cannot be null here, because both branches above return when it is null.
        val certificate = loadCertificate(domainCrt!!) ?: run {
            callback?.onFailure()
            return false
        }

        //检查证书是否过期及域名是否匹配
        val checkResult = checkCertificate(hostname, domainCrt, certificate, isConfiguredDomain)

        // A non-null result covers two cases: false (expired on a configured host, or name
        // mismatch) stays false, while true (expired on an unconfigured host) must still pass the
        // default verifier.
        return if (checkResult != null) {
            checkResult && verifyByDefault(hostname, session)
        } else {
            // 域名匹配成功后，验证服务器证书与本地保存的证书是否为相同证书
            var isSameCertificate = false
            // A match with any entry in the chain counts, not only the leaf.
            for (cert in peerCertificateChain) {
                if (CertificateUtil.isSameCertificate(certificate, cert)) {
                    isSameCertificate = true
                    break
                }
            }
            if (!isSameCertificate) {
                callback?.onFailure()
            }
            isSameCertificate
        }
    }

    /**
     * This reads the checker from the host's finContext again instead of reusing the one obtained
     * in verify.
     */
    private fun loadCertificate(crt: DomainCrt): X509Certificate? {
        return CertificateUtil.toJavaCertificate(
            host.finContext.domainCrtChecker?.getCertificate(crt)
        )
    }

    /**
     * 返回null表示未过期，并且域名正确
     */
    private fun checkCertificate(
        hostname: String?,
        crt: DomainCrt,
        certificate: X509Certificate,
        isConfiguredDomain: Boolean
    ): Boolean? {
        //检查证书是否过期
        if (crt.expired) {
            callback?.onExpired()
            return if (isConfiguredDomain) {
                false
            } else {
                true
            }
        }

        //检查域名是否一致
        return if (OkHostnameVerifier.INSTANCE.verify(hostname, certificate)) {
            null
        } else {
            callback?.onFailure()
            false
        }
    }
}
