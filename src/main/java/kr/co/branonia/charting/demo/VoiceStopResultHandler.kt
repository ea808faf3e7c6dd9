package kr.co.branonia.charting.demo

import app.tauri.plugin.Invoke
import app.tauri.plugin.JSObject
import org.json.JSONObject

internal class VoiceStopResultHandler(
    private val invoke: Invoke,
    private val plugin: PairedHubPlugin,
) : (Result<JSONObject>) -> Unit {
    override fun invoke(result: Result<JSONObject>) {
        // Success wraps the recording under "recording". Failure rejects with VOICE_STOP_FAILED
        // and no store update.
        result.onSuccess { recording ->
            invoke.resolve(JSObject.fromJSONObject(JSONObject().put("recording", recording)))
        }.onFailure { error ->
            plugin.reject(invoke, "VOICE_STOP_FAILED", plugin.asException(error))
        }
    }
}
