/*
 * Adapts the plugin's emergency signing to a function from payload bytes to a string.
 */
package kr.co.branonia.charting.demo

internal class PairedHubPluginEmergencySigner(
    private val plugin: PairedHubPlugin,
) : (ByteArray) -> String {
    override fun invoke(payload: ByteArray): String = plugin.signEmergency(payload)
}
