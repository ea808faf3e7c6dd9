package kr.co.branonia.charting.demo

import org.json.JSONObject

internal class VoiceSegmentSyncRequest(
    private val plugin: PairedHubPlugin,
    private val identity: ConsultationRecordingStore.Identity,
) : (Pair<JSONObject, JSONObject>) -> JSONObject {
    /**
     * The pair's two objects go to syncVoiceSegment in order, with the bound identity.
     */
    override fun invoke(pair: Pair<JSONObject, JSONObject>): JSONObject =
        plugin.syncVoiceSegment(identity, pair.first, pair.second)
}
