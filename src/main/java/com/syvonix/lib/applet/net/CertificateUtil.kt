/*
 * Reads an X.509 certificate from PEM text and compares certificates by their encoded bytes.
 */
package com.syvonix.lib.applet.net

import java.security.cert.Certificate
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate

internal object CertificateUtil {
    /** The certificate in [pem]; null when there is none to read. */
    fun toJavaCertificate(pem: String?): X509Certificate? = try {
        // A null pem throws at !! and, like unparseable text, ends in null.
        CertificateFactory.getInstance("X.509").generateCertificate(pem!!.byteInputStream()) as X509Certificate
    } catch (e: Exception) {
        null
    }

    fun isSameCertificate(certificate: X509Certificate, peer: Certificate): Boolean =
        certificate.encoded.contentEquals(peer.encoded)
}
