/*
 * Keeps a single signed journal record of an Android trial install attempt in one blob, and later
 * classifies the device's state against that record. prepare validates its inputs, builds a record
 * body and wraps it in an envelope that carries a SHA-256 of the body's canonical JSON and a
 * signature. It writes the envelope, then reads it back through read to confirm the stored copy
 * verifies and matches. read checks size, exact key sets, hash and signature, then re-runs the
 * same status, database and storage validations. observe takes a verified record plus fresh
 * observations and runs ordered checks, where the first failing check decides the result's state
 * and code.
 */
package kr.co.branonia.charting.demo

import org.json.JSONObject
import java.security.MessageDigest
import java.time.Instant
import java.util.UUID

/**
 * processToken is stored in each prepared record, and observe compares it to tell whether the
 * record came from this same instance's token. clock must return a string that Instant.parse
 * accepts, because read parses preparedAt and rejects anything else.
 */
class AndroidTrialInstallJournal(
    private val io: BlobIo,
    private val sign: (String) -> String,
    private val verify: (String, String) -> Boolean,
    private val processToken: String,
    private val clock: () -> String = { Instant.now().toString() },
) {
    // A null from read means no record exists, and the journal's read then returns null instead of
    // throwing.
    interface BlobIo {
        fun read(): ByteArray?
        fun write(bytes: ByteArray)
    }

    @Synchronized
    fun prepare(
        status: JSONObject,
        observation: JSONObject,
        database: JSONObject,
        profile: PairedHubProtocol.DeviceProfile,
        nativeStorage: JSONObject,
        installedApkSha256: String,
    ): JSONObject {
        // The offerId argument is taken from status itself. The observation's native part is
        // passed separately, matching how read calls the same validator.
        PairedHubProtocol.validateAndroidTrialStatus(
            status, observation, observation.getJSONObject("native"), profile, status.getString("offerId"),
        )
        // All validation runs before anything is built, so invalid input throws and nothing is
        // written.
        validateDatabase(database, observation)
        val nativeFormats = observation.getJSONObject("native").getJSONObject("nativeFormats")
        validateStorage(nativeStorage, nativeFormats)
        require(hashValid(installedApkSha256)) { "ANDROID_INSTALL_RECORD_INVALID" }
        // Each input object is rebuilt from its string form, so later changes to the caller's
        // objects cannot alter the body that is signed.
        val body = JSONObject()
            .put("schema", RECORD_SCHEMA)
            .put("attemptId", UUID.randomUUID().toString())
            .put("preparedAt", clock())
            .put("processToken", processToken)
            .put("status", JSONObject(status.toString()))
            .put("profile", profileBinding(profile))
            .put("observation", JSONObject(observation.toString()))
            .put("database", JSONObject(database.toString()))
            .put("nativeStorage", JSONObject(nativeStorage.toString()))
            .put("installedApkSha256", installedApkSha256)
        // The hash and the signature both cover the canonical form, which read recomputes, so key
        // order in the serialized envelope does not affect verification.
        val canonical = PairedHubProtocol.canonicalJson(body)
        val envelope = JSONObject()
            .put("schema", ENVELOPE_SCHEMA)
            .put("body", body)
            .put("bodySha256", sha256(canonical))
            .put("signature", sign(canonical))
        val bytes = envelope.toString().toByteArray(Charsets.UTF_8)
        // The limit is the same 1,048,576 bytes that read enforces, so anything written here is
        // within read's size bound.
        require(bytes.size <= MAX_BYTES) { "ANDROID_INSTALL_RECORD_INVALID" }
        io.write(bytes)
        // Reading back applies full verification. If the write did not persist, read returns null
        // and an IllegalStateException follows; if a different record is stored, the body
        // comparison fails.
        val saved = read()
        check(saved != null) { "ANDROID_INSTALL_RECORD_UNAVAILABLE" }
        require(same(saved, body)) { "ANDROID_INSTALL_RECORD_INVALID" }
        return body
    }

    @Synchronized
    fun read(): JSONObject? {
        val bytes = io.read() ?: return null
        // An empty blob is treated as invalid rather than absent. Only a null from io means no
        // record.
        require(bytes.isNotEmpty() && bytes.size <= MAX_BYTES) { "ANDROID_INSTALL_RECORD_INVALID" }
        val envelope = JSONObject(String(bytes, Charsets.UTF_8))
        // exact rejects both missing and extra keys, so the envelope must have precisely these
        // four.
        require(
            exact(envelope, setOf("schema", "body", "bodySha256", "signature"))
                && envelope.getString("schema") == ENVELOPE_SCHEMA
        ) { "ANDROID_INSTALL_RECORD_INVALID" }
        val body = envelope.getJSONObject("body")
        val canonical = PairedHubProtocol.canonicalJson(body)
        // Both checks use the canonical form recomputed from the stored body, never a value taken
        // on trust from the envelope.
        require(
            envelope.getString("bodySha256") == sha256(canonical)
                && verify(canonical, envelope.getString("signature"))
        ) { "ANDROID_INSTALL_RECORD_INVALID" }
        // The attemptId must survive a UUID round trip. A malformed id makes UUID.fromString
        // throw, and an uppercase id parses but fails the comparison because toString produces
        // lowercase.
        require(
            exact(
                body,
                setOf(
                    "schema",
                    "attemptId",
                    "preparedAt",
                    "processToken",
                    "status",
                    "profile",
                    "observation",
                    "database",
                    "nativeStorage",
                    "installedApkSha256",
                ),
            )
                && body.getString("schema") == RECORD_SCHEMA
                && UUID.fromString(body.getString("attemptId")).toString() == body.getString("attemptId")
                && body.getString("processToken").isNotBlank()
                && hashValid(body.getString("installedApkSha256"))
        ) { "ANDROID_INSTALL_RECORD_INVALID" }
        // The parsed value is discarded, and the call exists only to throw if preparedAt is not an
        // ISO instant.
        Instant.parse(body.getString("preparedAt"))
        val profileBinding = body.getJSONObject("profile")
        require(exact(profileBinding, setOf("realmId", "deviceId", "storeId", "spkiSha256"))) {
            "ANDROID_INSTALL_RECORD_INVALID"
        }
        // The record stores only four profile fields, so endpoint and certDerBase64 are left empty
        // when rebuilding the profile for validation.
        val profile = PairedHubProtocol.DeviceProfile(
            endpoint = "",
            realmId = profileBinding.getString("realmId"),
            certDerBase64 = "",
            spkiSha256 = profileBinding.getString("spkiSha256"),
            deviceId = profileBinding.getString("deviceId"),
            storeId = profileBinding.getString("storeId"),
        )
        val observation = body.getJSONObject("observation")
        val currentNative = observation.getJSONObject("native")
        PairedHubProtocol.validateAndroidTrialStatus(
            body.getJSONObject("status"),
            observation,
            currentNative,
            profile,
            body.getJSONObject("status").getString("offerId"),
        )
        validateDatabase(body.getJSONObject("database"), observation)
        val nativeStorage = body.getJSONObject("nativeStorage")
        validateStorage(
            nativeStorage,
            observation.getJSONObject("native").getJSONObject("nativeFormats"),
        )
        return body
    }

    // Every result has the same keys, with nulls where nothing applies, and observe fills them in
    // by overwriting.
    fun emptyResult(state: String = "none", code: String? = null) = JSONObject()
        .put("schema", RESULT_SCHEMA)
        .put("attemptId", JSONObject.NULL)
        .put("state", state)
        .put("code", code ?: JSONObject.NULL)
        .put("expected", JSONObject.NULL)
        .put("observed", JSONObject.NULL)
        .put("observedAt", clock())
        .put("semantics", semantics())

    @Synchronized
    fun observe(
        record: JSONObject,
        observation: JSONObject,
        database: JSONObject,
        profile: PairedHubProtocol.DeviceProfile,
        nativeStorage: JSONObject,
        installedApkSha256: String,
        splitApksPresent: Boolean,
    ): JSONObject {
        // Here body is the stored status, and its metadata supplies the expected package, APK hash
        // and signer.
        val body = record.getJSONObject("status")
        val metadata = body.getJSONObject("metadata")
        val expected = JSONObject()
            .put("offerId", body.getString("offerId"))
            .put("target", body.getJSONObject("target"))
            .put("package", JSONObject()
                .put("packageId", metadata.getString("packageId"))
                .put("versionName", metadata.getString("versionName"))
                .put("versionCode", metadata.getLong("versionCode")))
            .put("apkSha256", metadata.getString("sha256"))
        // put mutates and returns the same object, so every later return hands back this one
        // result with fields overwritten.
        var result = emptyResult()
            .put("attemptId", record.getString("attemptId"))
            .put("expected", expected)
        // A matching token means the record was prepared with this instance's token. The method
        // returns before anything observed is recorded.
        if (record.getString("processToken") == processToken) {
            return result
                .put("state", "awaiting_restart")
                .put("code", "ANDROID_INSTALL_RESTART_REQUIRED")
        }
        val currentNative = observation.getJSONObject("native")
        result = result.put("observed", JSONObject()
            .put("package", currentNative.getJSONObject("package"))
            .put("apkSha256", installedApkSha256)
            .put("currentSignerSha256", currentNative.getJSONArray("currentSignerSha256"))
            .put("nativeFormats", currentNative.getJSONObject("nativeFormats"))
            .put("clientFormats", currentNative.getJSONObject("clientFormats"))
            .put("database", database))
        // Only the four bound identity fields are compared, so a changed endpoint or certificate
        // does not count as a device change.
        if (!same(record.getJSONObject("profile"), profileBinding(profile))) {
            return observeUnknown(result, "ANDROID_INSTALL_DEVICE_CHANGED")
        }
        // Exception messages are mapped to codes. FORMATS_CHANGED passes through, and any other
        // failure, including a missing JSON key, becomes STORAGE_CHANGED.
        try {
            validateDatabase(database, observation)
            val nativeFormats = currentNative.getJSONObject("nativeFormats")
            validateStorage(nativeStorage, nativeFormats)
        } catch (error: Exception) {
            return observeUnknown(
                result,
                if (error.message == "ANDROID_INSTALL_FORMATS_CHANGED")
                    "ANDROID_INSTALL_FORMATS_CHANGED"
                else "ANDROID_INSTALL_STORAGE_CHANGED",
            )
        }
        // The database name and version must be exactly those recorded at prepare time.
        if (!same(database, record.getJSONObject("database"))) {
            return observeUnknown(result, "ANDROID_INSTALL_STORAGE_CHANGED")
        }
        // Stored items may appear but must not disappear. For example, syncQueueDocument present
        // before and absent now gives unknown, while absent before and present now passes.
        for (key in listOf("syncQueueDocument", "localOfflineAuth")) {
            val before = record.getJSONObject("nativeStorage").getJSONObject(key)
            if (
                before.getBoolean("present")
                && !nativeStorage.getJSONObject(key).getBoolean("present")
            ) return observeUnknown(result, "ANDROID_INSTALL_STORAGE_CHANGED")
        }
        // Split APKs or a malformed hash are treated as a different package without looking
        // further.
        if (splitApksPresent || !hashValid(installedApkSha256)) {
            return observeMismatch(result, "ANDROID_INSTALL_APK_CHANGED")
        }
        // Exactly one signer is accepted. Two signers fail even if one of them matches.
        val signer = currentNative.getJSONArray("currentSignerSha256")
        if (
            signer.length() != 1
            || signer.getString(0) != metadata.getString("signerSha256")
        ) return observeMismatch(result, "ANDROID_INSTALL_SIGNER_CHANGED")
        // An unchanged package and hash compared with the baseline captured at prepare time means
        // the previous version is still installed. This runs only after the signer check has
        // passed.
        val baseline = record.getJSONObject("observation").getJSONObject("native")
        if (
            same(currentNative.getJSONObject("package"), baseline.getJSONObject("package"))
            && installedApkSha256 == record.getString("installedApkSha256")
        ) return result
            .put("state", "previous_version")
            .put("code", "ANDROID_INSTALL_PREVIOUS_VERSION")
        // Anything that is neither the baseline nor exactly the expected package and hash counts
        // as a different package.
        if (
            !same(currentNative.getJSONObject("package"), expected.getJSONObject("package"))
            || installedApkSha256 != metadata.getString("sha256")
        ) return observeMismatch(result, "ANDROID_INSTALL_APK_CHANGED")
        val evidence = body.getJSONObject("evidence")
        val expectedNative = evidence
            .getJSONObject("androidCompiledFormatVerification")
            .getJSONObject("formats")
        // Native and client formats must equal those recorded in the status evidence. Otherwise
        // the state is unknown rather than mismatched.
        if (
            !same(currentNative.getJSONObject("nativeFormats"), expectedNative)
            || !same(
                currentNative.getJSONObject("clientFormats"),
                evidence
                    .getJSONObject("androidClientFormatVerification")
                    .getJSONObject("report")
                    .getJSONObject("formats"),
            )
        ) return observeUnknown(result, "ANDROID_INSTALL_FORMATS_CHANGED")
        // Reached only after every earlier check has passed.
        return result
            .put("state", "candidate_installed")
            .put("code", "ANDROID_INSTALL_CANDIDATE_OBSERVED")
    }

    private fun observeMismatch(result: JSONObject, code: String) =
        result.put("state", "different_package").put("code", code)

    private fun observeUnknown(result: JSONObject, code: String) =
        result.put("state", "unknown").put("code", code)

    companion object {
        private const val ENVELOPE_SCHEMA = "BC-ANDROID-TRIAL-INSTALL-JOURNAL-1"
        private const val RECORD_SCHEMA = "BC-ANDROID-TRIAL-INSTALL-RECORD-1"
        private const val MAX_BYTES = 1024 * 1024
        const val RESULT_SCHEMA = "BC-ANDROID-TRIAL-INSTALL-RESULT-1"
        // A new value is generated each time the class is loaded, so a restarted process gets a
        // token that differs from any earlier one.
        val CURRENT_PROCESS_TOKEN: String = UUID.randomUUID().toString()

        // Comparing canonical strings makes the check independent of key order.
        fun same(a: JSONObject, b: JSONObject) =
            PairedHubProtocol.canonicalJson(a) == PairedHubProtocol.canonicalJson(b)

        private fun exact(value: JSONObject, keys: Set<String>) =
            value.keys().asSequence().toSet() == keys

        // Only 64 lowercase hex characters pass, so an uppercase digest is rejected.
        private fun hashValid(value: String) = value.matches(Regex("[a-f0-9]{64}"))

        // Each byte is written as two lowercase hex digits, giving 64 characters that pass
        // hashValid.
        private fun sha256(value: String) = MessageDigest
            .getInstance("SHA-256")
            .digest(value.toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it.toInt() and 0xff) }

        private fun profileBinding(profile: PairedHubProtocol.DeviceProfile) =
            JSONObject()
                .put("realmId", profile.realmId)
                .put("deviceId", profile.deviceId)
                .put("storeId", profile.storeId)
                .put("spkiSha256", profile.spkiSha256)

        // Throws with two different codes so that observe can tell storage changes from format
        // changes. For example, version 3 needs openedClinicDatabaseVersion 3 to pass the first
        // check and clientFormats.clinicDatabase 3 to pass the second, with clientFormats equal to
        // rendererFormats.
        fun validateDatabase(database: JSONObject, observation: JSONObject) {
            require(exact(database, setOf("name", "version"))) { "ANDROID_INSTALL_STORAGE_CHANGED" }
            require(
                database.getString("name").isNotBlank()
                    && database.getString("name").length <= 255
                    && database.getLong("version") > 0
                    && database.getLong("version") ==
                    observation.getLong("openedClinicDatabaseVersion")
            ) { "ANDROID_INSTALL_STORAGE_CHANGED" }
            val native = observation.getJSONObject("native")
            require(
                same(
                    native.getJSONObject("clientFormats"),
                    observation.getJSONObject("rendererFormats"),
                )
                    && database.getLong("version") ==
                    native.getJSONObject("clientFormats").getLong("clinicDatabase")
            ) { "ANDROID_INSTALL_FORMATS_CHANGED" }
        }

        // Both keys are required. A present item must carry the version listed in formats under
        // the same key, and an absent item must have a null version. For example, present with
        // version 2 passes when formats gives 2, while absent with version 2 fails.
        fun validateStorage(storage: JSONObject, formats: JSONObject) {
            require(exact(storage, setOf("syncQueueDocument", "localOfflineAuth"))) {
                "ANDROID_INSTALL_STORAGE_CHANGED"
            }
            for (key in listOf("syncQueueDocument", "localOfflineAuth")) {
                val value = storage.getJSONObject(key)
                require(
                    exact(value, setOf("present", "version"))
                        && if (value.getBoolean("present"))
                            value.getInt("version") == formats.getInt(key)
                        else value.isNull("version")
                ) { "ANDROID_INSTALL_STORAGE_CHANGED" }
            }
        }

        // A fixed descriptor is attached to every result.
        private fun semantics() = JSONObject()
            .put("purpose", "local_native_installation_observation")
            .put("centralReception", "not_sent")
            .put("businessReadiness", "not_checked")
    }
}
