package kr.co.branonia.charting.demo

import app.tauri.plugin.Invoke
import app.tauri.plugin.JSObject
import org.json.JSONObject

internal class VoicePlayResultHandler(
    private val invoke: Invoke,
    private val plugin: PairedHubPlugin,
) : (Result<JSONObject>) -> Unit {
    override fun invoke(result: Result<JSONObject>) {
        // The playback object is resolved as is. Start and stop wrap theirs instead.
        result.onSuccess { playback ->
            invoke.resolve(JSObject.fromJSONObject(playback))
        }.onFailure { error ->
            plugin.reject(invoke, "VOICE_PLAYBACK_FAILED", plugin.asException(error))
        }
    }
}
