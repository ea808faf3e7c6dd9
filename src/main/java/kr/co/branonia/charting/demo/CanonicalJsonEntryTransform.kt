/*
 * Builds the canonical JSON fragment for one object key: the quoted key, a colon, then the
 * canonical JSON of that key's value.
 */
package kr.co.branonia.charting.demo

import org.json.JSONObject

private class CanonicalJsonEntryTransform(
    private val value: Any,
) : (String) -> CharSequence {
    override fun invoke(key: String): CharSequence =
        EcmaCanonicalJson.quote(key) + ":" + PairedHubProtocol.canonicalJson((value as JSONObject).get(key))
}
