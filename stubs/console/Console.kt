// The start: stands in for the Tauri host and the page. It launches MainActivity under Robolectric
// (creating the startup provider as the OS would), reads the page's messages, one JSON line each
// ({"cmd": ..., "args": {...}}), from a file or stdin, posts each through Ipc.postMessage of the
// activity's RustWebView and prints every script sent to the page and what the window shows.
// It runs the store hub stand-in (stubs/hub) on 127.0.0.1 and points the app's discovery setting at it.
// In a message, {{revision}} stands for the guard revision of the last branonia:shop-presence event,
// and {{offer}}, {{code}}, {{fingerprint}}, {{qrV1}}, {{qrV2}}, {{qrEdge}} for the hub's current
// pairing code, {{last}} for the data of the last successful answer ({{last.key}} for one of its
// values), {{any.key}} for the value of key (at any depth) in the latest answer that has it, {{hub}} for the
// hub's {endpoint, realmId, hubSpkiSha256}. Lines "!code" (the hub issues a new code), "!move"
// (the hub moves to another port), "!lan" (the hub's PC opens a LAN approval session),
// "!lan-approve" (its operator approves after comparing the code), "!hub-stop" and "!hub-start"
// (same port), "!benefit-large" (benefit answers run over the app's cap), "!publish-update",
// "!publish-trial {clientFormats}" (a synthetic package, or trial candidate, of the next version) and
// "!spoil-chunk", "!hub-rekey" (a new key on the same port) act on the hub; "!allow-installs" (the user lets the app install packages),
// "!suggestion-stuck" (the OS holds a Wi-Fi suggestion of the app whose next removal fails),
// "!lose-key" (the keystore loses the device key), "!ble-hub" (the hub's BLE peripheral advertises a fresh nearby payload), "!permissions grant|deny|deny-forever" (how the
// user answers permission requests; grant by default), "!second-pair", "!second-request STAFF"
// ("!second-request-stale STAFF", dated eleven minutes back),
// "!second-approve REASON", "!second-verify", "!second-edit {request}" (a second device of the shop,
// StoreSecondDevice.kt: {{secondRequest}} and {{secondProof}} carry its JSON texts), "!approver second"
// and "!approver first" (the hub's emergency approver device), "!customer-delete CUSTOMER" and
// "!customer-restrict CUSTOMER" (a director's data request at the hub: delete the customer's health
// records as last pushed, or restrict their use), "!restart"
// (the OS restarts the activity), "!wifi-off", "!notification-action" (the user taps a running
// service's notification action), "!widget" (the launcher places the appointment widget),
// "!widget-show", "!widget-add" and "!widget-add cold" (its add button, delivered to the running
// activity or from a cold start) act on the OS and the launcher (AndroidOs.kt); "!wait N" lets N
// milliseconds pass, for the app's clock too; lines starting with "#" are comments.
package kr.co.branonia.charting.demo.console

import android.content.Intent
import android.os.Looper
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.TextView
import androidx.core.graphics.Insets
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.startup.InitializationProvider
import java.io.File
import java.time.Duration
import kotlin.system.exitProcess
import kr.co.branonia.charting.demo.BenefitNativeProtocol
import kr.co.branonia.charting.demo.BuildConfig
import kr.co.branonia.charting.demo.Ipc
import kr.co.branonia.charting.demo.MainActivity
import kr.co.branonia.charting.demo.Rust
import kr.co.branonia.charting.demo.RustWebView
import kr.co.branonia.charting.demo.PairedHubProtocol
import kr.co.branonia.charting.demo.hub.StoreHub
import kr.co.branonia.charting.demo.hub.StoreHubPackages
import kr.co.branonia.charting.demo.hub.StoreSecondDevice
import kr.co.branonia.charting.demo.keystore.AndroidKeyStoreStub
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf

fun main(args: Array<String>) {
    System.setProperty("console.input", args.firstOrNull() ?: "-")
    val result = JUnitCore().run(ConsoleSession::class.java)
    result.failures.forEach { System.err.println(it.trace) }
    exitProcess(if (result.wasSuccessful()) 0 else 1)
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowLinuxRename::class, ShadowStoreWifiRequests::class, ShadowStoreWifiConnections::class, ShadowStoreWifiSuggestions::class])
class ConsoleSession {
    private val answers = mutableMapOf<Long, String>()
    private var revision = 0L
    private var last = "null"
    private val seen = mutableMapOf<String, Any>()

    private val hub = StoreHub(
        port = System.getProperty("hub.port", "0").toInt(),
        discoveryPort = System.getProperty("hub.discoveryPort", "43183").toInt(),
    )
    private val pairing = mutableMapOf<String, String>()

    private fun issueCode() {
        val code = hub.issueCode()
        pairing.putAll(mapOf(
            "offer" to hub.offer(code), "code" to code.pairingCode, "fingerprint" to hub.spkiSha256,
            "qrV1" to hub.qrV1(code), "qrV2" to hub.qrV2(code), "qrEdge" to hub.qrEdge(code, "branonia-store", "store-pass-1"),
        ))
        println("hub: code ${code.codeId} ${code.pairingCode} at ${hub.endpoint}")
    }

    private lateinit var os: AndroidOs
    private var second: StoreSecondDevice? = null
    private lateinit var controller: ActivityController<MainActivity>
    private lateinit var ipc: Ipc
    private var widget = 0

    /** The OS launches MainActivity (with the intent that started it) and applies its insets. */
    private fun launch(intent: Intent? = null) {
        controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        val activity = controller.get()
        val content = activity.findViewById<ViewGroup>(android.R.id.content)
        // The OS's insets: status bar 48, navigation bar 32, gesture edges 20 on the sides and bottom.
        ViewCompat.dispatchApplyWindowInsets(content, WindowInsetsCompat.Builder()
            .setInsets(WindowInsetsCompat.Type.statusBars(), Insets.of(0, 48, 0, 0))
            .setInsets(WindowInsetsCompat.Type.navigationBars(), Insets.of(0, 0, 0, 32))
            .setInsets(WindowInsetsCompat.Type.systemGestures(), Insets.of(20, 0, 20, 40))
            .build())
        idle()
        println("content padding: ${content.paddingLeft},${content.paddingTop},${content.paddingRight},${content.paddingBottom}")
        show(activity)
        os.activity = activity
        ipc = shadowOf((0 until content.childCount).map(content::getChildAt).filterIsInstance<RustWebView>().single())
            .getJavascriptInterface("ipc") as Ipc
    }

    /** The OS ends the activity (and with it the plugin) and starts it again. */
    private fun restart(intent: Intent? = null) {
        controller.pause().stop().destroy()
        idle()
        launch(intent)
    }

    /** A synthetic package of three chunks' worth of bytes, and the installed version it follows. */
    private fun candidate() = ByteArray(PairedHubProtocol.ANDROID_PACKAGE_CHUNK_BYTES * 2 + 4_096) { (it * 31 % 251).toByte() }

    private fun installedVersion(): Long = RuntimeEnvironment.getApplication().let {
        androidx.core.content.pm.PackageInfoCompat.getLongVersionCode(it.packageManager.getPackageInfo(it.packageName, 0))
    }

    /** Directives that act on the hub, the OS or the launcher; false for a page message. */
    private fun directive(line: String): Boolean {
        when (line) {
            "!code" -> issueCode()
            "!move" -> hub.moveTo().also { println("hub: moved to ${hub.endpoint}") }
            "!lan" -> println("hub: LAN approval session ${hub.lan.open()}")
            "!lan-approve" -> hub.lan.approve().also { println("hub: approved, code ${hub.lan.code()}") }
            "!benefit-large" -> { hub.exchanges.benefitAnswerPadding = BenefitNativeProtocol.RESPONSE_MAX_BYTES; println("hub: benefit answers over the app's cap") }
            "!hub-stop" -> hub.stop().also { println("hub: stopped") }
            "!hub-start" -> hub.start().also { println("hub: serving at ${hub.endpoint}") }
            "!restart" -> restart().also { println("os: activity restarted") }
            "!wifi-off" -> os.wifiOff().also { println("os: Wi-Fi lost") }
            "!hub-rekey" -> hub.rekey().also { println("hub: serving with a new key ${hub.spkiSha256}") }
            "!suggestion-stuck" -> os.suggestionStuck().also { println("os: a store Wi-Fi suggestion of the app is held; its next removal fails") }
            "!ble-hub" -> os.bleHub(hub.nearby.payload()).also { println("os: the hub's BLE peripheral advertises a fresh nearby payload") }
            "!lose-key" -> os.loseDeviceKey().also { println("os: the device key is gone from the keystore") }
            "!allow-installs" -> os.allowInstalls(true).also { println("os: the app may install packages") }
            "!publish-update" -> println("hub: update published ${hub.packages.publish(candidate(), "0.4.0", installedVersion() + 1, os.signerSha256)}")
            "!spoil-chunk" -> { hub.packages.spoilNextChunk = true; println("hub: the next package chunk is spoiled") }
            "!notification-action" -> os.tapNotificationAction().also { println("os: notification action tapped") }
            "!widget" -> { widget = os.placeWidget(); println("launcher: widget $widget placed") }
            "!widget-show" -> println("widget: ${os.describeWidget(widget)}")
            "!widget-add", "!widget-add cold" -> {
                val intent = os.tapWidgetAdd(widget)
                println("launcher: add tapped -> ${intent?.component?.shortClassName} ${intent?.extras?.keySet()?.associateWith { intent.extras?.get(it) }}")
                if (line.endsWith("cold")) restart(intent) else controller.newIntent(intent)
            }
            "!second-pair" -> { second = StoreSecondDevice(hub); println("second device: paired as ${second!!.device.id}") }
            "!approver second", "!approver first" -> {
                hub.emergency.approverDeviceId = if (line.endsWith("second")) second!!.device.id else null
                hub.emergency.delegationEpoch += 1
                println("hub: the emergency approver device is the ${line.substringAfter(' ')} one")
            }
            "!second-verify" -> println("second device: " + runCatching { "proof grants " + second!!.verify(seen["proof"].toString()) }
                .getOrElse { "refused ${it.message}" })
            else -> if (line.startsWith("!second-request")) {
                // "!second-request-stale STAFF" dates the request eleven minutes back.
                val age = if (line.startsWith("!second-request-stale ")) java.time.Duration.ofMinutes(11) else java.time.Duration.ZERO
                val request = second!!.request(line.substringAfter(' ').trim(), age)
                pairing["secondRequest"] = JSONObject.quote(request)
                println("second device: request ${request.length} characters ({{secondRequest}})")
            } else if (line.startsWith("!second-approve ")) {
                runCatching { second!!.approve(seen["request"].toString(), line.substringAfter(' ').trim()) }
                    .onSuccess { pairing["secondProof"] = JSONObject.quote(it); println("second device: proof ${it.length} characters ({{secondProof}})") }
                    .onFailure { println("second device: refused ${it.message}") }
            } else if (line.startsWith("!second-edit ")) {
                val request = anyValues(line.substringAfter(' '))
                println("second device: edit session -> " + second!!.editSession(JSONObject(request)))
            } else if (line.startsWith("!customer-delete ") || line.startsWith("!customer-restrict ")) {
                // A director files a request at the hub for a customer of the synthetic data.
                val customerId = line.substringAfter(' ').trim()
                if (line.startsWith("!customer-restrict ")) {
                    println("hub: use of $customerId's health records restricted ${hub.customerRequests.restrict(customerId).getString("requestId")}")
                } else {
                    val workspace = hub.exchanges.latestPayload("customerWorkspaces", customerId)
                    println(workspace?.let { "hub: delete request ${hub.customerRequests.fileHealthDelete(customerId, it).getString("requestId")} for $customerId" }
                        ?: "hub: no workspace of $customerId to name")
                }
            } else if (line.startsWith("!permissions ")) {
                os.permissionAnswer = line.removePrefix("!permissions ").trim()
                println("os: the user will answer permission requests: ${os.permissionAnswer}")
            } else if (line.startsWith("!publish-trial ")) {
                // The candidate was verified with this build's native formats and the page's client formats given.
                val formats = StoreHubPackages.TrialFormats(JSONObject(line.removePrefix("!publish-trial ")))
                println("hub: trial candidate published ${hub.packages.publish(candidate(), "0.4.0-trial", installedVersion() + 1, os.signerSha256, formats)}")
            } else if (line.startsWith("!wait ")) {
                // Real time passes, and the app's clock (SystemClock, the main looper) moves with it.
                val until = System.currentTimeMillis() + line.removePrefix("!wait ").trim().toLong()
                var last = System.currentTimeMillis()
                while (true) {
                    val now = System.currentTimeMillis()
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last))
                    last = now
                    if (now >= until) break
                    Thread.sleep(5)
                }
            } else return false
        }
        return true
    }

    @Test
    fun run() {
        AndroidKeyStoreStub.install()
        hub.start()
        issueCode()
        RuntimeEnvironment.getApplication().getSharedPreferences("bc_paired_hub_profile_v1", 0).edit()
            .putString("discoveryHost", "127.0.0.1").commit()
        Rust.pageListener = { script -> onScript(script) }
        // The OS runs started services and jobs, answers permission requests, and hears a tone.
        os = AndroidOs()
        Robolectric.setupContentProvider(InitializationProvider::class.java, "${BuildConfig.APPLICATION_ID}.androidx-startup")
        launch()
        val input = System.getProperty("console.input")
        val reader = if (input == "-") System.`in`.bufferedReader() else File(input).bufferedReader()
        var id = 0L
        reader.forEachLine { line ->
            if (line.isBlank() || line.startsWith("#") || directive(line.trim())) return@forEachLine
            pairing["hub"] = JSONObject().put("endpoint", hub.endpoint).put("realmId", hub.realmId)
                .put("hubSpkiSha256", hub.spkiSha256).toString()
            val previous = runCatching { JSONObject(last) }.getOrDefault(JSONObject())
            val text = pairing.entries.fold(line.replace("{{revision}}", revision.toString()).replace("{{last}}", last)) { acc, (key, value) ->
                acc.replace("{{$key}}", value)
            }.replace(Regex("\\{\\{last\\.(\\w+)\\}\\}")) { previous.opt(it.groupValues[1]).toString() }
                .let(::anyValues)
            val message = JSONObject(text).put("id", ++id)
            println("page -> $message")
            ipc.postMessage(message.toString())
            val deadline = System.currentTimeMillis() + 60_000
            while (id !in answers && System.currentTimeMillis() < deadline) {
                idle()
                Thread.sleep(5)
            }
            idle()
            // The permission dialog's own start is answered by the OS stand-in and not shown.
            generateSequence { shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity }
                .filter { it.action != "android.content.pm.action.REQUEST_PERMISSIONS" }.forEach {
                println("os: started activity ${it.action} ${it.data} ${it.type} flags=0x${Integer.toHexString(it.flags)}")
            }
            show(controller.get())
        }
        os.close()
        hub.stop()
    }

    private fun onScript(script: String) {
        println("page <- $script")
        Regex("window.__TAURI_IPC__\\((.*)\\)$").find(script)?.let {
            val answer = JSONObject(it.groupValues[1])
            answers[answer.getLong("id")] = answer.toString()
            if (answer.optBoolean("ok")) last = answer.opt("data").toString()
            if (answer.optBoolean("ok")) remember(answer.opt("data"), mutableSetOf())
        }
        Regex("const s = (\\{.*\\});").find(script)?.let { revision = JSONObject(it.groupValues[1]).optLong("revision") }
    }

    /** [text] with each {{any.key}} replaced by the value of key in the latest answer that has it. */
    private fun anyValues(text: String) = text.replace(Regex("\\{\\{any\\.(\\w+)\\}\\}")) { seen[it.groupValues[1]].toString() }

    /** Each key of an answer, at any depth (its first occurrence there), for {{any.key}}. */
    private fun remember(value: Any?, taken: MutableSet<String>) {
        when (value) {
            is JSONObject -> value.keys().forEach { key ->
                if (taken.add(key)) seen[key] = value.get(key)
                remember(value.get(key), taken)
            }
            is org.json.JSONArray -> (0 until value.length()).forEach { remember(value.get(it), taken) }
        }
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun show(activity: MainActivity) {
        val content = activity.findViewById<ViewGroup>(android.R.id.content)
        val cover = (0 until content.childCount).map(content::getChildAt).filterIsInstance<TextView>().firstOrNull()
        val secure = activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE != 0
        println("window: cover=${if (cover?.visibility == 0) "shown" else "hidden"} FLAG_SECURE=$secure")
    }
}
