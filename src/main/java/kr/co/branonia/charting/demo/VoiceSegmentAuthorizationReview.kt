package kr.co.branonia.charting.demo

import org.json.JSONObject

internal class VoiceSegmentAuthorizationReview(
    private val plugin: PairedHubPlugin,
) : (Pair<JSONObject, JSONObject>) -> JSONObject {
    /**
     * Reads only the second object, and a missing segmentId makes getString throw.
     */
    override fun invoke(pair: Pair<JSONObject, JSONObject>): JSONObject =
        plugin.voiceStore.markAuthorizationReviewRequired(pair.second.getString("segmentId"))
}
