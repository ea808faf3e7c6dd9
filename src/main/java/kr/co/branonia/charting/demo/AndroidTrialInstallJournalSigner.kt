/*
 * Signs an input string with the private key of the plugin's existing signing key pair and returns
 * whatever owner.signBase64Url produces.
 */
package kr.co.branonia.charting.demo

@Suppress("DEPRECATION")
internal class AndroidTrialInstallJournalSigner(
    private val owner: PairedHubPlugin
) : (String) -> String {
    override fun invoke(signingInput: String): String {
        return owner.signBase64Url(
            signingInput,
            owner.existingSigningKeyPairForRecovery().private
        )
    }
}
