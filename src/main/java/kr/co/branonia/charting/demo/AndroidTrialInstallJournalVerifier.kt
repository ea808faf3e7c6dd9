/*
 * Checks a base64url-encoded SHA256withECDSA signature over an input string against the public key
 * of the plugin's existing signing key pair.
 */
package kr.co.branonia.charting.demo

import java.security.Signature

@Suppress("DEPRECATION")
internal class AndroidTrialInstallJournalVerifier(
    private val owner: PairedHubPlugin
) : (String, String) -> Boolean {
    override fun invoke(
        signingInput: String,
        encodedSignature: String
    ): Boolean {
        val verifier = Signature.getInstance("SHA256withECDSA")
        verifier.initVerify(owner.existingSigningKeyPairForRecovery().public)
        // Kotlin's toByteArray defaults to UTF-8, so a signature verifies only if it was made over
        // the UTF-8 bytes of the same string.
        verifier.update(signingInput.toByteArray())
        return verifier.verify(PairedHubProtocol.base64UrlDecode(encodedSignature))
    }
}
