/*
 * Maps an array index to the canonical JSON text of the element at that index.
 */
package kr.co.branonia.charting.demo

import org.json.JSONArray

private class CanonicalJsonItemTransform(
    private val value: Any,
) : (Int) -> CharSequence {
    override fun invoke(index: Int): CharSequence =
        PairedHubProtocol.canonicalJson((value as JSONArray).get(index))
}
