/*
 * Runs one queued benefit request. The item is sent only if its stored scope matches the scope
 * rebuilt from the current benefit binding, and the item's own action is passed on to the benefit
 * exchange.
 */
package kr.co.branonia.charting.demo

import org.json.JSONObject

internal class PairedHubPluginBenefitResult(
    private val plugin: PairedHubPlugin,
) : (BenefitSyncQueueStore.Pending) -> JSONObject {
    override fun invoke(pending: BenefitSyncQueueStore.Pending): JSONObject {
        val expected = plugin.currentBenefitBinding()
        // Scopes are compared as canonical strings, because org.json JSONObject has no value-based
        // equals.
        if (PairedHubProtocol.canonicalJson(BenefitSyncQueueStore.scope(expected)) !=
            PairedHubProtocol.canonicalJson(pending.scope)
        ) {
            throw IllegalArgumentException("BENEFIT_QUEUE_SCOPE_MISMATCH")
        }
        return plugin.performBenefitExchange(
            JSONObject()
                .put("action", pending.action)
                .put("request", pending.request)
                .put("expected", expected),
        )
    }
}
