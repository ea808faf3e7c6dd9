// Stand-in for the device's AndroidKeyStore JCA provider, which Robolectric lacks: software keys kept
// per alias for this process. KeyGenerator "AES" and KeyPairGenerator "EC" (P-256) take the alias from
// the KeyGenParameterSpec; KeyStore "AndroidKeyStore" lists, reads and deletes them. Installed by what
// stands in for the OS: the console and the tests.
package kr.co.branonia.charting.demo.keystore

import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyPairGeneratorSpi
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.PublicKey
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.security.spec.ECGenParameterSpec
import java.util.Collections
import java.util.Date
import java.util.Enumeration
import javax.crypto.KeyGenerator
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey

/**
 * Keeps generated keys as software keys in one process-wide map, so they are lost with the process
 * and expose their key material, unlike the Android Keystore, whose keys persist and whose private
 * key material cannot be exported.
 */
object AndroidKeyStoreStub {
    internal val keys = Collections.synchronizedMap(LinkedHashMap<String, Any>())

    /** Installs a fresh provider with no keys, as on a newly installed app. */
    fun install() {
        keys.clear()
        Security.removeProvider("AndroidKeyStore")
        Security.addProvider(object : Provider("AndroidKeyStore", "1.0", "software AndroidKeyStore stand-in") {
            init {
                put("KeyStore.AndroidKeyStore", StubKeyStore::class.java.name)
                put("KeyGenerator.AES", StubAesGenerator::class.java.name)
                put("KeyPairGenerator.EC", StubEcGenerator::class.java.name)
            }
        })
    }

    internal fun alias(spec: AlgorithmParameterSpec?): String =
        spec?.javaClass?.getMethod("getKeystoreAlias")?.invoke(spec) as? String
            ?: throw IllegalArgumentException("KeyGenParameterSpec required")
}

class StubAesGenerator : KeyGeneratorSpi() {
    private var alias = ""
    override fun engineInit(random: SecureRandom?) = throw UnsupportedOperationException()
    override fun engineInit(params: AlgorithmParameterSpec?, random: SecureRandom?) {
        alias = AndroidKeyStoreStub.alias(params)
    }
    override fun engineInit(keysize: Int, random: SecureRandom?) = throw UnsupportedOperationException()
    /**
     * Always makes a 256-bit AES key and ignores the spec's key size and purposes, unlike the
     * Android Keystore, which applies them.
     */
    override fun engineGenerateKey(): SecretKey =
        KeyGenerator.getInstance("AES", "SunJCE").apply { init(256) }.generateKey()
            .also { AndroidKeyStoreStub.keys[alias] = it }
}

class StubEcGenerator : KeyPairGeneratorSpi() {
    private var alias = ""
    override fun initialize(keysize: Int, random: SecureRandom?) = throw UnsupportedOperationException()
    override fun initialize(params: AlgorithmParameterSpec?, random: SecureRandom?) {
        alias = AndroidKeyStoreStub.alias(params)
    }
    override fun generateKeyPair(): KeyPair =
        KeyPairGenerator.getInstance("EC").apply { initialize(ECGenParameterSpec("secp256r1")) }
            .generateKeyPair().also { AndroidKeyStoreStub.keys[alias] = it }
}

class StubKeyStore : KeyStoreSpi() {
    private val keys get() = AndroidKeyStoreStub.keys

    private class PublicKeyCertificate(private val key: PublicKey) : Certificate("X.509") {
        override fun getEncoded(): ByteArray = key.encoded
        override fun verify(key: PublicKey?) = throw UnsupportedOperationException()
        override fun verify(key: PublicKey?, sigProvider: String?) = throw UnsupportedOperationException()
        override fun toString(): String = "AndroidKeyStore certificate"
        override fun getPublicKey(): PublicKey = key
    }

    override fun engineGetKey(alias: String, password: CharArray?): Key? =
        when (val entry = keys[alias]) {
            is KeyPair -> entry.private
            is SecretKey -> entry
            else -> null
        }
    override fun engineGetCertificateChain(alias: String): Array<Certificate>? =
        engineGetCertificate(alias)?.let { arrayOf(it) }
    override fun engineGetCertificate(alias: String): Certificate? =
        (keys[alias] as? KeyPair)?.let { PublicKeyCertificate(it.public) }
    /**
     * Reports the current time, not the time the key was created as the Android Keystore does.
     */
    override fun engineGetCreationDate(alias: String): Date? = if (alias in keys) Date() else null
    override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) =
        throw UnsupportedOperationException()
    override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) =
        throw UnsupportedOperationException()
    override fun engineSetCertificateEntry(alias: String, cert: Certificate) = throw UnsupportedOperationException()
    override fun engineDeleteEntry(alias: String) { keys.remove(alias) }
    override fun engineAliases(): Enumeration<String> = Collections.enumeration(keys.keys.toList())
    override fun engineContainsAlias(alias: String): Boolean = alias in keys
    override fun engineSize(): Int = keys.size
    override fun engineIsKeyEntry(alias: String): Boolean = alias in keys
    override fun engineIsCertificateEntry(alias: String): Boolean = false
    override fun engineGetCertificateAlias(cert: Certificate): String? = null
    override fun engineStore(stream: OutputStream?, password: CharArray?) = throw UnsupportedOperationException()
    override fun engineLoad(stream: InputStream?, password: CharArray?) = Unit
}
