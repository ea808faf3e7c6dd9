/*
 * Builds a TLS client context that trusts a server only by pinning its key, not by any certificate
 * authority. `sslContext` takes an expected 8-byte prefix and returns a context whose sole trust
 * manager takes the leaf certificate's encoded public key and hashes it with SHA-256. It then
 * compares the first 8 bytes of that hash with the expected prefix. Client-certificate checks
 * always fail.
 */
package kr.co.branonia.charting.demo

import java.security.MessageDigest
import java.security.SecureRandom
import java.security.cert.CertificateException
import java.security.cert.X509Certificate
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManager
import javax.net.ssl.X509TrustManager

internal object NearbyBootstrapTlsPin {
    private const val SPKI_PREFIX_BYTES = 8

    fun sslContext(expectedSpkiPrefix: ByteArray): SSLContext {
        // Any length other than 8 fails here, before a context is built.
        require(expectedSpkiPrefix.size == SPKI_PREFIX_BYTES) { "BLUETOOTH_BOOTSTRAP_INVALID" }
        // A private copy means later changes to the caller's array cannot alter the pin.
        val expectedPrefix = expectedSpkiPrefix.copyOf()
        val trustManager =
            object : X509TrustManager {
                override fun checkClientTrusted(chain: Array<out X509Certificate>?, authType: String?) {
                    throw CertificateException("CLIENT_CERTIFICATE_NOT_SUPPORTED")
                }

                override fun checkServerTrusted(chain: Array<out X509Certificate>?, authType: String?) {
                    val leaf = chain?.firstOrNull() ?: throw CertificateException("FINGERPRINT_MISMATCH")
                    // Throws if the leaf is expired or not yet valid; only the leaf is inspected,
                    // not the rest of the chain.
                    leaf.checkValidity()
                    val digest =
                        MessageDigest.getInstance("SHA-256").digest(leaf.publicKey.encoded)
                    val actual = digest.copyOfRange(0, SPKI_PREFIX_BYTES)
                    // Both arrays are exactly 8 bytes; any differing byte rejects the handshake.
                    if (!MessageDigest.isEqual(actual, expectedPrefix)) {
                        throw CertificateException("FINGERPRINT_MISMATCH")
                    }
                }

                override fun getAcceptedIssuers(): Array<out X509Certificate> = emptyArray()
            }
        return SSLContext.getInstance("TLS").apply {
            // Null key managers mean this side presents no certificate of its own.
            init(null, arrayOf<TrustManager>(trustManager), SecureRandom())
        }
    }
}
