/*
 * Hands an emergency payload to owner.signEmergency and returns its string result.
 */
package kr.co.branonia.charting.demo

internal class ApproveEmergencyRequestGrant(
    private val owner: PairedHubPlugin
) : (ByteArray) -> String {
    override fun invoke(delegatePayload: ByteArray): String =
        owner.signEmergency(delegatePayload)
}
