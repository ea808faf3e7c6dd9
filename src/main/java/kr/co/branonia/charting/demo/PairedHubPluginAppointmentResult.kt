/*
 * Runs one queued appointment request. It rebuilds the queue scope from the current benefit
 * binding and rejects the item if the scope stored with it differs. Otherwise it sends the request
 * through the plugin's appointment exchange, with that binding as the expected value.
 */
package kr.co.branonia.charting.demo

import org.json.JSONObject

internal class PairedHubPluginAppointmentResult(
    private val plugin: PairedHubPlugin,
) : (AppointmentSyncQueueStore.Pending) -> JSONObject {
    override fun invoke(pending: AppointmentSyncQueueStore.Pending): JSONObject {
        val expected = plugin.currentBenefitBinding()
        if (PairedHubProtocol.canonicalJson(AppointmentSyncQueueStore.scope(expected)) !=
            PairedHubProtocol.canonicalJson(pending.scope)
        ) {
            throw IllegalArgumentException("APPOINTMENT_QUEUE_SCOPE_MISMATCH")
        }
        // The action is fixed to "exchange" for every appointment item.
        return plugin.performAppointmentExchange(
            JSONObject()
                .put("action", "exchange")
                .put("request", pending.request)
                .put("expected", expected),
        )
    }
}
