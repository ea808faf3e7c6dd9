/*
 * Keeps staff PIN credentials, per-staff PIN lock counters, the active offline authorization and a
 * pending emergency request in one JSON document. The document is AES-GCM encrypted under an
 * Android Keystore key and saved as Base64 in private SharedPreferences. Each synchronized method
 * reads the whole document, changes it and writes it back while holding this instance's monitor.
 * setPin creates credentials; signIn and verifyApproverPin check a PIN through checkPin and
 * LocalPinPolicy, and signIn then records a new active authorization. wipe removes both the
 * preferences and the key.
 */
package kr.co.branonia.charting.demo

import android.content.Context
import android.content.SharedPreferences
import android.provider.Settings
import java.security.KeyStore
import java.security.MessageDigest
import java.security.SecureRandom
import java.time.Instant
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.SecretKey
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.PBEKeySpec
import org.json.JSONObject

/**
 * Alias of the Keystore AES key: encrypt passes it to androidKeyStoreAesKey, while decrypt and
 * wipe look it up in the key store directly.
 */
internal const val LOCAL_AUTH_KEY_ALIAS = "bc_local_offline_auth_v1"

private const val LOCAL_AUTH_PREFS_NAME = "bc_local_offline_auth_v1"

private const val LOCAL_AUTH_VERSION = 1

/**
 * The iteration count is not stored with a credential, so changing it stops every existing
 * verifier from matching.
 */
private const val LOCAL_PIN_KDF_ITERATIONS = 120_000

/**
 * Verifier length in bits, so each stored verifier is 32 bytes.
 */
private const val LOCAL_PIN_VERIFIER_BITS = 256

private const val LOCAL_PIN_SALT_BYTES = 16

/**
 * Bound as AES-GCM additional data on both encrypt and decrypt; a document sealed with other bytes
 * fails the tag check.
 */
private val LOCAL_AUTH_AAD = "body-conditioner-local-offline-auth-v1".toByteArray(Charsets.UTF_8)

/**
 * The version that write stamps into every saved document.
 */
internal fun localOfflineAuthRuntimeVersion(): Int = LOCAL_AUTH_VERSION

/**
 * Offline PIN credentials, PIN lock-outs, the active offline authorization and the emergency state,
 * kept as one AES-GCM encrypted JSON document.
 */
internal class LocalOfflineAuthStore(context: Context) {
    /**
     * Used only to read the global boot count for PIN lock-outs.
     */
    private val contentResolver = context.contentResolver
    private val prefs: SharedPreferences =
        context.getSharedPreferences(LOCAL_AUTH_PREFS_NAME, Context.MODE_PRIVATE)
    /**
     * One generator serves both PIN salts and authorization tokens.
     */
    private val random = SecureRandom()

    /** A missing document reads as an empty one; an unreadable one fails with LOCAL_AUTH_FAILED. */
    @Synchronized
    fun read(): JSONObject {
        // Only an absent entry yields a fresh document; a present but damaged one throws, so
        // credentials and lock counters are not reset by corrupting the entry.
        val stored = prefs.getString(DOCUMENT_KEY, null)
            ?: return JSONObject().put("version", LOCAL_AUTH_VERSION)
        return decrypt(stored)
    }

    @Synchronized
    fun write(root: JSONObject) {
        // The copy keeps the version stamp off the caller's object, and any version the caller set
        // is overwritten.
        val document = JSONObject(root.toString()).put("version", LOCAL_AUTH_VERSION)
        val encrypted = encrypt(document.toString().toByteArray(Charsets.UTF_8))
        // commit() writes synchronously and returns false when the write fails, which surfaces as
        // LOCAL_AUTH_FAILED.
        if (!prefs.edit().putString(DOCUMENT_KEY, encrypted).commit()) throw failed()
    }

    @Synchronized
    fun setPin(staff: JSONObject, pin: String, profile: PairedHubProtocol.DeviceProfile) {
        // Checked before the document is read, so a malformed PIN changes nothing.
        if (!validPin(pin)) throw LocalOfflineAuthException("INVALID_PIN")
        val staffId = staff.getString("id")
        // A fresh salt on every call, so setting the same PIN again gives a different verifier.
        val salt = ByteArray(LOCAL_PIN_SALT_BYTES).also(random::nextBytes)
        // Realm and device ids come from the profile and the store id from the staff record;
        // signIn later compares all three with the current profile.
        val credential = JSONObject()
            .put("staffId", staffId)
            .put("displayName", staff.optString("displayName", staffId))
            .put("role", staff.getString("role"))
            .put("storeId", staff.getString("storeId"))
            .put("realmId", profile.realmId)
            .put("deviceId", profile.deviceId)
            .put("authVersion", staff.getLong("authVersion"))
            .put("salt", Base64.getEncoder().encodeToString(salt))
            .put("verifier", Base64.getEncoder().encodeToString(derive(pin, salt)))
            .put("createdAt", Instant.now().toString())
        val root = read()
        // Replaces any earlier credential for the same staff id.
        section(root, "authorizations").put(staffId, credential)
        // Runs before the single write, so anything it sets in root is saved together with the
        // credential.
        LocalStaffDirectoryPolicy.credentialPrepared(root, staffId)
        write(root)
    }

    /** [staffId]'s preparation state in [root], the document as read: whether a credential is held, and the directory's mark. */
    fun preparationState(root: JSONObject, staffId: String): String = LocalStaffDirectoryPolicy.preparationState(
        root.optJSONObject("authorizations")?.optJSONObject(staffId) != null,
        root.optJSONObject("credentialPreparation")?.optString(staffId),
    )

    @Synchronized
    fun signIn(
        staffId: String,
        pin: String,
        profile: PairedHubProtocol.DeviceProfile,
        nowEpochMillis: Long,
        elapsedRealtimeMillis: Long,
    ): LocalOfflineAuthorization {
        // One read serves the lookup, the lock check and the final write, so a lock change and the
        // new active authorization land in the same document.
        val root = read()
        val credential = root.optJSONObject("authorizations")?.optJSONObject(staffId)
            ?: throw LocalOfflineAuthException("LOCAL_CREDENTIAL_UNAVAILABLE")
        // A credential made under another realm, device or store gets the same code as a missing
        // one.
        if (
            credential.optString("realmId") != profile.realmId ||
            credential.optString("deviceId") != profile.deviceId ||
            credential.optString("storeId") != profile.storeId
        ) {
            throw LocalOfflineAuthException("LOCAL_CREDENTIAL_UNAVAILABLE")
        }
        // Throws PIN_LOCKED or INVALID_PIN; on success it leaves a reset lock in root, which the
        // write below saves.
        checkPin(root, staffId, credential, pin, nowEpochMillis, elapsedRealtimeMillis)
        // Every sign-in mints a new id and resume secret, each 32 random bytes.
        val authorization = LocalOfflineAuthorization(
            id = "offline_author_" + randomToken(),
            resumeSecret = randomToken(),
            staffId = staffId,
            displayName = credential.optString("displayName", staffId),
            role = credential.getString("role"),
            storeId = credential.getString("storeId"),
            realmId = credential.getString("realmId"),
            deviceId = credential.getString("deviceId"),
            issuedAt = Instant.now().toString(),
            authVersion = credential.getLong("authVersion"),
        )
        // Overwrites any previously active authorization.
        root.put("active", authorizationToJson(authorization))
        write(root)
        return authorization
    }

    @Synchronized
    fun activeAuthorization(): LocalOfflineAuthorization? {
        // With no active entry the result is null; an entry missing a field throws
        // LOCAL_AUTH_FAILED, and displayName has no fallback here, unlike in signIn.
        val active = read().optJSONObject("active") ?: return null
        return try {
            LocalOfflineAuthorization(
                id = active.getString("id"),
                resumeSecret = active.getString("resumeSecret"),
                staffId = active.getString("staffId"),
                displayName = active.getString("displayName"),
                role = active.getString("role"),
                storeId = active.getString("storeId"),
                realmId = active.getString("realmId"),
                deviceId = active.getString("deviceId"),
                issuedAt = active.getString("issuedAt"),
                authVersion = active.getLong("authVersion"),
                emergencyProof = active.optJSONObject("emergencyProof")?.let { JSONObject(it.toString()) },
            )
        } catch (error: Exception) {
            throw failed(error)
        }
    }

    @Synchronized
    fun clearActive() {
        val root = read()
        // Writes only when an entry was removed, so clearing with nothing active costs no
        // encryption or disk write.
        if (root.remove("active") != null) write(root)
    }

    /**
     * Gives an empty object when there is no emergency section; the result comes from a fresh
     * parse, so changing it does not change the store.
     */
    @Synchronized
    fun emergencyState(): JSONObject = read().optJSONObject("emergency") ?: JSONObject()

    /** Checks the PIN of the active authorization's staff member; no authorization is created. */
    @Synchronized
    fun verifyApproverPin(pin: String, nowEpochMillis: Long, elapsedRealtimeMillis: Long) {
        val root = read()
        // The PIN is checked against the credential of the active authorization's own staff
        // member.
        val active = root.optJSONObject("active")
            ?: throw LocalOfflineAuthException("LOCAL_CREDENTIAL_UNAVAILABLE")
        val staffId = active.optString("staffId")
        val credential = root.optJSONObject("authorizations")?.optJSONObject(staffId)
        // A credential whose realm, device or store differs from the active authorization is
        // refused in the same way as a missing one.
        if (
            credential == null ||
            credential.optString("realmId") != active.optString("realmId") ||
            credential.optString("deviceId") != active.optString("deviceId") ||
            credential.optString("storeId") != active.optString("storeId")
        ) {
            throw LocalOfflineAuthException("LOCAL_CREDENTIAL_UNAVAILABLE")
        }
        checkPin(root, staffId, credential, pin, nowEpochMillis, elapsedRealtimeMillis)
        // Saves the reset lock state that checkPin left in root on success.
        write(root)
    }

    /** Keeps this device's signed emergency request and its resume secret until the proof comes back. */
    @Synchronized
    fun keepEmergencyRequest(request: JSONObject, resumeSecret: String) {
        val root = read()
        // Replaces any earlier pending request; activate removes it.
        section(root, "emergency").put("pendingRequest", JSONObject().put("request", request).put("resumeSecret", resumeSecret))
        write(root)
    }

    /** The pending emergency request (`{request, resumeSecret}`) of [state], the emergency state as read, or null. */
    fun pendingEmergencyRequest(state: JSONObject): JSONObject? = state.optJSONObject("pendingRequest")

    /** Makes [authorization] the active one; a pending emergency request is used up by it. */
    @Synchronized
    fun activate(authorization: LocalOfflineAuthorization) {
        val root = read()
        root.put("active", authorizationToJson(authorization))
        // Only the pendingRequest entry is dropped; the rest of the emergency section stays.
        root.optJSONObject("emergency")?.remove("pendingRequest")
        write(root)
    }

    /** Drops the document and the key, as on unpairing or revocation. */
    @Synchronized
    fun wipe() {
        // Removes every entry in these preferences, credentials and lock counters included, before
        // the key is deleted.
        prefs.edit().clear().commit()
        try {
            val keyStore = KeyStore.getInstance(ANDROID_KEY_STORE).apply { load(null) }
            // The alias is checked first, so wipe still completes when no key was ever created.
            if (keyStore.containsAlias(LOCAL_AUTH_KEY_ALIAS)) keyStore.deleteEntry(LOCAL_AUTH_KEY_ALIAS)
        } catch (error: Exception) {
            throw failed(error)
        }
    }

    /** Applies the lock-out, then compares the verifier; a lock change or failure is written at once. */
    private fun checkPin(
        root: JSONObject,
        staffId: String,
        credential: JSONObject,
        pin: String,
        nowEpochMillis: Long,
        elapsedRealtimeMillis: Long,
    ) {
        // section attaches pinLocks to root if it is missing, so the puts below reach the saved
        // document.
        val locks = section(root, "pinLocks")
        val state = lockState(locks.optJSONObject(staffId))
        // Where the setting is unavailable the value is -1, and LocalPinPolicy then falls back to
        // comparing elapsed time.
        val bootCount = Settings.Global.getInt(contentResolver, Settings.Global.BOOT_COUNT, -1)
        val gate = LocalPinPolicy.gate(state, nowEpochMillis, elapsedRealtimeMillis, bootCount)
        // A gate that expired or re-anchored the lock is saved at once, even if the PIN check
        // below then throws.
        if (gate.state != state) {
            locks.put(staffId, lockStateToJson(gate.state))
            write(root)
        }
        // A locked gate rejects before any key derivation, so attempts made while locked are not
        // counted.
        if (gate.locked) throw LocalOfflineAuthException("PIN_LOCKED")
        // A decode or derivation error becomes LOCAL_AUTH_FAILED rather than INVALID_PIN and is
        // not counted as a failure.
        val matches = try {
            val salt = Base64.getDecoder().decode(credential.getString("salt"))
            val verifier = Base64.getDecoder().decode(credential.getString("verifier"))
            // A malformed PIN is a wrong PIN; it still counts as a failure.
            validPin(pin) && MessageDigest.isEqual(derive(pin, salt), verifier)
        } catch (error: Exception) {
            throw failed(error)
        }
        if (!matches) {
            // Built on gate.state, so a lock that just expired starts counting again from zero;
            // e.g. the fifth failure in a row sets a 30-second lock.
            val next = LocalPinPolicy.failed(gate.state, nowEpochMillis, elapsedRealtimeMillis, bootCount)
            locks.put(staffId, lockStateToJson(next))
            // Written before throwing, because the caller never reaches its own write after this
            // exception.
            write(root)
            throw LocalOfflineAuthException("INVALID_PIN")
        }
        // The caller writes the reset state.
        locks.put(staffId, lockStateToJson(LocalPinPolicy.succeeded()))
    }

    private fun encrypt(plaintext: ByteArray): String = try {
        val cipher = Cipher.getInstance(TRANSFORMATION)
        // Each write initializes a new cipher, unlike decrypt, which refuses to proceed unless the
        // alias already exists.
        cipher.init(Cipher.ENCRYPT_MODE, androidKeyStoreAesKey(LOCAL_AUTH_KEY_ALIAS))
        // The cipher picks the IV (randomized encryption); it is stored in front of the ciphertext.
        val iv = cipher.iv ?: throw failed()
        // decrypt takes a fixed 12-byte prefix as the IV, so any other length is refused rather
        // than stored in a form decrypt cannot split.
        if (iv.size != IV_BYTES) throw failed()
        // The AAD must be supplied before doFinal, and decrypt supplies the same bytes.
        cipher.updateAAD(LOCAL_AUTH_AAD)
        // Stored layout is the 12-byte IV, then the ciphertext with GCM's 16-byte tag at its end,
        // all Base64 encoded.
        Base64.getEncoder().encodeToString(iv + cipher.doFinal(plaintext))
    } catch (error: LocalOfflineAuthException) {
        throw error
    } catch (error: Exception) {
        throw failed(error)
    }

    private fun decrypt(stored: String): JSONObject = try {
        val blob = Base64.getDecoder().decode(stored)
        // A blob shorter than IV plus tag cannot hold even an empty plaintext; e.g. 27 bytes fails
        // here.
        if (blob.size < IV_BYTES + TAG_BYTES) throw failed()
        // A stored document is never read with a newly created key.
        val keyStore = KeyStore.getInstance(ANDROID_KEY_STORE).apply { load(null) }
        if (!keyStore.containsAlias(LOCAL_AUTH_KEY_ALIAS)) throw failed()
        val key = keyStore.getKey(LOCAL_AUTH_KEY_ALIAS, null) as SecretKey
        val cipher = Cipher.getInstance(TRANSFORMATION)
        // The first 12 bytes are the IV; a 128-bit tag matches the 16 bytes reserved above.
        cipher.init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(TAG_BITS, blob.copyOfRange(0, IV_BYTES)))
        cipher.updateAAD(LOCAL_AUTH_AAD)
        // doFinal checks the tag over the ciphertext and AAD, so a changed byte or a different key
        // throws and becomes LOCAL_AUTH_FAILED.
        val plaintext = cipher.doFinal(blob, IV_BYTES, blob.size - IV_BYTES)
        JSONObject(String(plaintext, Charsets.UTF_8))
    } catch (error: LocalOfflineAuthException) {
        throw error
    } catch (error: Exception) {
        throw failed(error)
    }

    private fun derive(pin: String, salt: ByteArray): ByteArray {
        val spec = PBEKeySpec(pin.toCharArray(), salt, LOCAL_PIN_KDF_ITERATIONS, LOCAL_PIN_VERIFIER_BITS)
        return try {
            SecretKeyFactory.getInstance(PIN_KDF).generateSecret(spec).encoded
        } finally {
            // Clears the spec's copy of the PIN characters even when derivation throws.
            spec.clearPassword()
        }
    }

    /**
     * Six to twelve ASCII digits; e.g. "12345" is too short and "12345a" contains a letter.
     */
    private fun validPin(pin: String): Boolean =
        pin.length in 6..12 && pin.all { it in '0'..'9' }

    /**
     * 32 random bytes encode to 43 URL-safe characters without padding.
     */
    private fun randomToken(): String =
        Base64.getUrlEncoder().withoutPadding()
            .encodeToString(ByteArray(TOKEN_BYTES).also(random::nextBytes))

    /**
     * Returns the existing section, or attaches a new empty one so that writes through the result
     * reach root.
     */
    private fun section(root: JSONObject, name: String): JSONObject =
        root.optJSONObject(name) ?: JSONObject().also { root.put(name, it) }

    /**
     * Missing fields default to an unlocked state with boot count -1, which LocalPinPolicy treats
     * as unknown.
     */
    private fun lockState(json: JSONObject?): LocalPinLockState =
        if (json == null) {
            LocalPinLockState()
        } else {
            LocalPinLockState(
                failedAttempts = json.optInt("failedAttempts", 0),
                lockedUntilEpochMillis = json.optLong("lockedUntilEpochMillis", 0L),
                lockSetElapsedRealtimeMillis = json.optLong("lockSetElapsedRealtimeMillis", 0L),
                lockSetBootCount = json.optInt("lockSetBootCount", -1),
            )
        }

    /**
     * Uses the same field names that lockState reads, so a saved state reads back equal.
     */
    private fun lockStateToJson(state: LocalPinLockState): JSONObject = JSONObject()
        .put("failedAttempts", state.failedAttempts)
        .put("lockedUntilEpochMillis", state.lockedUntilEpochMillis)
        .put("lockSetElapsedRealtimeMillis", state.lockSetElapsedRealtimeMillis)
        .put("lockSetBootCount", state.lockSetBootCount)

    /**
     * Uses the field names that activeAuthorization reads; emergencyProof is stored only when
     * present, and then as a copy.
     */
    private fun authorizationToJson(authorization: LocalOfflineAuthorization): JSONObject =
        JSONObject()
            .put("id", authorization.id)
            .put("resumeSecret", authorization.resumeSecret)
            .put("staffId", authorization.staffId)
            .put("displayName", authorization.displayName)
            .put("role", authorization.role)
            .put("storeId", authorization.storeId)
            .put("realmId", authorization.realmId)
            .put("deviceId", authorization.deviceId)
            .put("issuedAt", authorization.issuedAt)
            .put("authVersion", authorization.authVersion)
            .also { json ->
                authorization.emergencyProof?.let { json.put("emergencyProof", JSONObject(it.toString())) }
            }

    /**
     * Every internal error surfaces under the single code LOCAL_AUTH_FAILED, with the original
     * exception kept as its cause.
     */
    private fun failed(cause: Throwable? = null): LocalOfflineAuthException =
        LocalOfflineAuthException("LOCAL_AUTH_FAILED").also { if (cause != null) it.initCause(cause) }

    private companion object {
        const val ANDROID_KEY_STORE = "AndroidKeyStore"
        const val DOCUMENT_KEY = "document"
        const val TRANSFORMATION = "AES/GCM/NoPadding"
        const val PIN_KDF = "PBKDF2WithHmacSHA256"
        /**
         * Matches the length check in encrypt and the IV split in decrypt.
         */
        const val IV_BYTES = 12
        const val TAG_BYTES = 16
        /**
         * The 16-byte tag expressed in bits for GCMParameterSpec.
         */
        const val TAG_BITS = 128
        const val TOKEN_BYTES = 32
    }
}
