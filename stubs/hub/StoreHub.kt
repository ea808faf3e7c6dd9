// Stand-in for the store hub server (an HTTPS server on the shop's LAN) that these machines cannot
// have. It serves the pairing endpoints and signed device requests over HTTPS on 127.0.0.1 with a
// self-signed certificate, answers UDP discovery on 127.0.0.1 and keeps all state in memory.
// Synthetic data only.
package kr.co.branonia.charting.demo.hub

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsParameters
import com.sun.net.httpserver.HttpsServer
import java.math.BigInteger
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.KeyFactory
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.PublicKey
import java.security.SecureRandom
import java.security.Signature
import java.security.cert.X509Certificate
import java.security.interfaces.ECPublicKey
import java.security.spec.ECGenParameterSpec
import java.security.spec.X509EncodedKeySpec
import java.time.Duration
import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.Base64
import java.util.Date
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import kr.co.branonia.charting.demo.BenefitNativeProtocol
import kr.co.branonia.charting.demo.PairedHubProtocol
import org.bouncycastle.asn1.x500.X500Name
import org.bouncycastle.asn1.x509.Extension
import org.bouncycastle.asn1.x509.GeneralName
import org.bouncycastle.asn1.x509.GeneralNames
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder
import org.json.JSONObject

/** A paired device as the hub knows it. */
class Device(val id: String, var publicKey: PublicKey, var revoked: Boolean = false)

/** Thrown by a handler (or the hub itself) to answer `{"ok":false,"errorCode":code}` with [status]. */
class HubError(val status: Int, val code: String) : RuntimeException(code)

/**
 * The hub. The key pair and certificate are made once per instance and kept across [stop]/[start]
 * and [moveTo], as are devices and pairing codes.
 */
class StoreHub(
    port: Int = 0,
    val realmId: String = "demo-shop",
    val storeId: String = "store_main",
    discoveryPort: Int = 0
) {
    data class Code(val codeId: String, val pairingCode: String, val expiresAt: Instant)

    private class CodeState(val code: Code, var failures: Int = 0, var used: Boolean = false)

    private val requestedPort = port
    private val requestedDiscoveryPort = discoveryPort
    private val lock = Any()
    private val random = SecureRandom()
    private val codes = HashMap<String, CodeState>()
    private val devices = LinkedHashMap<String, Device>()
    private val seenNonces = HashMap<String, MutableMap<String, Instant>>()
    private val handlers = ConcurrentHashMap<String, (Device, JSONObject) -> JSONObject>()
    private val openHandlers = ConcurrentHashMap<String, (JSONObject) -> JSONObject>()
    private class Grant(val deviceId: String, val actorId: String, val expiresAt: Instant)
    private val grants = HashMap<String, Grant>()
    private val resumeSecrets = HashMap<String, String>()

    private var keyPair: KeyPair? = null
    private var certificate: X509Certificate? = null
    private var server: HttpsServer? = null
    private var executor: ExecutorService? = null
    private var udp: DatagramSocket? = null
    @Volatile private var actualPort = -1

    /** Staff known to the hub; replace or edit freely. */
    val staff: MutableList<JSONObject> = CopyOnWriteArrayList(
        listOf(
            staffEntry("staff_director", "director"),
            staffEntry("staff_therapist", "therapist")
        )
    )

    /** Hub-side PINs by staff id, used by unpair only. */
    val staffPins: MutableMap<String, String> = ConcurrentHashMap(mapOf("staff_director" to "246810"))

    val port: Int get() = actualPort
    val endpoint: String get() = "https://127.0.0.1:$actualPort"
    val discoveryPort: Int get() = udp?.localPort ?: -1
    val certificateX509: X509Certificate get() = certificate ?: error("hub not started")
    val spkiSha256: String get() = PairedHubProtocol.spkiSha256(certificateX509)
    val certDerBase64: String get() = Base64.getEncoder().encodeToString(certificateX509.encoded)

    /** The sync, benefit, appointment, live chart and close-request endpoints and their state. */
    val exchanges = StoreHubExchanges(this)

    /** LAN approval: the PC operator's side (open a session, compare the code, approve). */
    val lan = StoreHubLan(this)

    /** Consultation recordings: uploads, revisions, retention policy and deletes. */
    val audio = HubAudio(this)

    /** Nearby BLE bootstrap: the peripheral's payload and the first pinned request. */
    val nearby = StoreHubNearby(this)

    /** The app update and the trial package a console directive publishes. */
    val packages = StoreHubPackages(this)

    /** Customer data requests and use controls a director files. */
    val customerRequests = StoreHubCustomerRequests(this)

    /** Edit leases per customer record. */
    val editSessions = StoreHubEditSessions(this)

    /** Emergency delegations for the staff directory, signed with the hub's TLS key (made at start). */
    val emergency by lazy { StoreHubEmergency(this, keyPair!!.private) }

    init {
        handle(UNPAIR_PATH) { device, body -> unpair(device, body) }
        handle("/auth/v1/staff-directory") { device, body ->
            checkScope(device, body)
            JSONObject().put("ok", true).put("staffMembers", org.json.JSONArray(staff.toList()))
                .put("emergencyDelegation", emergency.delegation())
        }
        handle("/auth/v1/local-resume") { device, body -> localResume(device, body) }
        exchanges.register()
        lan.register()
        audio.serve()
        nearby.register()
        editSessions.register()
        customerRequests.register()
        serveLicences()
    }

    // ---- lifecycle ----

    fun start(): StoreHub = synchronized(lock) {
        if (server != null) return this
        if (certificate == null) makeIdentity()
        executor = Executors.newCachedThreadPool { runnable ->
            Thread(runnable, "store-hub").apply { isDaemon = true }
        }
        serveHttps(if (actualPort > 0) actualPort else requestedPort) // a restarted hub keeps its port
        val socket = DatagramSocket(InetSocketAddress(LOOPBACK, requestedDiscoveryPort))
        udp = socket
        Thread({ discoveryLoop(socket) }, "store-hub-discovery").apply { isDaemon = true }.start()
        this
    }

    fun stop() = synchronized(lock) {
        server?.stop(0)
        server = null
        udp?.close()
        udp = null
        executor?.shutdownNow()
        executor = null
    }

    /** Serves HTTPS again on another port with the same key, certificate and state. */
    fun moveTo(newPort: Int = 0) = synchronized(lock) {
        check(server != null) { "hub not started" }
        server?.stop(0)
        server = null
        serveHttps(newPort)
    }

    /** Serves on the same port with a new key and certificate, as another hub would. */
    fun rekey() = synchronized(lock) {
        server?.stop(0)
        server = null
        makeIdentity()
        serveHttps(actualPort)
    }

    private fun makeIdentity() {
        val generator = KeyPairGenerator.getInstance("EC")
        generator.initialize(ECGenParameterSpec("secp256r1"), random)
        val pair = generator.generateKeyPair()
        val now = Instant.now()
        val name = X500Name("CN=127.0.0.1")
        val builder = JcaX509v3CertificateBuilder(
            name,
            BigInteger(64, random).add(BigInteger.ONE),
            Date.from(now.minusSeconds(60)),
            Date.from(now.plus(Duration.ofDays(1))),
            name,
            pair.public
        ).addExtension(
            Extension.subjectAlternativeName,
            false,
            GeneralNames(GeneralName(GeneralName.iPAddress, "127.0.0.1"))
        )
        val signer = JcaContentSignerBuilder("SHA256withECDSA").build(pair.private)
        keyPair = pair
        certificate = JcaX509CertificateConverter().getCertificate(builder.build(signer))
    }

    private fun serveHttps(port: Int) {
        val keyStore = KeyStore.getInstance("PKCS12")
        keyStore.load(null, null)
        keyStore.setKeyEntry("hub", keyPair!!.private, KEY_PASSWORD, arrayOf(certificate!!))
        val keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
        keyManagers.init(keyStore, KEY_PASSWORD)
        val context = SSLContext.getInstance("TLS")
        context.init(keyManagers.keyManagers, null, random)
        val https = HttpsServer.create(InetSocketAddress(LOOPBACK, port), 0)
        https.httpsConfigurator = object : HttpsConfigurator(context) {
            override fun configure(params: HttpsParameters) {
                val ssl = context.defaultSSLParameters
                ssl.protocols = arrayOf("TLSv1.3", "TLSv1.2")
                params.setSSLParameters(ssl)
            }
        }
        https.createContext("/") { exchange -> serve(exchange) }
        https.executor = executor
        https.start()
        server = https
        actualPort = https.address.port
    }

    // ---- pairing codes and QR texts ----

    fun issueCode(ttlSeconds: Long = 300): Code = synchronized(lock) {
        val code = Code(
            codeId = "pair_" + randomId(12),
            pairingCode = String.format("%08d", random.nextInt(100_000_000)),
            expiresAt = Instant.now().plusSeconds(ttlSeconds).truncatedTo(ChronoUnit.SECONDS)
        )
        codes[code.codeId] = CodeState(code)
        code
    }

    fun offer(code: Code): String = "bc-hub-v1." + encodeJson(
        JSONObject()
            .put("version", 1)
            .put("endpoint", endpoint)
            .put("realmId", realmId)
            .put("syntheticDataOnly", true)
            .put("certDerBase64", certDerBase64)
            .put("spkiSha256", spkiSha256)
            .put("codeId", code.codeId)
            .put("expiresAt", code.expiresAt.toString())
    )

    fun qrV1(code: Code): String = PairedHubProtocol.PAIRING_QR_V1_PREFIX + encodeJson(
        JSONObject()
            .put("version", 1)
            .put("type", "body-conditioner.synthetic-paired-tls-bootstrap")
            .put("syntheticDataOnly", true)
            .put("pairingCode", code.pairingCode)
            .put("expiresAt", code.expiresAt.toString())
            .put("hubSpkiSha256", spkiSha256)
            .put("offer", offer(code))
    )

    fun qrV2(code: Code): String = PairedHubProtocol.PAIRING_QR_V2_PREFIX + encodeJson(
        JSONObject()
            .put("v", 2)
            .put("e", endpoint)
            .put("r", realmId)
            .put("s", spkiSha256.removePrefix("sha256:"))
            .put("i", code.codeId)
            .put("c", code.pairingCode)
            .put("x", code.expiresAt.epochSecond)
            .put("d", 1)
    )

    fun qrEdge(code: Code, ssid: String, passphrase: String): String =
        PairedHubProtocol.STORE_NETWORK_QR_PREFIX +
            PairedHubProtocol.base64Url(ssid.toByteArray(Charsets.UTF_8)) + "." +
            PairedHubProtocol.base64Url(passphrase.toByteArray(Charsets.UTF_8)) + "." +
            qrV2(code).removePrefix(PairedHubProtocol.PAIRING_QR_V2_PREFIX)

    // ---- devices and handlers ----

    fun device(deviceId: String): Device? = synchronized(lock) { devices[deviceId] }

    /** An endpoint for devices the hub does not know yet: the handler checks what the body proves. */
    fun handleUnsigned(path: String, handler: (JSONObject) -> JSONObject) {
        openHandlers[path] = handler
    }

    /** Registers (or replaces) the handler of a signed endpoint. */
    fun handle(path: String, handler: (Device, JSONObject) -> JSONObject) {
        handlers[path] = handler
    }

    // ---- HTTP ----

    private fun serve(exchange: HttpExchange) {
        var status = 200
        val answer = try {
            val path = exchange.requestURI.path
            if (path !in UNSIGNED_PATHS && !handlers.containsKey(path) && !openHandlers.containsKey(path)) {
                throw HubError(404, "NOT_FOUND")
            }
            if (exchange.requestMethod != "POST") throw HubError(400, "INVALID_REQUEST")
            // The whole body is read before answering; benefit requests may be as large as the app allows.
            val text = exchange.requestBody.use { it.readAllBytes() }
            val cap = if (BenefitNativeProtocol.isPath(path)) BenefitNativeProtocol.REQUEST_MAX_BYTES + ENVELOPE_BYTES else MAX_BODY_BYTES
            if (text.size > cap) throw HubError(400, "INVALID_REQUEST")
            val body = try {
                JSONObject(text.toString(Charsets.UTF_8))
            } catch (e: Exception) {
                throw HubError(400, "INVALID_REQUEST")
            }
            when (path) {
                "/pair/v1/register" -> registerV1(body)
                "/pair/v2/register" -> registerV2(body)
                "/pair/v2/recover" -> recover(body)
                else -> openHandlers[path]?.invoke(body) ?: signed(path, body)
            }
        } catch (e: HubError) {
            status = e.status
            failure(e.code)
        } catch (e: Exception) {
            status = 500
            failure("INTERNAL_ERROR")
        }
        val bytes = answer.toString().toByteArray(Charsets.UTF_8)
        exchange.responseHeaders.set("Content-Type", "application/json; charset=utf-8")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun registerV1(body: JSONObject): JSONObject = synchronized(lock) {
        val state = openCode(body)
        val offerCodeId = try {
            JSONObject(
                PairedHubProtocol.base64UrlDecode(body.getString("offer").trim().removePrefix("bc-hub-v1."))
                    .toString(Charsets.UTF_8)
            ).getString("codeId")
        } catch (e: Exception) {
            throw HubError(400, "INVALID_REQUEST")
        }
        if (offerCodeId != state.code.codeId) throw HubError(400, "INVALID_REQUEST")
        if (body.optString("displayedHubFingerprint") != spkiSha256) {
            throw HubError(409, "FINGERPRINT_MISMATCH")
        }
        checkPairingCode(state, body)
        val key = parsePublicKey(body.optString("publicKeyPem"))
        val device = Device("dev_" + randomId(16), key)
        devices[device.id] = device
        state.used = true
        paired(device)
    }

    private fun registerV2(body: JSONObject): JSONObject = synchronized(lock) {
        val state = openCode(body)
        checkRealmAndHub(body)
        checkPairingCode(state, body)
        val key = parsePublicKey(body.optString("publicKeyPem"))
        val deviceId = body.optString("deviceId", "")
        val device = if (deviceId.isEmpty()) {
            Device("dev_" + randomId(16), key).also { devices[it.id] = it }
        } else {
            val known = devices[deviceId] ?: throw HubError(404, "DEVICE_NOT_FOUND")
            if (known.revoked) throw HubError(403, "DEVICE_REVOKED")
            known.publicKey = key
            seenNonces.remove(known.id)
            known
        }
        state.used = true
        paired(device)
    }

    private fun recover(body: JSONObject): JSONObject = synchronized(lock) {
        val state = openCode(body)
        checkRealmAndHub(body)
        checkPairingCode(state, body)
        val device = devices[body.optString("deviceId")] ?: throw HubError(404, "DEVICE_NOT_FOUND")
        if (device.revoked) throw HubError(403, "DEVICE_REVOKED")
        val payload = body.optJSONObject("proof")?.optJSONObject("payload")
            ?: throw HubError(400, "INVALID_REQUEST")
        if (payload.optString("deviceId") != device.id) throw HubError(401, "SIGNATURE_INVALID")
        val proof = body.optString("proofSignature")
        if (!proof.startsWith("p256-sha256:")) throw HubError(401, "SIGNATURE_INVALID")
        val signed = PairedHubProtocol.canonicalJson(payload).toByteArray(Charsets.UTF_8)
        if (!verify(device.publicKey, signed, proof.removePrefix("p256-sha256:"))) {
            throw HubError(401, "SIGNATURE_INVALID")
        }
        val key = parsePublicKey(body.optString("publicKeyPem"))
        device.publicKey = key
        seenNonces.remove(device.id)
        state.used = true
        paired(device)
    }

    private fun signed(path: String, envelope: JSONObject): JSONObject {
        val device: Device
        val body: JSONObject
        synchronized(lock) {
            val request = envelope.optJSONObject("request") ?: throw HubError(400, "INVALID_REQUEST")
            body = envelope.optJSONObject("body") ?: throw HubError(400, "INVALID_REQUEST")
            device = devices[request.optString("deviceId")] ?: throw HubError(404, "DEVICE_NOT_FOUND")
            if (device.revoked) throw HubError(403, "DEVICE_REVOKED")
            val requestRealmId = request.optString("requestRealmId")
            if (requestRealmId != realmId) throw HubError(403, "REALM_MISMATCH")
            if (request.optString("path") != path || request.optString("method") != "POST") {
                throw HubError(400, "INVALID_REQUEST")
            }
            val timestamp = request.optString("timestamp")
            val sentAt = try {
                Instant.parse(timestamp)
            } catch (e: Exception) {
                throw HubError(400, "INVALID_REQUEST")
            }
            val now = Instant.now()
            if (Duration.between(sentAt, now).abs().seconds > MAX_CLOCK_SKEW_SECONDS) {
                throw HubError(401, "REQUEST_EXPIRED")
            }
            val bodySha256 = request.optString("bodySha256")
            if (bodySha256 != PairedHubProtocol.bodySha256(body)) throw HubError(401, "SIGNATURE_INVALID")
            val nonce = request.optString("nonce")
            if (nonce.isEmpty()) throw HubError(400, "INVALID_REQUEST")
            val canonical = PairedHubProtocol.canonicalSignedRequest(
                device.id, requestRealmId, nonce, timestamp, "POST", path, bodySha256
            )
            if (!verify(device.publicKey, canonical.toByteArray(Charsets.UTF_8), request.optString("signature"))) {
                throw HubError(401, "SIGNATURE_INVALID")
            }
            val nonces = seenNonces.getOrPut(device.id) { HashMap() }
            nonces.values.removeIf { it.isBefore(now.minusSeconds(2 * MAX_CLOCK_SKEW_SECONDS)) }
            if (nonces.containsKey(nonce)) throw HubError(401, "REQUEST_EXPIRED")
            nonces[nonce] = now
        }
        val handler = handlers[path] ?: throw HubError(404, "NOT_FOUND")
        return handler(device, body)
    }

    private fun unpair(device: Device, body: JSONObject): JSONObject = synchronized(lock) {
        if (body.optString("realmId") != realmId) throw HubError(403, "REALM_MISMATCH")
        if (body.optString("deviceId") != device.id) throw HubError(403, "DEVICE_SESSION_MISMATCH")
        val staffId = body.optString("staffId")
        val known = staff.any { it.optString("id") == staffId }
        val pin = staffPins[staffId]
        if (!known || pin == null || pin != body.optString("pin")) throw HubError(401, "INVALID_PIN")
        device.revoked = true
        JSONObject().put("ok", true).put("deviceId", device.id).put("unpaired", true)
    }

    /**
     * Resumes an offline session: the staff member must be active here, and an offline
     * authorization keeps the resume secret it was first seen with. Answers a request grant.
     */
    private fun localResume(device: Device, body: JSONObject): JSONObject = synchronized(lock) {
        checkScope(device, body)
        val member = staff.firstOrNull { it.optString("id") == body.optString("staffId") }
            ?.takeIf { it.optString("employmentState") == "active" }
            ?: throw HubError(403, "INVALID_OFFLINE_AUTHORIZATION")
        val secret = resumeSecrets.getOrPut(body.optString("offlineAuthorizationId")) { body.optString("resumeSecret") }
        if (secret != body.optString("resumeSecret")) throw HubError(403, "INVALID_OFFLINE_AUTHORIZATION")
        val grantId = "grant_" + randomId(18)
        val expiresAt = Instant.now().plus(Duration.ofMinutes(30)).truncatedTo(ChronoUnit.SECONDS).toString()
        grants[grantId] = Grant(device.id, member.getString("id"), Instant.parse(expiresAt))
        val scope = JSONObject().put("deviceId", device.id).put("realmId", realmId).put("storeId", storeId)
        JSONObject()
            .put("ok", true)
            .put("requestGrant", JSONObject(scope.toString()).put("authGrantId", grantId).put("expiresAt", expiresAt))
            .put("attributionGrant", JSONObject(scope.toString()).put("authGrantId", grantId).put("expiresAt", expiresAt)
                .put("staffId", member.getString("id")).put("role", member.getString("role")))
            .put("actor", JSONObject().put("authenticated", true).put("id", member.getString("id"))
                .put("role", member.getString("role")).put("storeId", storeId)
                .put("authorizationSource", "paired-native-pin"))
    }

    /** For endpoints that act for a signed-in staff member: the request grant must be this device's and live. */
    fun requireGrant(device: Device, body: JSONObject) = synchronized(lock) {
        val grant = grants[body.optString("requestAuthGrantId")]
        if (grant == null || grant.deviceId != device.id || grant.actorId != body.optString("requestActorId")) {
            throw HubError(403, "INVALID_AUTH_GRANT")
        }
        if (!grant.expiresAt.isAfter(Instant.now())) throw HubError(401, "AUTH_GRANT_EXPIRED")
    }

    /** The staff member a live request grant of [device] acts for (INVALID_AUTH_GRANT otherwise). */
    fun grantActor(device: Device, grantId: String): String = synchronized(lock) {
        val grant = grants[grantId]
        if (grant == null || grant.deviceId != device.id) throw HubError(403, "INVALID_AUTH_GRANT")
        if (!grant.expiresAt.isAfter(Instant.now())) throw HubError(401, "AUTH_GRANT_EXPIRED")
        grant.actorId
    }

    /** The paired devices not revoked, in the order they paired. */
    fun pairedDevices(): List<Device> = synchronized(lock) { devices.values.filter { !it.revoked } }

    /** Registers another device of the shop with its own key, as its pairing would. */
    fun registerDevice(publicKey: PublicKey): Device = synchronized(lock) {
        Device("dev_" + randomId(16), publicKey).also { devices[it.id] = it }
    }

    /** The body's realmId, deviceId and storeId must be this hub's and the signing device's. */
    internal fun checkScope(device: Device, body: JSONObject) {
        if (body.optString("realmId") != realmId) throw HubError(403, "REALM_MISMATCH")
        if (body.optString("deviceId") != device.id || body.optString("storeId") != storeId) {
            throw HubError(403, "DEVICE_SESSION_MISMATCH")
        }
    }

    // ---- checks ----

    /** Finds the code named by body.codeId and rejects it when expired, used or locked. */
    private fun openCode(body: JSONObject): CodeState {
        val state = codes[body.optString("codeId")] ?: throw HubError(403, "INVALID_PAIRING_CODE")
        if (!state.code.expiresAt.isAfter(Instant.now())) throw HubError(410, "PAIRING_CODE_EXPIRED")
        if (state.used) throw HubError(409, "PAIRING_CODE_USED")
        if (state.failures >= MAX_CODE_FAILURES) throw HubError(423, "PAIRING_CODE_LOCKED")
        return state
    }

    private fun checkRealmAndHub(body: JSONObject) {
        if (body.optString("realmId") != realmId) throw HubError(403, "REALM_MISMATCH")
        if (body.optString("hubSpkiSha256") != spkiSha256) throw HubError(409, "FINGERPRINT_MISMATCH")
    }

    private fun checkPairingCode(state: CodeState, body: JSONObject) {
        if (body.optString("pairingCode") != state.code.pairingCode) {
            state.failures++
            throw HubError(403, "INVALID_PAIRING_CODE")
        }
    }

    private fun parsePublicKey(pem: String): PublicKey {
        val key = try {
            val der = Base64.getMimeDecoder().decode(
                pem.replace("-----BEGIN PUBLIC KEY-----", "").replace("-----END PUBLIC KEY-----", "").trim()
            )
            KeyFactory.getInstance("EC").generatePublic(X509EncodedKeySpec(der))
        } catch (e: Exception) {
            throw HubError(400, "INVALID_PUBLIC_KEY")
        }
        if (key !is ECPublicKey || key.params.curve.field.fieldSize != 256) {
            throw HubError(400, "INVALID_PUBLIC_KEY")
        }
        return key
    }

    private fun verify(key: PublicKey, data: ByteArray, signatureBase64Url: String): Boolean = try {
        val verifier = Signature.getInstance("SHA256withECDSA")
        verifier.initVerify(key)
        verifier.update(data)
        verifier.verify(PairedHubProtocol.base64UrlDecode(signatureBase64Url))
    } catch (e: Exception) {
        false
    }

    // ---- discovery ----

    private fun discoveryLoop(socket: DatagramSocket) {
        val buffer = ByteArray(DISCOVERY_PACKET_BYTES)
        while (!socket.isClosed) {
            val packet = DatagramPacket(buffer, buffer.size)
            try {
                socket.receive(packet)
            } catch (e: Exception) {
                return
            }
            val reply = try {
                discoveryReply(String(packet.data, packet.offset, packet.length, Charsets.UTF_8))
            } catch (e: Exception) {
                null
            } ?: continue
            val bytes = reply.toByteArray(Charsets.UTF_8)
            if (bytes.size > DISCOVERY_PACKET_BYTES) continue
            try {
                socket.send(DatagramPacket(bytes, bytes.size, packet.socketAddress))
            } catch (e: Exception) {
                // The asker may be gone; discovery is best effort.
            }
        }
    }

    private fun discoveryReply(text: String): String? {
        if (!text.startsWith(DISCOVERY_MARKER)) return null
        val ask = JSONObject(text.removePrefix(DISCOVERY_MARKER))
        // An empty query looks for any hub on the LAN (LAN approval); otherwise both must match.
        if (ask.length() > 0 && (ask.optString("realmId") != realmId || ask.optString("hubSpkiSha256") != spkiSha256)) return null
        return DISCOVERY_MARKER + JSONObject()
            .put("realmId", realmId)
            .put("endpoint", endpoint)
            .put("hubSpkiSha256", spkiSha256)
    }

    // ---- helpers ----

    private fun paired(device: Device): JSONObject = JSONObject()
        .put("ok", true)
        .put("deviceId", device.id)
        .put("storeId", storeId)
        .put("realmId", realmId)

    private fun failure(code: String): JSONObject = JSONObject().put("ok", false).put("errorCode", code)

    private fun randomId(bytes: Int): String =
        PairedHubProtocol.base64Url(ByteArray(bytes).also { random.nextBytes(it) })

    private fun encodeJson(json: JSONObject): String =
        PairedHubProtocol.base64Url(json.toString().toByteArray(Charsets.UTF_8))

    private fun staffEntry(id: String, role: String): JSONObject = JSONObject()
        .put("id", id)
        .put("role", role)
        .put("storeId", storeId)
        .put("employmentState", "active")
        .put("authVersion", 1)

    companion object {
        const val UNPAIR_PATH = "/pair/v1/unpair"
        private val UNSIGNED_PATHS = setOf("/pair/v1/register", "/pair/v2/register", "/pair/v2/recover")
        const val DISCOVERY_MARKER = "BCDISC2"
        const val DISCOVERY_PACKET_BYTES = 512
        private const val MAX_CODE_FAILURES = 5
        private const val MAX_CLOCK_SKEW_SECONDS = 300L
        private const val MAX_BODY_BYTES = 1 shl 20
        /** Room for the signed envelope around a benefit body of the app's largest size. */
        private const val ENVELOPE_BYTES = 1 shl 16
        private val KEY_PASSWORD = "store-hub".toCharArray()
        private val LOOPBACK: InetAddress = InetAddress.getByAddress(byteArrayOf(127, 0, 0, 1))
    }
}
