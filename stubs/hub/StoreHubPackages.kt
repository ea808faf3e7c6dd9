// Part of the store hub stand-in (see StoreHub.kt): the app update and the trial package (a candidate
// version of the app with the hub's install evidence). Nothing is offered until a console directive
// publishes a package: its bytes, with metadata computed from them; the chunk paths slice those bytes
// by index and limit, and the trial recheck answers from what the hub holds. Synthetic data only.
package kr.co.branonia.charting.demo.hub

import java.security.MessageDigest
import java.util.Base64
import java.util.UUID
import kr.co.branonia.charting.demo.HexByteFormatter
import kr.co.branonia.charting.demo.PairedHubProtocol
import kr.co.branonia.charting.demo.PairedSyncQueueStore
import kr.co.branonia.charting.demo.localOfflineAuthRuntimeVersion
import org.json.JSONObject

class StoreHubPackages(private val hub: StoreHub) {
    private class Offer(val bytes: ByteArray, val status: JSONObject)

    @Volatile private var update: Offer? = null
    @Volatile private var trial: Offer? = null
    /** The next chunk answered has one byte changed, as a transfer gone wrong. */
    @Volatile var spoilNextChunk = false

    /** Offers [bytes] as version [versionCode] of [packageId], signed by [signerSha256]; [trialFormats] makes it the trial candidate. */
    fun publish(
        bytes: ByteArray,
        versionName: String,
        versionCode: Long,
        signerSha256: String,
        trialFormats: TrialFormats? = null,
        packageId: String = "kr.co.branonia.charting.demo.debug",
    ): JSONObject {
        val sha256 = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("", transform = HexByteFormatter)
        val metadata = JSONObject().put("packageId", packageId).put("versionName", versionName).put("versionCode", versionCode)
            .put("bytes", bytes.size.toLong()).put("sha256", sha256).put("signerSha256", signerSha256)
        val status = JSONObject().put("ok", true).put("available", true).put("syntheticDataOnly", true)
            .put("realCustomerDataAllowed", false).put("metadata", metadata)
        if (trialFormats == null) {
            update = Offer(bytes, status)
        } else {
            val ids = listOf("requestId", "transferId", "receiveId", "jobId").associateWith { "${it}_" + UUID.randomUUID() }
            val request = JSONObject().put("action", "release.transfer.androidInstallEvidence").put("storeId", hub.centralStoreId())
            val evidence = JSONObject().put("schema", "BC-HQ-ANDROID-INSTALL-EVIDENCE-1").put("storeId", hub.centralStoreId())
                .put("androidPackage", JSONObject().put("packageId", packageId).put("versionName", versionName)
                    .put("versionCode", versionCode).put("declaredSignerSha256", signerSha256))
                .put("apkFile", JSONObject().put("bytes", bytes.size.toLong()).put("sha256", sha256))
                .put("expectedSignerSha256", signerSha256)
                .put("androidCompiledFormatVerification", JSONObject().put("apkSha256", sha256).put("formats", trialFormats.native))
                .put("androidClientFormatVerification", JSONObject().put("apkSha256", sha256)
                    .put("report", JSONObject().put("formats", trialFormats.client)))
            ids.forEach { (key, value) -> request.put(key, value); evidence.put(key, value) }
            trial = Offer(bytes, status.put("offerId", "offer_" + UUID.randomUUID()).put("evidence", evidence).put("evidenceRequest", request))
        }
        return metadata
    }

    /** The native formats the candidate was verified with (this build's), and the page's client formats it carries. */
    class TrialFormats(val client: JSONObject) {
        val native: JSONObject = JSONObject().put("pairedHubProtocol", PairedHubProtocol.CONTRACT_VERSION)
            .put("syncQueueDocument", PairedSyncQueueStore.runtimeDocumentVersion()).put("localOfflineAuth", localOfflineAuthRuntimeVersion())
    }

    internal fun register() {
        hub.handle(PairedHubProtocol.ANDROID_PACKAGE_STATUS_PATH) { device, body -> status(device, body, update) }
        hub.handle(PairedHubProtocol.ANDROID_TRIAL_PACKAGE_STATUS_PATH) { device, body -> status(device, body, trial) }
        hub.handle(PairedHubProtocol.ANDROID_PACKAGE_CHUNK_PATH) { device, body -> chunk(device, body, update) }
        hub.handle(PairedHubProtocol.ANDROID_TRIAL_PACKAGE_CHUNK_PATH) { device, body -> chunk(device, body, trial) }
        hub.handle(PairedHubProtocol.ANDROID_TRIAL_PACKAGE_RECHECK_PATH) { device, body ->
            val answer = status(device, body, trial)
            if (answer.optString("offerId") != body.optString("offerId")) throw HubError(409, "ANDROID_UPDATE_TRIAL_SELECTION_CHANGED")
            answer
        }
    }

    /** The offer for this device (the trial's target names it), or nothing available. */
    private fun status(device: Device, body: JSONObject, offer: Offer?): JSONObject {
        hub.checkLicenceBody(device, body)
        offer ?: return JSONObject().put("ok", true).put("available", false).put("syntheticDataOnly", true).put("realCustomerDataAllowed", false)
        val answer = JSONObject(offer.status.toString())
        if (answer.has("evidence")) answer.put("target", JSONObject().put("realmId", hub.realmId).put("deviceId", device.id)
            .put("storeId", hub.storeId).put("centralStoreId", hub.centralStoreId()))
        return answer
    }

    /** Bytes [index × limit, +limit) of the offered package, for its package id and version only. */
    private fun chunk(device: Device, body: JSONObject, offer: Offer?): JSONObject {
        hub.checkLicenceBody(device, body)
        val metadata = offer?.status?.getJSONObject("metadata") ?: throw HubError(404, "ANDROID_UPDATE_UNAVAILABLE")
        if (body.optString("packageId") != metadata.getString("packageId")) throw HubError(409, "ANDROID_UPDATE_PACKAGE_MISMATCH")
        if (body.optLong("versionCode") != metadata.getLong("versionCode")) throw HubError(409, "ANDROID_UPDATE_VERSION_INVALID")
        val limit = body.optInt("limit", 0)
        val index = body.optLong("index", -1)
        if (limit !in 1..PairedHubProtocol.ANDROID_PACKAGE_CHUNK_BYTES || index < 0 || index * limit >= offer.bytes.size) {
            throw HubError(400, "ANDROID_UPDATE_CHUNK_INVALID")
        }
        val from = (index * limit).toInt()
        val slice = offer.bytes.copyOfRange(from, minOf(offer.bytes.size, from + limit))
        if (spoilNextChunk) slice[0] = (slice[0] + 1).toByte().also { spoilNextChunk = false }
        return JSONObject().put("ok", true).put("syntheticDataOnly", true).put("realCustomerDataAllowed", false)
            .put("packageId", metadata.getString("packageId")).put("versionCode", metadata.getLong("versionCode"))
            .put("index", index).put("data", Base64.getUrlEncoder().withoutPadding().encodeToString(slice))
    }
}
