package kr.co.branonia.charting.demo

import java.security.cert.CertificateException
import java.security.cert.X509Certificate
import javax.net.ssl.X509TrustManager

/**
 * Accepts a server only when the leaf certificate's SPKI hash equals the pin.
 */
class SpkiPinTrustManager(
    private val expectedSpkiSha256: String,
) : X509TrustManager {
    override fun checkClientTrusted(chain: Array<out X509Certificate>?, authType: String?) {
        throw CertificateException("FINGERPRINT_MISMATCH")
    }

    override fun checkServerTrusted(chain: Array<out X509Certificate>?, authType: String?) {
        val certificate = chain?.firstOrNull() ?: throw CertificateException("FINGERPRINT_MISMATCH")
        certificate.checkValidity()
        // Exact string compare, so the pin must use spkiSha256's encoding.
        if (PairedHubProtocol.spkiSha256(certificate) != expectedSpkiSha256) {
            throw CertificateException("FINGERPRINT_MISMATCH")
        }
    }

    override fun getAcceptedIssuers(): Array<X509Certificate> = emptyArray()
}
