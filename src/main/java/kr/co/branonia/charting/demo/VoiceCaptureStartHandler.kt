package kr.co.branonia.charting.demo

import app.tauri.plugin.Invoke
import app.tauri.plugin.JSObject
import org.json.JSONObject

internal class VoiceCaptureStartHandler(
    private val invoke: Invoke,
    private val plugin: PairedHubPlugin,
    private val recordingId: String?,
) : (Result<JSONObject>) -> Unit {
    override fun invoke(result: Result<JSONObject>) {
        // On success the recording is wrapped under a "recording" key.
        result.onSuccess { recording ->
            invoke.resolve(JSObject.fromJSONObject(JSONObject().put("recording", recording)))
        }.onFailure { error ->
            runCatching {
                // Best effort: any error here, including a null recordingId, is swallowed so the
                // reject below still runs.
                plugin.voiceStore.markCaptureFailure(
                    recordingId!!,
                    plugin.classifyNativeError(plugin.asException(error), "VOICE_START_FAILED"),
                )
            }
            plugin.reject(invoke, "VOICE_START_FAILED", plugin.asException(error))
        }
    }
}
