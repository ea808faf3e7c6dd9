package kr.co.branonia.charting.demo

import org.json.JSONObject

internal class StoreWorkEntitlementExchangeView(
    private val plugin: PairedHubPlugin,
    private val scope: JSONObject,
) : () -> JSONObject? {
    /**
     * Delegates to the cache on every call and stores nothing here.
     */
    override fun invoke(): JSONObject? = StoreWorkEntitlementExchangeCache.invokeCachedLocalOperation(plugin, scope)
}
