/*
 * Implements the device side of a paired local hub protocol. It parses pairing QR payloads in two
 * pairing formats, plus an edge format that also carries store Wi-Fi credentials, builds the JSON
 * request bodies the device sends, and checks hub responses against the stored DeviceProfile. Many
 * builders stamp CONTRACT_VERSION and the profile's realm, device and store, and mark the data
 * synthetic. buildSignedRequest hashes a body through bodySha256 over canonicalJson, and
 * signedEnvelope pairs that descriptor with the same body. Every rejection throws
 * IllegalArgumentException whose message is an uppercase code, and allowlistedErrorCode filters
 * codes against a fixed list. The object holds only constants, so each function works on its
 * arguments and, for expiry checks, a caller-supplied or current time.
 */
package kr.co.branonia.charting.demo

import org.json.JSONArray
import org.json.JSONObject
import java.io.ByteArrayInputStream
import java.net.URI
import java.security.MessageDigest
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime
import java.util.Base64
import java.util.Locale

object PairedHubProtocol {
  /**
   * Written as contractVersion into the local-resume, sync, staff-directory, edit-session and
   * Android package bodies; the pairing, recovery and unpair bodies carry their own version field
   * or none.
   */
  const val CONTRACT_VERSION = 1
  const val ANDROID_PACKAGE_STATUS_PATH = "/app/v1/android-package/status"
  const val ANDROID_PACKAGE_CHUNK_PATH = "/app/v1/android-package/chunk"
  const val ANDROID_TRIAL_PACKAGE_STATUS_PATH = "/app/v1/android-trial-package/status"
  const val ANDROID_TRIAL_PACKAGE_CHUNK_PATH = "/app/v1/android-trial-package/chunk"
  const val ANDROID_TRIAL_PACKAGE_RECHECK_PATH = "/app/v1/android-trial-package/recheck"
  /**
   * 512 * 1024 = 524288, sent unchanged as the limit field of every body built by
   * buildAndroidPackageChunkBody.
   */
  const val ANDROID_PACKAGE_CHUNK_BYTES = 512 * 1024
  const val LOCAL_RESUME_PATH = "/auth/v1/local-resume"
  const val DEFAULT_STORE_ID = "STORE-DEFAULT"
  const val PAIRING_QR_PREFIX = "bc-pair-v1."
  const val PAIRING_QR_V1_PREFIX = "bc-pair-v1."
  const val PAIRING_QR_V2_PREFIX = "bc-pair-v2."
  const val STORE_NETWORK_QR_PREFIX = "bc-edge-v1."
  /**
   * Length caps on trimmed scanned text: a v2 pairing string may have at most 512 characters and a
   * whole edge payload at most 640, both well under the 8192 cap that parsePairingBootstrap
   * applies first.
   */
  const val MAX_PAIRING_QR_V2_CHARS = 512
  const val MAX_STORE_NETWORK_QR_CHARS = 640
  /**
   * 6 * 60 = 360 seconds. A v2 QR whose expiry lies further ahead than now plus this window is
   * rejected as invalid, not clamped.
   */
  private const val MAX_PAIRING_QR_V2_TTL_SECONDS = 6L * 60L
  /**
   * Exact value required in the type field of a v1 QR payload.
   */
  const val PAIRING_QR_TYPE = "body-conditioner.synthetic-paired-tls-bootstrap"
  /**
   * Applied by parsePairingBootstrap to the trimmed text before the version prefix is inspected.
   */
  const val MAX_PAIRING_QR_CHARS = 8192

  /**
   * Checks that a trial package status still matches the observed runtime,
   * the selected offer, this paired device and the install evidence.
   */
  fun validateAndroidTrialStatus(
    status: JSONObject,
    observation: JSONObject,
    current: JSONObject,
    profile: DeviceProfile,
    expectedOfferId: String? = null
  ) {
    // Structural match used throughout: both objects need the same key set and equal toString for
    // each value. Nested objects and arrays compare by their serialized text, and 1 and "1" count
    // as equal because both print as 1.
    fun same(a: JSONObject, b: JSONObject): Boolean =
      a.keys().asSequence().toSet() == b.keys().asSequence().toSet() &&
        a.keys().asSequence().all { key -> a.get(key).toString() == b.get(key).toString() }

    // First gate: ok, available and syntheticDataOnly must be true and realCustomerDataAllowed
    // false. getBoolean throws JSONException when a flag is missing, so an incomplete status fails
    // with that exception, not the coded one.
    if (!(status.getBoolean("ok") && status.getBoolean("available") &&
        status.getBoolean("syntheticDataOnly") && !status.getBoolean("realCustomerDataAllowed"))
    ) {
      throw IllegalArgumentException("ANDROID_UPDATE_TRIAL_EVIDENCE_INVALID")
    }
    // The offer id must be non-blank, at most 255 characters, and equal to expectedOfferId when
    // the caller pinned one; passing null skips only the equality test.
    val offerId = status.getString("offerId")
    if (!(offerId.isNotBlank() && offerId.length <= 255 &&
        (expectedOfferId == null || expectedOfferId == offerId))
    ) {
      throw IllegalArgumentException("ANDROID_UPDATE_TRIAL_SELECTION_CHANGED")
    }
    // The runtime recorded in the observation must match the current runtime: package and
    // nativeFormats through same(), and the signer digest arrays by serialized text, so signer
    // order and count matter.
    val observed = observation.getJSONObject("native")
    if (!(observation.getString("schema") == "BC-ANDROID-UPDATE-OBSERVATION-1" &&
        same(observed.getJSONObject("package"), current.getJSONObject("package")) &&
        same(observed.getJSONObject("nativeFormats"), current.getJSONObject("nativeFormats")) &&
        observed.getJSONArray("currentSignerSha256").toString() ==
        current.getJSONArray("currentSignerSha256").toString())
    ) {
      throw IllegalArgumentException("ANDROID_RUNTIME_CONTEXT_CHANGED")
    }
    val metadata = status.getJSONObject("metadata")
    val evidence = status.getJSONObject("evidence")
    val request = status.getJSONObject("evidenceRequest")
    val target = status.getJSONObject("target")
    // The target needs exactly these four keys and must name this profile's realm, device and
    // store. centralStoreId is not compared with the profile; the next check ties it to the
    // evidence request instead.
    if (!(target.keys().asSequence().toSet() == setOf("realmId", "deviceId", "storeId", "centralStoreId") &&
        target.getString("realmId") == profile.realmId &&
        target.getString("deviceId") == profile.deviceId &&
        target.getString("storeId") == profile.storeId)
    ) {
      throw IllegalArgumentException("ANDROID_UPDATE_TRIAL_SELECTION_CHANGED")
    }
    // Links the install evidence to its request: fixed schema and action strings, a request
    // addressed to the target's non-blank central store, and storeId, requestId, transferId,
    // receiveId and jobId equal in request and evidence.
    if (!(evidence.getString("schema") == "BC-HQ-ANDROID-INSTALL-EVIDENCE-1" &&
        request.getString("action") == "release.transfer.androidInstallEvidence" &&
        target.getString("centralStoreId").isNotBlank() &&
        request.getString("storeId") == target.getString("centralStoreId") &&
        listOf("storeId", "requestId", "transferId", "receiveId", "jobId").all {
          request.getString(it) == evidence.getString(it)
        })
    ) {
      throw IllegalArgumentException("ANDROID_UPDATE_TRIAL_EVIDENCE_INVALID")
    }
    val apk = evidence.getJSONObject("androidPackage")
    val file = evidence.getJSONObject("apkFile")
    val signer = evidence.getString("expectedSignerSha256")
    // The offered metadata must describe the evidenced APK exactly (ids, version, byte count, file
    // digest, signer). It must also be the running package id with a strictly higher versionCode,
    // and the running app needs exactly one signer equal to the expected one. Example: current
    // versionCode 41 accepts 42 but rejects 41 or 40.
    if (!(listOf("packageId", "versionName", "versionCode").all {
        metadata.get(it).toString() == apk.get(it).toString()
      } &&
        metadata.getLong("bytes") == file.getLong("bytes") &&
        metadata.getString("sha256") == file.getString("sha256") &&
        metadata.getString("signerSha256") == signer &&
        apk.getString("declaredSignerSha256") == signer &&
        apk.getString("packageId") == current.getJSONObject("package").getString("packageId") &&
        apk.getLong("versionCode") > current.getJSONObject("package").getLong("versionCode") &&
        current.getJSONArray("currentSignerSha256").length() == 1 &&
        current.getJSONArray("currentSignerSha256").getString(0) == signer)
    ) {
      throw IllegalArgumentException("ANDROID_UPDATE_TRIAL_EVIDENCE_INVALID")
    }
    // Both format reports must be for this APK digest. Compiled formats must equal the current
    // native formats, and the client report and renderer formats must equal the observed
    // clientFormats. The opened clinic database version must equal clientFormats.clinicDatabase.
    val nativeFormats = evidence.getJSONObject("androidCompiledFormatVerification")
    val clientFormats = evidence.getJSONObject("androidClientFormatVerification")
    if (!(nativeFormats.getString("apkSha256") == file.getString("sha256") &&
        clientFormats.getString("apkSha256") == file.getString("sha256") &&
        same(nativeFormats.getJSONObject("formats"), current.getJSONObject("nativeFormats")) &&
        same(clientFormats.getJSONObject("report").getJSONObject("formats"), observed.getJSONObject("clientFormats")) &&
        same(observation.getJSONObject("rendererFormats"), observed.getJSONObject("clientFormats")) &&
        observation.getLong("openedClinicDatabaseVersion") ==
        observed.getJSONObject("clientFormats").getLong("clinicDatabase"))
    ) {
      throw IllegalArgumentException("ANDROID_UPDATE_TRIAL_FORMATS_MISMATCH")
    }
  }

  /**
   * Entry point for a pairing-only QR: trim once, enforce MAX_PAIRING_QR_CHARS, then route by
   * prefix. Any other prefix, including the edge prefix, is QR_PAYLOAD_INVALID, so Wi-Fi-carrying
   * codes must go through parseScannedPairingBootstrap.
   */
  fun parsePairingBootstrap(raw: String, now: Instant = Instant.now()): PairingBootstrap {
    val value = raw.trim()
    if (value.length > MAX_PAIRING_QR_CHARS) throw IllegalArgumentException("QR_PAYLOAD_TOO_LARGE")
    return when {
      value.startsWith(PAIRING_QR_V1_PREFIX) -> parsePairingBootstrapV1(value, now)
      value.startsWith(PAIRING_QR_V2_PREFIX) -> parsePairingBootstrapV2(value, now)
      else -> throw IllegalArgumentException("QR_PAYLOAD_INVALID")
    }
  }

  /**
   * Parses a pairing QR payload that may carry store Wi-Fi credentials in
   * separate segments; only the pairing segment enters the pairing parser.
   */
  fun parseScannedPairingBootstrap(
    raw: String,
    now: Instant = Instant.now()
  ): ScannedPairingBootstrap {
    val value = raw.trim()
    // Without the edge prefix the text is a plain pairing QR, and no network is returned.
    if (!value.startsWith(STORE_NETWORK_QR_PREFIX)) {
      return ScannedPairingBootstrap(parsePairingBootstrap(value, now), storeNetwork = null)
    }
    // This cap covers the whole edge payload, Wi-Fi segments included, before any decoding.
    if (value.length > MAX_STORE_NETWORK_QR_CHARS) {
      throw IllegalArgumentException("QR_PAYLOAD_TOO_LARGE")
    }
    // The expected shape after the prefix is ssid.passphrase.pairing, each part base64url.
    // Base64url never contains a dot, so splitting cannot cut a segment. A fourth segment or an
    // empty one is rejected.
    val segments = value.removePrefix(STORE_NETWORK_QR_PREFIX).split('.')
    if (segments.size != 3 || segments.any(String::isBlank)) {
      throw IllegalArgumentException("QR_PAYLOAD_INVALID")
    }
    // A segment that is not valid base64url becomes QR_PAYLOAD_INVALID. Bytes that are not valid
    // UTF-8 do not throw; they decode to replacement characters, which the Wi-Fi checks below then
    // judge.
    val ssid = try {
      base64UrlDecode(segments[0]).toString(Charsets.UTF_8)
    } catch (e: Exception) {
      throw IllegalArgumentException("QR_PAYLOAD_INVALID")
    }
    val passphrase = try {
      base64UrlDecode(segments[1]).toString(Charsets.UTF_8)
    } catch (e: Exception) {
      throw IllegalArgumentException("QR_PAYLOAD_INVALID")
    }
    // SSID is limited to 32 UTF-8 bytes, not characters. The passphrase must be 8 to 63 printable
    // ASCII characters (codes 32..126), the WPA passphrase limits. Example: a 12-syllable Hangul
    // SSID is 36 UTF-8 bytes and fails.
    if (
      ssid.isBlank() || ssid.toByteArray(Charsets.UTF_8).size > 32 ||
      passphrase.length !in 8..63 || passphrase.any { it.code !in 32..126 }
    ) {
      throw IllegalArgumentException("STORE_WIFI_INVALID")
    }
    // The pairing segment is re-prefixed as v2, so edge codes carry only v2 pairing data, and the
    // 512-character v2 cap applies to the rebuilt string.
    return ScannedPairingBootstrap(
      pairing = parsePairingBootstrap("$PAIRING_QR_V2_PREFIX${segments[2]}", now),
      storeNetwork = StoreNetwork(ssid = ssid, passphrase = passphrase)
    )
  }

  /**
   * A v1 payload is base64url JSON with metadata, an 8-digit code, a grant expiry, a nested hub
   * offer string and the hub fingerprint. Undecodable or non-JSON text becomes QR_PAYLOAD_INVALID,
   * while a missing field later raises JSONException from its get call.
   */
  private fun parsePairingBootstrapV1(value: String, now: Instant): PairingBootstrap {
    val encoded = value.removePrefix(PAIRING_QR_V1_PREFIX)
    val json = try {
      JSONObject(base64UrlDecode(encoded).toString(Charsets.UTF_8))
    } catch (e: Exception) {
      throw IllegalArgumentException("QR_PAYLOAD_INVALID")
    }
    if (json.getInt("version") != 1) throw IllegalArgumentException("QR_PAYLOAD_INVALID")
    if (json.getString("type") != PAIRING_QR_TYPE) throw IllegalArgumentException("QR_PAYLOAD_INVALID")
    // optBoolean defaults make both flags fail closed: a missing syntheticDataOnly reads as false
    // and is rejected, and a missing realCustomerDataAllowed reads as false and is accepted.
    if (!json.optBoolean("syntheticDataOnly", false)) throw IllegalArgumentException("SYNTHETIC_ONLY_REQUIRED")
    if (json.optBoolean("realCustomerDataAllowed", false)) {
      throw IllegalArgumentException("REAL_CUSTOMER_DATA_DENIED")
    }
    val pairingCode = json.getString("pairingCode").trim()
    // Exactly eight digits after trimming; Java's \d matches only 0-9 by default, so "1234 5678"
    // or full-width digits are rejected.
    if (!pairingCode.matches(Regex("^\\d{8}$"))) {
      throw IllegalArgumentException("INVALID_PAIRING_CODE")
    }
    val grantExpiresAt = json.getString("expiresAt").trim()
    // The grant expiry is checked before the offer is parsed, so an expired QR reports
    // PAIRING_CODE_EXPIRED even when its offer is malformed.
    if (isGrantExpired(grantExpiresAt, now)) throw IllegalArgumentException("PAIRING_CODE_EXPIRED")
    val offer = parsePairingOffer(json.getString("offer"))
    // Both sides pass through normalizeFingerprint, so prefix case and spaces cannot cause a
    // mismatch; any other difference is FINGERPRINT_MISMATCH.
    val hubSpkiSha256 = normalizeFingerprint(json.getString("hubSpkiSha256"))
    if (hubSpkiSha256 != offer.spkiSha256) throw IllegalArgumentException("FINGERPRINT_MISMATCH")
    // Grant and offer expiry must be the identical string, not merely the same instant, so two
    // spellings of one instant are rejected.
    if (grantExpiresAt != offer.expiresAt) throw IllegalArgumentException("QR_PAYLOAD_INVALID")
    if (isGrantExpired(offer.expiresAt, now)) throw IllegalArgumentException("PAIRING_CODE_EXPIRED")
    return PairingBootstrap(offer, pairingCode, hubSpkiSha256, grantExpiresAt)
  }

  /**
   * Parses the compact v2 JSON. The code reads the key v as the version, e as the endpoint, r as
   * the realm, s as the SPKI digest, i as the code id, c as the pairing code, x as the expiry in
   * epoch seconds and d as the synthetic marker.
   */
  private fun parsePairingBootstrapV2(value: String, now: Instant): PairingBootstrap {
    // Checked on the whole prefixed string; inputs from parsePairingBootstrap already passed the
    // 8192 cap, so this is the tighter limit for v2.
    if (value.length > MAX_PAIRING_QR_V2_CHARS) throw IllegalArgumentException("QR_PAYLOAD_TOO_LARGE")
    val encoded = value.removePrefix(PAIRING_QR_V2_PREFIX)
    val json = try {
      JSONObject(base64UrlDecode(encoded).toString(Charsets.UTF_8))
    } catch (e: Exception) {
      throw IllegalArgumentException("QR_PAYLOAD_INVALID")
    }
    val fields = setOf("v", "e", "r", "s", "i", "c", "x", "d")
    // The key set must match exactly: a missing or additional key rejects the payload.
    if (json.keys().asSequence().toSet() != fields) throw IllegalArgumentException("QR_PAYLOAD_INVALID")
    if (json.getInt("v") != 2) throw IllegalArgumentException("QR_PAYLOAD_INVALID")
    if (json.getInt("d") != 1) throw IllegalArgumentException("SYNTHETIC_ONLY_REQUIRED")
    // The endpoint must pass validatePairingEndpoint: https, private or loopback IPv4 host,
    // explicit port, and no path, query, fragment or user info.
    val endpoint = validatePairingEndpoint(URI(json.getString("e")))
    val realmId = json.getString("r").trim()
    // The realm is demo- plus 1 to 64 letters, digits, underscores or hyphens; v1 offers only
    // require the demo- prefix.
    if (!realmId.matches(Regex("^demo-[A-Za-z0-9_-]{1,64}$"))) {
      throw IllegalArgumentException("DEMO_REALM_REQUIRED")
    }
    // s carries the bare 43-character digest, which gains the sha256: prefix so it compares with
    // values from spkiSha256.
    val hubSpkiSha256 = normalizeSpkiSha256Digest(json.getString("s"))
    val codeId = json.getString("i").trim()
    if (!codeId.matches(Regex("^pair_[A-Za-z0-9_-]{1,128}$"))) {
      throw IllegalArgumentException("PAIRING_CODE_INVALID")
    }
    val pairingCode = json.getString("c").trim()
    if (!pairingCode.matches(Regex("^\\d{8}$"))) throw IllegalArgumentException("INVALID_PAIRING_CODE")
    // Window check: with now at epoch second 1000, x = 1000 is expired, x = 1360 is accepted, and
    // x = 1361 is invalid because it passes now plus 360.
    val expiresAtInstant = Instant.ofEpochSecond(json.getLong("x"))
    if (!expiresAtInstant.isAfter(now)) throw IllegalArgumentException("PAIRING_CODE_EXPIRED")
    if (expiresAtInstant.isAfter(now.plusSeconds(MAX_PAIRING_QR_V2_TTL_SECONDS))) {
      throw IllegalArgumentException("QR_PAYLOAD_INVALID")
    }
    // Stored as Instant.toString text, so the bootstrap and the v2 bodies carry an ISO-8601 string
    // rather than epoch seconds.
    val expiresAt = expiresAtInstant.toString()
    // v2 carries no offer string or certificate. raw is empty and certDerBase64 is null, so
    // certificate() throws PAIRING_CERTIFICATE_REQUIRED for these offers, and only the SPKI digest
    // identifies the hub.
    val offer = PairingOffer(
      raw = "",
      pairingVersion = 2,
      version = 1,
      endpoint = endpoint,
      realmId = realmId,
      certDerBase64 = null,
      spkiSha256 = hubSpkiSha256,
      codeId = codeId,
      expiresAt = expiresAt,
      syntheticDataOnly = true
    )
    return PairingBootstrap(offer, pairingCode, hubSpkiSha256, expiresAt)
  }

  /**
   * Decodes a v1 hub offer after removing an optional bc-hub-v1. prefix and then trimming. Unlike
   * the QR parsers, it does not remap decoder and JSON errors; they propagate as thrown.
   */
  fun parsePairingOffer(raw: String): PairingOffer {
    val encoded = raw.removePrefix("bc-hub-v1.").trim()
    val json = JSONObject(base64UrlDecode(encoded).toString(Charsets.UTF_8))
    if (json.getInt("version") != 1) throw IllegalArgumentException("PAIRING_OFFER_INVALID")
    val endpoint = URI(json.getString("endpoint"))
    if (endpoint.scheme != "https") throw IllegalArgumentException("HTTPS_REQUIRED")
    // The host must be a dotted private or loopback IPv4 literal. A hostname or absent host fails.
    // Unlike validatePairingEndpoint, port, path and query are not checked here.
    if (!isPrivateOrLoopbackIpv4(endpoint.host.orEmpty())) {
      throw IllegalArgumentException("PRIVATE_IPV4_REQUIRED")
    }
    val realmId = json.getString("realmId")
    if (!realmId.startsWith("demo-")) throw IllegalArgumentException("DEMO_REALM_REQUIRED")
    if (!json.optBoolean("syntheticDataOnly", false)) throw IllegalArgumentException("SYNTHETIC_ONLY_REQUIRED")
    if (json.optBoolean("realCustomerDataAllowed", false)) {
      throw IllegalArgumentException("REAL_CUSTOMER_DATA_DENIED")
    }
    // raw keeps the caller's string unchanged, prefix included, while spkiSha256 is normalized
    // through normalizeFingerprint.
    return PairingOffer(
      raw = raw,
      pairingVersion = 1,
      version = json.getInt("version"),
      endpoint = endpoint,
      realmId = realmId,
      certDerBase64 = json.getString("certDerBase64"),
      spkiSha256 = normalizeFingerprint(json.getString("spkiSha256")),
      codeId = json.getString("codeId"),
      expiresAt = json.getString("expiresAt"),
      syntheticDataOnly = json.getBoolean("syntheticDataOnly")
    )
  }

  /**
   * v1 registration body. The caller supplies the raw offer string and the fingerprint it
   * displayed; that fingerprint is normalized but not compared with offer.spkiSha256 here.
   */
  fun buildPairRegisterBody(
    rawOffer: String,
    offer: PairingOffer,
    pairingCode: String,
    publicKeyPem: String,
    displayedHubFingerprint: String,
    name: String
  ): JSONObject {
    if (!pairingCode.matches(Regex("^\\d{8}$"))) throw IllegalArgumentException("PAIRING_CODE_INVALID")
    return JSONObject()
      .put("offer", rawOffer)
      .put("codeId", offer.codeId)
      .put("pairingCode", pairingCode)
      .put("publicKeyPem", publicKeyPem)
      .put("displayedHubFingerprint", normalizeFingerprint(displayedHubFingerprint))
      .put("platform", "android")
      .put("name", name)
  }

  /**
   * v2 registration body, built only from a v2 offer. Endpoint, realm, digest, code id and expiry
   * echo what the QR carried, and the synthetic flags are fixed.
   */
  fun buildPairRegisterBodyV2(
    offer: PairingOffer,
    pairingCode: String,
    publicKeyPem: String,
    name: String,
    deviceId: String? = null
  ): JSONObject {
    if (offer.pairingVersion != 2) throw IllegalArgumentException("QR_PAYLOAD_INVALID")
    if (!pairingCode.matches(Regex("^\\d{8}$"))) {
      throw IllegalArgumentException("PAIRING_CODE_INVALID")
    }
    val body = JSONObject()
      .put("version", 2)
      .put("endpoint", offer.endpoint.toString())
      .put("realmId", offer.realmId)
      .put("hubSpkiSha256", offer.spkiSha256)
      .put("codeId", offer.codeId)
      .put("pairingCode", pairingCode)
      .put("publicKeyPem", publicKeyPem)
      .put("expiresAt", offer.expiresAt)
      .put("platform", "android")
      .put("name", name)
      .put("syntheticDataOnly", true)
      .put("realCustomerDataAllowed", false)
    // deviceId is optional: when null the key is omitted; when given it must be dev_ plus 8 to 128
    // letters, digits, underscores or hyphens, or INVALID_DEVICE is thrown.
    if (deviceId != null) {
      if (!deviceId.matches(Regex("^dev_[A-Za-z0-9_-]{8,128}$"))) {
        throw IllegalArgumentException("INVALID_DEVICE")
      }
      body.put("deviceId", deviceId)
    }
    return body
  }

  /**
   * Payload a recovery signature covers. It binds the profile's realm, store and device, the new
   * hub digest from the offer and the previous one from the profile, the key fingerprint, code id,
   * expiry and a caller nonce. buildDeviceRecoveryBody rebuilds it from its own arguments, so
   * signer and sender must pass identical values.
   */
  fun buildDeviceRecoveryProof(
    offer: PairingOffer,
    profile: DeviceProfile,
    publicKeyFingerprint: String,
    nonce: String
  ): JSONObject = JSONObject()
    .put("version", 1)
    .put("type", "body-conditioner.device-recovery-registration")
    .put("realmId", profile.realmId)
    .put("storeId", profile.storeId)
    .put("deviceId", profile.deviceId)
    .put("hubSpkiSha256", offer.spkiSha256)
    .put("previousHubSpkiSha256", profile.spkiSha256)
    .put("publicKeyFingerprint", publicKeyFingerprint)
    .put("codeId", offer.codeId)
    .put("expiresAt", offer.expiresAt)
    .put("nonce", nonce)

  /**
   * Builds the recovery registration body that carries the signed recovery proof.
   */
  fun buildDeviceRecoveryBody(
    offer: PairingOffer,
    pairingCode: String,
    profile: DeviceProfile,
    publicKeyPem: String,
    publicKeyFingerprint: String,
    nonce: String,
    proofSignature: String,
    name: String
  ): JSONObject {
    // Recovery accepts only v2 offers and only within the realm the device was paired into; an
    // offer for another realm is REALM_MISMATCH before anything is built.
    if (offer.pairingVersion != 2) throw IllegalArgumentException("QR_PAYLOAD_INVALID")
    if (offer.realmId != profile.realmId) throw IllegalArgumentException("REALM_MISMATCH")
    if (!pairingCode.matches(Regex("^\\d{8}$"))) {
      throw IllegalArgumentException("PAIRING_CODE_INVALID")
    }
    // proofSignature is expected bare; the p256-sha256: prefix is added when the body is written.
    return JSONObject()
      .put("version", 1)
      .put("endpoint", offer.endpoint.toString())
      .put("realmId", offer.realmId)
      .put("hubSpkiSha256", offer.spkiSha256)
      .put("codeId", offer.codeId)
      .put("pairingCode", pairingCode)
      .put("expiresAt", offer.expiresAt)
      .put("deviceId", profile.deviceId)
      .put("publicKeyPem", publicKeyPem)
      .put("platform", "android")
      .put("name", name)
      .put(
        "proof",
        JSONObject().put(
          "payload",
          buildDeviceRecoveryProof(offer, profile, publicKeyFingerprint, nonce)
        )
      )
      .put("proofSignature", "p256-sha256:$proofSignature")
      .put("syntheticDataOnly", true)
      .put("realCustomerDataAllowed", false)
  }

  /**
   * Turns a hub login response into a public result. The attribution grant must be scoped to this
   * device, realm and store and carry one of three roles; any other role, empty included, is
   * ROLE_NOT_ALLOWED.
   */
  fun buildAuthPublicResult(response: JSONObject, profile: DeviceProfile): JSONObject {
    val grant = attributionGrant(response)
    validateGrantScope(
      "ATTRIBUTION_GRANT_SCOPE_MISMATCH", grant.deviceId, grant.realmId, grant.storeId, profile
    )
    if (grant.role !in setOf("therapist", "director", "hq")) {
      throw IllegalArgumentException("ROLE_NOT_ALLOWED")
    }
    // storeId is taken from the grant, but after the scope check it equals profile.storeId.
    return JSONObject()
      .put("authenticated", true)
      .put("deviceId", profile.deviceId)
      .put("realmId", profile.realmId)
      .put("storeId", grant.storeId)
      .put("actorId", grant.actorId)
      .put("role", grant.role)
      .put("attributionAuthGrantId", grant.attributionAuthGrantId)
      .put("expiresAt", grant.expiresAt)
      .put("syntheticDataOnly", true)
  }

  /**
   * Extracts the request grant. With a profile, the grant's device, realm and store must match it
   * (REQUEST_GRANT_SCOPE_MISMATCH); without one, no scope is checked.
   */
  fun requestGrant(response: JSONObject, profile: DeviceProfile? = null): RequestGrant {
    val json = response.getJSONObject("requestGrant")
    if (profile != null) {
      validateGrantScope(
        "REQUEST_GRANT_SCOPE_MISMATCH",
        json.getString("deviceId"),
        json.getString("realmId"),
        json.getString("storeId"),
        profile
      )
    }
    return RequestGrant(
      authGrantId = json.getString("authGrantId"),
      expiresAt = json.getString("expiresAt")
    )
  }

  /**
   * Maps the response's staffId to actorId. expiresAt uses optString, so a missing value becomes
   * an empty string, which isGrantExpired reports as expired; every other field is required and
   * throws JSONException when absent.
   */
  fun attributionGrant(response: JSONObject): AttributionGrant {
    val json = response.getJSONObject("attributionGrant")
    return AttributionGrant(
      actorId = json.getString("staffId"),
      attributionAuthGrantId = json.getString("authGrantId"),
      expiresAt = json.optString("expiresAt"),
      role = json.getString("role"),
      deviceId = json.getString("deviceId"),
      realmId = json.getString("realmId"),
      storeId = json.getString("storeId")
    )
  }

  fun buildLocalResumeBody(
    profile: DeviceProfile,
    authorization: LocalOfflineAuthorization
  ): JSONObject {
    // Each of the three identity checks throws the same INVALID_OFFLINE_AUTHORIZATION, so the code
    // does not reveal which field differed.
    if (authorization.deviceId != profile.deviceId) {
      throw IllegalArgumentException("INVALID_OFFLINE_AUTHORIZATION")
    }
    if (authorization.realmId != profile.realmId) {
      throw IllegalArgumentException("INVALID_OFFLINE_AUTHORIZATION")
    }
    if (authorization.storeId != profile.storeId) {
      throw IllegalArgumentException("INVALID_OFFLINE_AUTHORIZATION")
    }
    return JSONObject()
      .put("contractVersion", CONTRACT_VERSION)
      .put("realmId", profile.realmId)
      .put("deviceId", profile.deviceId)
      .put("storeId", profile.storeId)
      .put("staffId", authorization.staffId)
      .put("offlineAuthorizationId", authorization.id)
      .put("resumeSecret", authorization.resumeSecret)
      .put("syntheticDataOnly", true)
  }

  /**
   * Accepts a local resume only when the request grant is scoped to this
   * paired device/realm/store and the actor matches the offline authorization.
   */
  fun validateLocalResumeResponse(
    response: JSONObject,
    profile: DeviceProfile,
    authorization: LocalOfflineAuthorization
  ): RequestGrant {
    // Scope is checked first, so a grant for another device fails with
    // REQUEST_GRANT_SCOPE_MISMATCH before any actor check runs.
    val grant = requestGrant(response, profile)
    val actor = response.getJSONObject("actor")
    // The actor must be authenticated, match the authorization's staff id and role, belong to this
    // store and come through paired-native-pin; a missing source reads as empty and fails.
    if (!actor.optBoolean("authenticated", false)) {
      throw IllegalArgumentException("INVALID_OFFLINE_AUTHORIZATION")
    }
    if (actor.getString("id") != authorization.staffId) {
      throw IllegalArgumentException("INVALID_OFFLINE_AUTHORIZATION")
    }
    if (actor.getString("role") != authorization.role) {
      throw IllegalArgumentException("INVALID_OFFLINE_AUTHORIZATION")
    }
    if (actor.getString("storeId") != profile.storeId) {
      throw IllegalArgumentException("INVALID_OFFLINE_AUTHORIZATION")
    }
    if (actor.optString("authorizationSource") != "paired-native-pin") {
      throw IllegalArgumentException("INVALID_OFFLINE_AUTHORIZATION")
    }
    return grant
  }

  /**
   * Operations are validated before the body exists, so a rejected batch never yields a body. A
   * negative lastPulledServerSeq is sent as 0, and syncRequestId is added only when present and
   * well formed.
   */
  fun buildSyncPushBody(
    profile: DeviceProfile,
    requestActorId: String,
    requestAuthGrantId: String,
    lastPulledServerSeq: Long,
    operations: JSONArray,
    syncRequestId: String? = null
  ): JSONObject {
    validateSyntheticSyncOperations(operations)
    val body = JSONObject()
      .put("contractVersion", CONTRACT_VERSION)
      .put("realmId", profile.realmId)
      .put("deviceId", profile.deviceId)
      .put("storeId", profile.storeId)
      .put("requestActorId", requestActorId)
      .put("requestAuthGrantId", requestAuthGrantId)
      .put("lastPulledServerSeq", lastPulledServerSeq.coerceAtLeast(0))
      .put("operations", operations)
    if (syncRequestId != null) {
      body.put("syncRequestId", validateSyncRequestId(syncRequestId))
    }
    return body
  }

  fun buildSyncPullBody(
    profile: DeviceProfile,
    requestActorId: String,
    requestAuthGrantId: String,
    cursor: JSONObject?,
    limit: Int,
    syncRequestProgress: JSONObject? = null
  ): JSONObject {
    // Start position: afterServerSeq wins, then nextAfterServerSeq, then 0, and a null cursor
    // gives 0. Example: {nextAfterServerSeq: 40} gives 40, while {afterServerSeq: 12,
    // nextAfterServerSeq: 40} gives 12.
    val afterServerSeq = cursor?.optLong("afterServerSeq", cursor.optLong("nextAfterServerSeq", 0)) ?: 0L
    // The watermark is a non-negative number when the cursor holds a non-null value, and an
    // explicit JSON null otherwise, so the key is always present.
    val highWatermark = if (cursor?.has("highWatermarkServerSeq") == true && !cursor.isNull("highWatermarkServerSeq")) {
      cursor.optLong("highWatermarkServerSeq", 0).coerceAtLeast(0)
    } else JSONObject.NULL
    // limit is clamped to 1..500, so 0 becomes 1 and 1000 becomes 500; afterServerSeq is clamped
    // at 0.
    val body = JSONObject()
      .put("contractVersion", CONTRACT_VERSION)
      .put("realmId", profile.realmId)
      .put("deviceId", profile.deviceId)
      .put("storeId", profile.storeId)
      .put("requestActorId", requestActorId)
      .put("requestAuthGrantId", requestAuthGrantId)
      .put("afterServerSeq", afterServerSeq.coerceAtLeast(0))
      .put("limit", limit.coerceIn(1, 500))
      .put("highWatermarkServerSeq", highWatermark)
    if (syncRequestProgress != null) {
      body.put("syncRequestProgress", validateSyncRequestProgress(syncRequestProgress))
    }
    return body
  }

  /**
   * Allows 1 to 160 characters from the URI unreserved set: ASCII letters, digits, - . _ ~. The
   * char ranges are ASCII only, so accented letters fail. Valid input is returned unchanged.
   */
  private fun validateSyncRequestId(raw: String): String {
    val safe = raw.length in 1..160 && raw.all {
      it in 'A'..'Z' || it in 'a'..'z' || it in '0'..'9' ||
        it == '-' || it == '.' || it == '_' || it == '~'
    }
    if (!safe) throw IllegalArgumentException("INVALID_REQUEST")
    return raw
  }

  private fun validateSyncRequestProgress(raw: JSONObject): JSONObject {
    // Reject a malformed acknowledgement before it is signed and sent.
    val allowed = setOf(
      "requestId",
      "phase",
      "pendingCount",
      "failedCount",
      "receivedCount",
      "appliedThroughServerSeq",
      "applyStatus"
    )
    // Exactly these seven keys; a missing or extra key is rejected.
    if (raw.keys().asSequence().toSet() != allowed) throw IllegalArgumentException("INVALID_REQUEST")
    val phase = raw.getString("phase")
    val applyStatus = raw.getString("applyStatus")
    if (phase !in setOf("received", "completed") || applyStatus !in setOf("success", "failed")) {
      throw IllegalArgumentException("INVALID_REQUEST")
    }
    // Each count must be a JSON number, not a numeric string, and an integral value from 0 up to
    // 9.007199254740991E15. Example: 3 and 3.0 pass, while 2.5, -1 and "3" fail.
    listOf("pendingCount", "failedCount", "receivedCount", "appliedThroughServerSeq").forEach { key ->
      val value = raw.get(key) as? Number ?: throw IllegalArgumentException("INVALID_REQUEST")
      val number = value.toDouble()
      if (
        number.isNaN() || number.isInfinite() || number < 0 ||
        number > 9.007199254740991E15 || number != kotlin.math.floor(number)
      ) {
        throw IllegalArgumentException("INVALID_REQUEST")
      }
    }
    // Returns a new object parsed from the canonical serialization, so later changes to the
    // caller's object do not reach it; requestId is re-put after passing the sync request id
    // rules.
    return JSONObject(canonicalJson(raw)).put("requestId", validateSyncRequestId(raw.getString("requestId")))
  }

  fun buildStaffDirectoryBody(
    profile: DeviceProfile,
    unpairConfirmationPending: Boolean = false,
    networkCleanupPending: Boolean = false
  ): JSONObject {
    // Pending states are checked before the profile, Wi-Fi cleanup first, so its code wins when
    // several conditions hold.
    if (networkCleanupPending) throw IllegalArgumentException("STORE_WIFI_SUGGESTION_CLEANUP_FAILED")
    if (unpairConfirmationPending) throw IllegalArgumentException("UNPAIR_CONFIRMATION_PENDING")
    // A usable profile has a demo- realm and non-blank device and store ids.
    if (!profile.realmId.startsWith("demo-") || profile.deviceId.isBlank() || profile.storeId.isBlank()) {
      throw IllegalArgumentException("PROFILE_INCOMPLETE")
    }
    return JSONObject()
      .put("contractVersion", CONTRACT_VERSION)
      .put("realmId", profile.realmId)
      .put("deviceId", profile.deviceId)
      .put("storeId", profile.storeId)
      .put("syntheticDataOnly", true)
      .put("realCustomerDataAllowed", false)
  }

  fun buildEditSessionBody(
    profile: DeviceProfile,
    requestAuthGrantId: String,
    request: JSONObject
  ): JSONObject {
    // The request is validated, then embedded as given under request, while the scope fields come
    // from the profile.
    validateEditSessionRequest(request)
    return JSONObject()
      .put("contractVersion", CONTRACT_VERSION)
      .put("realmId", profile.realmId)
      .put("deviceId", profile.deviceId)
      .put("storeId", profile.storeId)
      .put("requestAuthGrantId", requestAuthGrantId)
      .put("request", request)
      .put("syntheticDataOnly", true)
      .put("realCustomerDataAllowed", false)
  }

  fun buildAndroidPackageStatusBody(
    profile: DeviceProfile,
    requestActorId: String,
    requestAuthGrantId: String
  ): JSONObject = JSONObject()
    .put("contractVersion", CONTRACT_VERSION)
    .put("realmId", profile.realmId)
    .put("deviceId", profile.deviceId)
    .put("storeId", profile.storeId)
    .put("requestActorId", requestActorId)
    .put("requestAuthGrantId", requestAuthGrantId)
    .put("syntheticDataOnly", true)
    .put("realCustomerDataAllowed", false)

  fun buildAndroidPackageChunkBody(
    profile: DeviceProfile,
    requestActorId: String,
    requestAuthGrantId: String,
    packageId: String,
    versionCode: Long,
    index: Long
  ): JSONObject {
    // Only these two application ids may be fetched; any other is ANDROID_UPDATE_PACKAGE_MISMATCH
    // before a body is built.
    if (packageId != "kr.co.branonia.charting.demo.debug" &&
      packageId != "kr.co.branonia.charting.demo"
    ) {
      throw IllegalArgumentException("ANDROID_UPDATE_PACKAGE_MISMATCH")
    }
    // versionCode must be positive; index must be non-negative, so 0 is allowed.
    if (versionCode <= 0) throw IllegalArgumentException("ANDROID_UPDATE_VERSION_INVALID")
    if (index < 0) throw IllegalArgumentException("ANDROID_UPDATE_CHUNK_INVALID")
    return JSONObject()
      .put("contractVersion", CONTRACT_VERSION)
      .put("realmId", profile.realmId)
      .put("deviceId", profile.deviceId)
      .put("storeId", profile.storeId)
      .put("requestActorId", requestActorId)
      .put("requestAuthGrantId", requestAuthGrantId)
      .put("packageId", packageId)
      .put("versionCode", versionCode)
      .put("index", index)
      .put("limit", ANDROID_PACKAGE_CHUNK_BYTES)
      .put("syntheticDataOnly", true)
      .put("realCustomerDataAllowed", false)
  }

  /**
   * Unlike the other builders, this body has no contractVersion, storeId or synthetic flags, and
   * the PIN is written exactly as passed.
   */
  fun buildUnpairBody(
    profile: DeviceProfile,
    staffId: String,
    pin: String,
    reason: String
  ): JSONObject = JSONObject()
    .put("realmId", profile.realmId)
    .put("deviceId", profile.deviceId)
    .put("staffId", staffId)
    .put("pin", pin)
    .put("reason", reason)

  /**
   * Request descriptor: method is fixed to POST, the realm goes under requestRealmId, and
   * bodySha256 is computed here from body. A body changed after this call no longer matches its
   * digest. Nonce, timestamp and signature come from the caller.
   */
  fun buildSignedRequest(
    profile: DeviceProfile,
    path: String,
    body: JSONObject,
    nonce: String,
    timestamp: String,
    signature: String
  ): JSONObject = JSONObject()
    .put("deviceId", profile.deviceId)
    .put("requestRealmId", profile.realmId)
    .put("nonce", nonce)
    .put("timestamp", timestamp)
    .put("method", "POST")
    .put("path", path)
    .put("bodySha256", bodySha256(body))
    .put("signature", signature)

  /**
   * Seven name:value lines in fixed order joined by single newlines with no trailing newline, for
   * example ending in bodySha256:sha256:<digest>. The realm line is named realmId, although
   * buildSignedRequest stores it as requestRealmId, so callers must pass the same values to both.
   */
  fun canonicalSignedRequest(
    deviceId: String,
    realmId: String,
    nonce: String,
    timestamp: String,
    method: String,
    path: String,
    bodySha256: String
  ): String = listOf(
    "deviceId:$deviceId",
    "realmId:$realmId",
    "nonce:$nonce",
    "timestamp:$timestamp",
    "method:$method",
    "path:$path",
    "bodySha256:$bodySha256"
  ).joinToString("\n")

  /**
   * Pairs a descriptor with its body; the body here must be the one whose digest the descriptor
   * holds.
   */
  fun signedEnvelope(request: JSONObject, body: JSONObject): JSONObject = JSONObject()
    .put("request", request)
    .put("body", body)

  /**
   * SHA-256 over the UTF-8 bytes of canonicalJson(body), encoded as unpadded base64url with a
   * sha256: prefix; equal content in any key order gives the same digest.
   */
  fun bodySha256(body: JSONObject): String {
    val canonical = canonicalJson(body)
    return "sha256:" + sha256Base64Url(canonical.toByteArray(Charsets.UTF_8))
  }

  /**
   * Canonical JSON used for body hashes. Recursive key sorting keeps the
   * output independent of JSONObject's map order.
   */
  fun canonicalJson(value: Any?): String = when (value) {
    // Both Kotlin null and JSONObject.NULL print as null. Arrays keep element order, object keys
    // are sorted by String natural order at every depth, and any other type falls back to its
    // quoted toString.
    null, JSONObject.NULL -> "null"
    is Boolean -> value.toString()
    is Number -> canonicalNumber(value)
    is String -> EcmaCanonicalJson.quote(value)
    is JSONArray -> (0 until value.length()).joinToString(prefix = "[", postfix = "]", separator = ",") {
      canonicalJson(value.opt(it))
    }
    is JSONObject -> value.keys().asSequence().sorted().joinToString(prefix = "{", postfix = "}", separator = ",") { key ->
      "${EcmaCanonicalJson.quote(key)}:${canonicalJson(value.opt(key))}"
    }
    else -> EcmaCanonicalJson.quote(value.toString())
  }

  /**
   * SHA-256 fingerprint of the certificate's encoded public key (SPKI).
   */
  fun spkiSha256(certificate: X509Certificate): String =
    "sha256:" + sha256Base64Url(certificate.publicKey.encoded)

  /**
   * Returns the normalized code when it is one of the fixed allowlisted
   * audit/error codes, otherwise null.
   */
  fun allowlistedErrorCode(errorCode: String): String? {
    // Trimmed and uppercased with Locale.ROOT, so matching does not depend on the device language.
    // Example: " qr_payload_invalid " returns QR_PAYLOAD_INVALID, while an unlisted code returns
    // null.
    val normalized = errorCode.trim().uppercase(Locale.ROOT)
    return when (normalized) {
      "AUTHORITY_RECOVERY_REVIEW_REQUIRED", "QR_SCAN_CANCELLED", "PAIRING_PERMISSION_SECURITY",
      "SYNC_PUSH_FAILED", "HQ_STORE_TRIAL_DIRECTOR_REQUIRED", "LAN_APPROVAL_INVALID_ACTION",
      "BENEFIT_CUSTOMER_NOT_READY", "BENEFIT_SOURCE_REQUIRED", "STORE_WIFI_TIMEOUT",
      "HQ_STORE_TRIAL_INVALID", "UNPAIR_CONFIRMATION_PENDING", "LAN_APPROVAL_BOOTSTRAP_MISMATCH",
      "LAN_APPROVAL_INVALID_SIGNATURE", "HQ_SOURCE_AUTHORITY_CHANGED", "APPOINTMENT_DEPENDENCY_PENDING",
      "APPOINTMENT_EXCHANGE_FAILED", "PAIRING_CODE_EXPIRED", "INVALID_OFFLINE_AUTHORIZATION",
      "ANDROID_TRIAL_DEVICE_CHANGED", "PAIRING_PERMISSION_PERMANENTLY_DENIED", "STAFF_DIRECTORY_FAILED",
      "LEASE_NOT_FOUND", "ANDROID_UPDATE_HASH_MISMATCH", "LAN_APPROVAL_ALREADY_COMPLETED",
      "ANDROID_INSTALL_STORAGE_CHANGED", "LAN_APPROVAL_NOT_OPEN", "INVALID_APPOINTMENT_REQUEST",
      "HQ_STORE_TRIAL_STALE", "ANDROID_TRIAL_SELECTION_CHANGED", "LAN_APPROVAL_SECRET_EARLY",
      "DEVICE_SECURITY_FAILED", "BLUETOOTH_GATT_SERVICE_FAILED", "FINGERPRINT_INVALID",
      "APPOINTMENT_PAGE_EXPIRED", "AUTH_GRANT_EXPIRED", "APPOINTMENT_QUEUE_ORIGINAL_CHANGED",
      "BENEFIT_SERVICE_UNAVAILABLE", "ANDROID_TRIAL_CLOSED", "APPOINTMENT_QUEUE_SCOPE_MISMATCH",
      "WIFI_REQUIRED", "INVALID_REQUEST", "ANDROID_INSTALL_SIGNER_CHANGED",
      "PAIRING_IN_PROGRESS", "QR_SCANNER_UNAVAILABLE", "LAN_APPROVAL_INVALID_KEY",
      "LAN_APPROVAL_CANDIDATE_NOT_FOUND", "ANDROID_UPDATE_CURRENT_SIGNER_MISMATCH", "BENEFIT_QUEUE_ATTEMPT_CHANGED",
      "STORE_WIFI_PERMISSION_PERMANENTLY_DENIED", "ANDROID_UPDATE_CHUNK_INVALID", "LAN_APPROVAL_SESSION_MISMATCH",
      "LAN_APPROVAL_REALM_MISMATCH", "PAIRING_CODE_LOCKED", "BENEFIT_CURRENT_SESSION_REQUIRED",
      "LAN_APPROVAL_INVALID_REQUEST", "APPOINTMENT_SNAPSHOT_TOO_LARGE", "APPOINTMENT_OPERATION_TOO_LARGE",
      "ANDROID_UPDATE_TRIAL_SELECTION_CHANGED", "LAN_APPROVAL_CANCELLED", "ANDROID_INSTALL_RESTART_REQUIRED",
      "ANDROID_UPDATE_TRANSFER_IN_PROGRESS", "BENEFIT_REQUEST_TOO_LARGE", "ANDROID_INSTALL_FORMATS_CHANGED",
      "BENEFIT_RESPONSE_TOO_LARGE", "BENEFIT_QUEUE_STORAGE_INVALID", "LAN_APPROVAL_COMMIT_MISMATCH",
      "BENEFIT_SESSION_CHANGED", "PROFILE_INCOMPLETE", "HUB_UNREACHABLE",
      "ANDROID_INSTALL_DEVICE_CHANGED", "BLUETOOTH_GATT_PAYLOAD_FAILED", "LAN_APPROVAL_TRANSCRIPT_MISMATCH",
      "DEVICE_RECOVERY_IDENTITY_CONFLICT", "QR_PAYLOAD_INVALID", "BENEFIT_QUEUE_STORAGE_FAILED",
      "BENEFIT_QUEUE_ACK_INVALID", "INVALID_PAIRING_CODE", "STORE_WIFI_PERMISSION_REQUIRED",
      "HQ_STORE_TRIAL_PROOF_EXPIRED", "ANDROID_TRIAL_CANDIDATE_CHANGED", "INVALID_SESSION",
      "HQ_STORE_TRIAL_SIGNATURE_INVALID", "PERMISSION_SETTINGS_UNAVAILABLE", "LOCAL_AUTH_FAILED",
      "BENEFIT_REVIEW_CHANGED", "LAN_APPROVAL_EXPIRED", "STORE_WIFI_RUNTIME_PERMISSION_MISSING",
      "PAIRING_CODE_CANCELLED", "ANDROID_UPDATE_PACKAGE_MISMATCH", "ANDROID_TRIAL_CONFIGURATION_REQUIRED",
      "ANDROID_INSTALL_CANDIDATE_OBSERVED", "ANDROID_RUNTIME_CONTEXT_CHANGED", "RECOVERY_PROFILE_INVALID",
      "APPOINTMENT_QUEUE_ACK_INVALID", "STORE_WIFI_MANIFEST_PERMISSION_MISSING", "BENEFIT_EXCHANGE_FAILED",
      "STORE_WIFI_REJECTED", "LAN_APPROVAL_INVALID_NONCE", "LAN_APPROVAL_INVALID_STATE",
      "LOGOUT_PENDING", "DEVICE_NOT_FOUND", "BENEFIT_SOURCE_CHANGED",
      "BENEFIT_QUEUE_CAPACITY_REACHED", "LOCAL_NETWORK_PERMISSION_REQUIRED", "REQUEST_EXPIRED",
      "SYNC_PULL_FAILED", "BENEFIT_RESPONSE_INVALID", "ROLE_NOT_ALLOWED",
      "BLUETOOTH_GATT_AUTHENTICATION_REQUIRED", "APPOINTMENT_QUEUE_STORAGE_AUTH_FAILED", "SIGNATURE_INVALID",
      "HQ_STORE_TRIAL_SCOPE_CHANGED", "LAN_APPROVAL_REJECTED", "ANDROID_TRIAL_CLIENT_FORMATS_REQUIRED",
      "LAN_APPROVAL_COMPARISON_REJECTED", "LAN_APPROVAL_SESSION_NOT_FOUND", "PAIRING_CODE_USED",
      "LOCAL_RESUME_FAILED", "STORE_WIFI_PERMISSION_DENIED", "LAN_APPROVAL_INVALID_TRANSCRIPT",
      "BLUETOOTH_GATT_PAYLOAD_INVALID", "HQ_STORE_PAID_CONFIRMATION_PENDING", "AUTH_SESSION_SUPERSEDED",
      "ANDROID_INSTALL_RECORD_UNAVAILABLE", "ANDROID_INSTALL_RECORD_INVALID", "STORE_WIFI_REQUEST_FAILED",
      "BENEFIT_DEVICE_AUTHORIZATION_REQUIRED", "REALM_MISMATCH", "DEVICE_REVOKED",
      "APPOINTMENT_AUTHOR_REQUIRED", "HQ_AUTHORITY_LINK_REQUIRED", "ANDROID_UPDATE_FAILED",
      "ANDROID_UPDATE_UNAVAILABLE", "INVALID_BENEFIT_REQUEST", "HQ_DIRECTORY_NOT_CONFIGURED",
      "APPOINTMENT_QUEUE_STORAGE_FAILED", "ANDROID_INSTALL_APK_CHANGED", "ANDROID_TRIAL_STORAGE_CHANGED",
      "ANDROID_TRIAL_INVALID_REQUEST", "BENEFIT_RESOLUTION_ID_REUSED", "LAN_APPROVAL_SPKI_MISMATCH",
      "ANDROID_TRIAL_OPERATION_CHANGED", "LAN_APPROVAL_INVALID_RESPONSE", "LAN_APPROVAL_FAILED",
      "SESSION_EXPIRED", "ANDROID_UPDATE_VERSION_INVALID", "APPOINTMENT_ITEM_TOO_LARGE",
      "ANDROID_UPDATE_TRIAL_EVIDENCE_INVALID", "INVALID_PIN", "LAN_APPROVAL_INVALID_MODE",
      "LAN_APPROVAL_NOT_READY", "STORE_WIFI_INVALID", "STORE_WIFI_PLATFORM_RESTRICTED",
      "HQ_STORE_TRIAL_INVALID_RESPONSE", "BENEFIT_RESOLUTION_AUTH_REQUIRED", "QR_PAYLOAD_TOO_LARGE",
      "LAN_APPROVAL_IN_PROGRESS", "INVALID_BENEFIT_RESOLUTION", "ANDROID_INSTALL_PREVIOUS_VERSION",
      "APPOINTMENT_AUTH_REQUIRED", "LAN_APPROVAL_ENDPOINT_MISMATCH", "ANDROID_TRIAL_UNAVAILABLE",
      "PAIRING_PERMISSION_DENIED", "MANAGE_STAFF_FAILED", "ANDROID_TRIAL_NOT_SELECTED",
      "INVALID_APPOINTMENT_RESPONSE", "BENEFIT_QUEUE_ORIGINAL_CHANGED", "DEVICE_SESSION_MISMATCH",
      "BLUETOOTH_GATT_CONNECT_FAILED", "APPOINTMENT_SERVICE_UNAVAILABLE", "APPOINTMENT_QUEUE_CAPACITY_REACHED",
      "STORE_WIFI_SECURITY", "BENEFIT_QUEUE_SCOPE_MISMATCH", "STORE_WIFI_SUGGESTION_CLEANUP_FAILED",
      "APPOINTMENT_QUEUE_ATTEMPT_CHANGED", "ANDROID_INSTALL_OBSERVATION_UNAVAILABLE", "PIN_LOCKED",
      "LOCAL_CREDENTIAL_UNAVAILABLE", "LAN_APPROVAL_ATTEMPT_SUPERSEDED", "ANDROID_UPDATE_TRIAL_FORMATS_MISMATCH",
      "STORE_WIFI_UNSUPPORTED", "BENEFIT_AUTHORIZATION_REQUIRED", "FINGERPRINT_MISMATCH",
      "DEVICE_RECOVERY_CONFIRMATION_REQUIRED", "HQ_SOURCE_DEVICE_CHANGED", "ANDROID_UPDATE_SIGNER_MISMATCH",
      "INVALID_AUTH_GRANT", "APPOINTMENT_PAGE_INVALID", "EDIT_SESSION_FAILED",
      "LEASE_CONFLICT", "ANDROID_UPDATE_INSTALL_PERMISSION_REQUIRED", "BENEFIT_QUEUE_STORAGE_AUTH_FAILED",
      "APPOINTMENT_QUEUE_STORAGE_INVALID", "LAN_APPROVAL_PROTOCOL_MISMATCH" -> normalized
      else -> null
    }
  }

  fun canonicalNumber(value: Number): String {
    return EcmaCanonicalJson.number(value)
  }

  /**
   * A 32-byte digest encodes to 43 unpadded base64url characters, the length required by
   * normalizeSpkiSha256Fingerprint and the v2 parser.
   */
  fun sha256Base64Url(bytes: ByteArray): String {
    val digest = MessageDigest.getInstance("SHA-256").digest(bytes)
    return base64Url(digest)
  }

  fun base64Url(bytes: ByteArray): String =
    Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)

  /**
   * Java's URL decoder accepts input with or without = padding and throws IllegalArgumentException
   * on characters outside the base64url alphabet, such as + or /.
   */
  fun base64UrlDecode(value: String): ByteArray = Base64.getUrlDecoder().decode(value)

  fun normalizeFingerprint(value: String): String {
    // Trims, removes ASCII spaces and forces a lowercase sha256: prefix without validating
    // content. Example: " SHA256: ab cd " becomes sha256:abcd, and abcd also becomes sha256:abcd.
    val compact = value.trim().replace(" ", "")
    return if (compact.startsWith("sha256:", ignoreCase = true)) "sha256:${compact.substringAfter(":")}" else "sha256:$compact"
  }

  /** Accepts only the unpadded SHA-256 base64url fingerprint shape. */
  fun normalizeSpkiSha256Fingerprint(value: String): String {
    // Example: a padded value ending in = or a 64-character hex digest is rejected with
    // FINGERPRINT_INVALID.
    val normalized = normalizeFingerprint(value)
    if (!normalized.matches(Regex("^sha256:[A-Za-z0-9_-]{43}$"))) {
      throw IllegalArgumentException("FINGERPRINT_INVALID")
    }
    return normalized
  }

  private fun normalizeSpkiSha256Digest(value: String): String {
    // The input must be the bare digest without a sha256: prefix; the prefix is added on return.
    val digest = value.trim()
    if (!digest.matches(Regex("^[A-Za-z0-9_-]{43}$"))) {
      throw IllegalArgumentException("FINGERPRINT_INVALID")
    }
    return "sha256:$digest"
  }

  fun isJsonContentType(contentType: String): Boolean {
    // Only the media type before any parameters counts, case-insensitively: "Application/JSON;
    // charset=utf-8" is true, and application/problem+json is false.
    val normalized = contentType.lowercase(Locale.ROOT)
    return normalized.substringBefore(";").trim() == "application/json"
  }

  /**
   * Fails closed for missing, blank, malformed, or already-elapsed grant times.
   */
  fun isGrantExpired(expiresAt: String, now: Instant = Instant.now()): Boolean =
    if (expiresAt.isBlank()) {
      true
    } else {
      // isAfter is strict, so an expiry equal to now already counts as expired.
      try {
        !Instant.parse(expiresAt).isAfter(now)
      } catch (e: Exception) {
        true
      }
    }

  /**
   * Builds a bounded, private-only candidate list for the paired Hub address:
   * the preferred host first, then up to three discovered hosts, then the
   * local scan window of at most a /24.
   */
  fun localDiscoveryCandidates(
    localHost: String,
    preferredHost: String? = null,
    prefixLength: Int = 24,
    discoveredHosts: List<String> = emptyList()
  ): List<String> {
    // This device's address must be a private, non-loopback IPv4 and the prefix must be 1..32;
    // each failure is PRIVATE_IPV4_REQUIRED.
    val local = ipv4Parts(localHost) ?: throw IllegalArgumentException("PRIVATE_IPV4_REQUIRED")
    if (!isPrivateOrLoopbackIpv4(localHost) || local[0] == 127) {
      throw IllegalArgumentException("PRIVATE_IPV4_REQUIRED")
    }
    if (prefixLength !in 1..32) throw IllegalArgumentException("PRIVATE_IPV4_REQUIRED")
    fun numeric(parts: List<Int>): Long = parts.fold(0L) { acc, octet -> (acc shl 8) or octet.toLong() }
    fun mask(bits: Int): Long = (0xffffffffL shl (32 - bits)) and 0xffffffffL
    fun host(value: Long): String = (3 downTo 0).joinToString(".") { ((value shr (it * 8)) and 255L).toString() }
    val localNumber = numeric(local)
    val network = localNumber and mask(prefixLength)
    val broadcast = network or (mask(prefixLength) xor 0xffffffffL)
    // Insertion-ordered set: the first occurrence keeps its place, so a preferred host that the
    // scan also reaches stays first and is not repeated.
    val candidates = linkedSetOf<String>()
    fun candidate(value: String?) {
      val parts = ipv4Parts(value.orEmpty()) ?: return
      val normalized = parts.joinToString(".")
      if (isPrivateOrLoopbackIpv4(normalized) && parts[0] != 127 && parts != local) {
        val address = numeric(parts)
        // Skip the network and broadcast addresses, except on /31 and /32 prefixes.
        if (prefixLength < 31 && (address == network || address == broadcast)) return
        candidates += normalized
      }
    }
    candidate(preferredHost)
    // Only the first three discovered hosts are considered, ahead of any scanned address; an
    // invalid one is dropped, not replaced by the fourth.
    discoveredHosts.take(3).forEach(::candidate)
    // Scan the block around this device, never wider than a /24.
    val windowMask = mask(maxOf(prefixLength, 24))
    val startAddress = localNumber and windowMask
    val endAddress = startAddress or (0xffffffffL xor windowMask)
    // For /32 the window holds only this device's address, which candidate drops, leaving only
    // preferred and discovered hosts.
    if (startAddress <= endAddress) {
      (startAddress..endAddress).forEach { candidate(host(it)) }
    }
    return candidates.take(256)
  }

  /**
   * Returns four octets or null: the text needs exactly four dot-separated integers, each 0..255,
   * so empty pieces, hostnames and IPv6 text give null.
   */
  private fun ipv4Parts(host: String): List<Int>? {
    val chunks = host.split(".")
    if (chunks.size != 4) return null
    val parts = chunks.map { it.toIntOrNull() ?: return null }
    return if (parts.all { it in 0..255 }) parts else null
  }

  /**
   * Accepts 10/8, 127/8, 172.16/12 and 192.168/16; callers that need a non-loopback address
   * exclude 127 themselves.
   */
  private fun isPrivateOrLoopbackIpv4(host: String): Boolean {
    val parts = ipv4Parts(host) ?: return false
    return parts[0] == 10 || parts[0] == 127 ||
      (parts[0] == 172 && parts[1] in 16..31) ||
      (parts[0] == 192 && parts[1] == 168)
  }

  /**
   * Compares device, realm, then store with the profile and throws the caller's label on any
   * mismatch, so each caller chooses its own error code.
   */
  private fun validateGrantScope(
    label: String,
    deviceId: String,
    realmId: String,
    storeId: String,
    profile: DeviceProfile
  ) {
    if (deviceId != profile.deviceId) throw IllegalArgumentException(label)
    if (realmId != profile.realmId) throw IllegalArgumentException(label)
    if (storeId != profile.storeId) throw IllegalArgumentException(label)
  }

  internal fun validatePairingEndpoint(endpoint: URI): URI {
    if (endpoint.scheme != "https") throw IllegalArgumentException("HTTPS_REQUIRED")
    // The path may be empty or a single slash; user info, query and fragment must be absent.
    if (endpoint.userInfo != null || endpoint.rawQuery != null || endpoint.rawFragment != null ||
      endpoint.rawPath.orEmpty().let { it.isNotBlank() && it != "/" }
    ) throw IllegalArgumentException("QR_PAYLOAD_INVALID")
    val port = endpoint.port
    if (port !in 1..65535) throw IllegalArgumentException("QR_PAYLOAD_INVALID")
    if (!isPrivateOrLoopbackIpv4(endpoint.host.orEmpty())) {
      throw IllegalArgumentException("PRIVATE_IPV4_REQUIRED")
    }
    return endpoint
  }

  /**
   * Unlike the sync progress check, keys only need to be a subset of the allowed set, so optional
   * keys may be omitted.
   */
  fun validateEditSessionRequest(request: JSONObject) {
    val allowed = setOf(
      "action",
      "customerId",
      "recordKind",
      "recordId",
      "leaseId",
      "generation",
      "acknowledgedOperationId"
    )
    if (!request.keys().asSequence().all { it in allowed }) throw IllegalArgumentException("INVALID_REQUEST")
    val action = request.optString("action")
    if (action !in setOf("presence", "acquire", "heartbeat", "request-handoff", "release")) {
      throw IllegalArgumentException("INVALID_REQUEST")
    }
    // Read through optString, so a missing customerId or recordId reads as empty and fails.
    if (request.optString("customerId").isBlank()) throw IllegalArgumentException("INVALID_REQUEST")
    if (request.optString("recordId").isBlank()) throw IllegalArgumentException("INVALID_REQUEST")
    if (request.optString("recordKind") !in setOf("careRecord", "chartSession")) {
      throw IllegalArgumentException("INVALID_REQUEST")
    }
    // presence and acquire may omit leaseId; the other three actions need it.
    if (action in setOf("heartbeat", "request-handoff", "release") && request.optString("leaseId").isBlank()) {
      throw IllegalArgumentException("INVALID_REQUEST")
    }
    // generation may be absent or null. Any other value must read as a non-negative long; a value
    // optLong cannot convert falls back to -1 and fails.
    if (request.has("generation") && !request.isNull("generation") && request.optLong("generation", -1L) < 0L) {
      throw IllegalArgumentException("INVALID_REQUEST")
    }
  }

  /**
   * The batch size is capped by PairedSyncQueuePolicy.MAX_BATCH_OPERATIONS; an empty array passes.
   */
  private fun validateSyntheticSyncOperations(operations: JSONArray) {
    if (operations.length() > PairedSyncQueuePolicy.MAX_BATCH_OPERATIONS) throw IllegalArgumentException("TOO_MANY_OPERATIONS")
    for (index in 0 until operations.length()) {
      // getJSONObject throws when an entry is not an object. A missing payload is treated as empty
      // and fails the synthetic check, which runs before the store name is read.
      val operation = operations.getJSONObject(index)
      val payload = operation.optJSONObject("payload") ?: JSONObject()
      if (!payload.optBoolean("synthetic", false)) {
        throw IllegalArgumentException("SYNTHETIC_PAYLOAD_REQUIRED")
      }
      // programs needs only the synthetic flag, and customerWorkspaces also needs a valid record
      // id; any other or missing storeName is STORE_NOT_ALLOWED.
      when (operation.optString("storeName")) {
        "programs" -> Unit
        "customerWorkspaces" -> validateSyntheticCustomerWorkspaceOperation(operation, payload)
        else -> throw IllegalArgumentException("STORE_NOT_ALLOWED")
      }
    }
  }

  private fun validateSyntheticCustomerWorkspaceOperation(
    operation: JSONObject,
    payload: JSONObject
  ) {
    val recordId = operation.optString("recordId")
    val payloadId = payload.optString("id")
    // Generated ids are BC-SYNTH- followed by a UUID in version-4 layout (version digit 4, variant
    // digit 8, 9, a or b), with hex digits in either case.
    val generatedTrialId = recordId.matches(
      Regex("^BC-SYNTH-[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-4[0-9a-fA-F]{3}-[89abAB][0-9a-fA-F]{3}-[0-9a-fA-F]{12}$")
    )
    // A record id qualifies when it is generated or belongs to an enrolled demo customer; in
    // either case the payload id must then equal it exactly.
    if (!generatedTrialId && !isEnrolledDemoCustomerWorkspace(recordId, payload)) {
      throw IllegalArgumentException("SYNTHETIC_CUSTOMER_WORKSPACE_ID_REQUIRED")
    }
    if (payloadId != recordId) {
      throw IllegalArgumentException("SYNTHETIC_CUSTOMER_WORKSPACE_ID_MISMATCH")
    }
  }

  /**
   * A record ID that does not look generated is synchronizable only when the
   * customer carries a matching confirmed-demo sync enrollment.
   */
  private fun isEnrolledDemoCustomerWorkspace(recordId: String, payload: JSONObject): Boolean {
    // Non-generated ids must be BC-, six digits, a hyphen, then 1 to 80 letters, digits or
    // hyphens.
    if (!recordId.matches(Regex("^BC-[0-9]{6}-[A-Za-z0-9-]{1,80}$"))) {
      return false
    }
    val customer = payload.optJSONObject("customer") ?: return false
    val enrollment = customer.optJSONObject("syncEnrollment") ?: return false
    fun validIdentity(key: String): Boolean {
      // Identity values must be strings of 1 to 128 characters without leading or trailing
      // whitespace; a number or null fails.
      val value = enrollment.opt(key) as? String ?: return false
      return value.isNotEmpty() && value.length <= 128 && value.trim() == value
    }
    val fields = setOf("kind", "version", "actorId", "deviceId", "confirmedAt", "sourceCustomerId")
    // customer.id, sourceCustomerId and the record id must all be equal, and the enrollment must
    // have exactly these six keys. Comparisons use equals, so a version of "1" or a synthetic of
    // "true" fails.
    return customer.opt("id") == recordId &&
      customer.opt("synthetic") == true &&
      customer.opt("syncScope") == "customerWorkspaces" &&
      enrollment.keys().asSequence().toSet() == fields &&
      enrollment.opt("kind") == "confirmed-demo" &&
      enrollment.opt("version") == 1 &&
      enrollment.opt("sourceCustomerId") == recordId &&
      validIdentity("actorId") &&
      validIdentity("deviceId") &&
      isEnrollmentTimestamp(enrollment.opt("confirmedAt") as? String ?: "")
  }

  private fun isEnrollmentTimestamp(value: String): Boolean {
    // The regex checks only shape: date, time, up to three fraction digits, then Z or a signed
    // hh:mm offset. Group 7 holds the offset sign and is empty for Z.
    val match = Regex(
      "^([0-9]{4})-([0-9]{2})-([0-9]{2})T([0-9]{2}):([0-9]{2}):([0-9]{2})(?:\\.[0-9]{1,3})?(?:Z|([+-])([0-9]{2}):([0-9]{2}))$"
    ).matchEntire(value) ?: return false
    return runCatching {
      val fields = match.groupValues
      // LocalDate.of and LocalTime.of throw on impossible values, such as month 13, day 31 of
      // month 4 or hour 24, and runCatching turns that into false.
      LocalDate.of(fields[1].toInt(), fields[2].toInt(), fields[3].toInt())
      LocalTime.of(fields[4].toInt(), fields[5].toInt(), fields[6].toInt())
      // With an offset, its hours must be at most 23 and its minutes at most 59; Z skips this
      // test.
      fields[7].isEmpty() || fields[8].toInt() <= 23 && fields[9].toInt() <= 59
    }.getOrDefault(false)
  }

  /**
   * Wi-Fi credentials from an edge QR, already checked: SSID at most 32 UTF-8 bytes, passphrase 8
   * to 63 printable ASCII characters.
   */
  data class StoreNetwork(val ssid: String, val passphrase: String)
  /**
   * storeNetwork is null exactly when the scanned text lacked the edge prefix.
   */
  data class ScannedPairingBootstrap(
    val pairing: PairingBootstrap,
    val storeNetwork: StoreNetwork?
  )

  /**
   * Hub offer from either format. pairingVersion is 1 from parsePairingOffer and 2 from the v2 QR,
   * and the v2 and recovery builders refuse any value other than 2.
   */
  data class PairingOffer(
    val raw: String,
    val pairingVersion: Int,
    val version: Int,
    val endpoint: URI,
    val realmId: String,
    val certDerBase64: String?,
    val spkiSha256: String,
    val codeId: String,
    val expiresAt: String,
    val syntheticDataOnly: Boolean
  ) {
    /**
     * Uses the standard, not URL-safe, base64 decoder and throws PAIRING_CERTIFICATE_REQUIRED when
     * certDerBase64 is null, as it is for every v2 offer.
     */
    fun certificate(): X509Certificate {
      val der = Base64.getDecoder().decode(
        certDerBase64 ?: throw IllegalArgumentException("PAIRING_CERTIFICATE_REQUIRED")
      )
      return CertificateFactory.getInstance("X.509").generateCertificate(ByteArrayInputStream(der)) as X509Certificate
    }
  }

  /**
   * hubSpkiSha256 and expiresAt repeat offer.spkiSha256 and offer.expiresAt: v1 parsing checks
   * that they are equal, and v2 fills both from one value.
   */
  data class PairingBootstrap(
    val offer: PairingOffer,
    val pairingCode: String,
    val hubSpkiSha256: String,
    val expiresAt: String
  )

  data class RequestGrant(val authGrantId: String, val expiresAt: String)
  /**
   * actorId holds the response's staffId, and expiresAt may be an empty string.
   */
  data class AttributionGrant(
    val actorId: String,
    val attributionAuthGrantId: String,
    val expiresAt: String,
    val role: String,
    val deviceId: String,
    val realmId: String,
    val storeId: String
  )

  /**
   * Identity of the paired device. realmId, deviceId and storeId form the scope that grants,
   * offline authorizations and trial targets are compared against, and spkiSha256 is sent as the
   * previous hub digest during recovery.
   */
  data class DeviceProfile(
    val endpoint: String,
    val realmId: String,
    val certDerBase64: String,
    val spkiSha256: String,
    val deviceId: String,
    val storeId: String
  )
}
