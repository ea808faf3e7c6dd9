package kr.co.branonia.charting.demo

import android.os.Looper
import android.view.ViewGroup
import androidx.startup.InitializationProvider
import java.util.concurrent.CopyOnWriteArrayList
import kr.co.branonia.charting.demo.hub.StoreHub
import kr.co.branonia.charting.demo.keystore.AndroidKeyStoreStub
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf

/** Starts MainActivity as the console does and drives it as the page: messages in, scripts out. */
class Page(val hub: StoreHub = StoreHub()) : AutoCloseable {
    val scripts = CopyOnWriteArrayList<String>()
    private lateinit var controller: ActivityController<MainActivity>
    val activity: MainActivity get() = controller.get()
    val content: ViewGroup get() = activity.findViewById(android.R.id.content)
    private lateinit var ipc: Ipc
    private var id = 0L

    init {
        resetAppSingletons()
        AndroidKeyStoreStub.install()
        hub.start()
        RuntimeEnvironment.getApplication().getSharedPreferences("bc_paired_hub_profile_v1", 0).edit()
            .putString("discoveryHost", "127.0.0.1").commit()
        Rust.pageListener = { scripts += it }
        Robolectric.setupContentProvider(InitializationProvider::class.java, "${BuildConfig.APPLICATION_ID}.androidx-startup")
        launch()
    }

    private fun launch() {
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val webView = (0 until content.childCount).map(content::getChildAt).filterIsInstance<RustWebView>().single()
        ipc = shadowOf(webView).getJavascriptInterface("ipc") as Ipc
    }

    /** The OS ends the activity (and its plugin) and starts it again, as after a restart. */
    fun restart() {
        controller.pause().stop().destroy()
        launch()
    }

    /** Posts a command and waits for its answer: {ok, data} or {ok:false, error}. */
    fun send(cmd: String, args: JSONObject = JSONObject()): JSONObject {
        val request = ++id
        ipc.postMessage(JSONObject().put("id", request).put("cmd", cmd).put("args", args).toString())
        val deadline = System.currentTimeMillis() + 30_000
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            scripts.mapNotNull { Regex("^window.__TAURI_IPC__\\((.*)\\)$").find(it)?.groupValues?.get(1) }
                .map(::JSONObject).firstOrNull { it.getLong("id") == request }?.let { return it }
            Thread.sleep(5)
        }
        throw AssertionError("no answer to $cmd")
    }

    fun pair(): JSONObject {
        val code = hub.issueCode()
        return send("hubPair", JSONObject().put("pairingOffer", hub.offer(code))
            .put("pairingCode", code.pairingCode).put("displayedFingerprint", hub.spkiSha256))
    }

    /** Pairs, sets a PIN, signs in and resumes with the hub: the session every exchange needs. */
    fun signIn(staffId: String = "staff_director"): JSONObject {
        pair()
        send("hubStaffDirectory")
        send("hubSetPin", JSONObject().put("staffId", staffId).put("pin", "135790"))
        send("hubSignIn", JSONObject().put("staffId", staffId).put("pin", "135790"))
        return send("hubLocalResume").getJSONObject("data")
    }

    /** Asks until the answer's data satisfies the condition (the queues drain in the background). */
    fun await(cmd: String, args: JSONObject, done: (JSONObject) -> Boolean): JSONObject {
        val deadline = System.currentTimeMillis() + 30_000
        while (System.currentTimeMillis() < deadline) {
            val data = send(cmd, args).getJSONObject("data")
            if (done(data)) return data
            Thread.sleep(20)
        }
        throw AssertionError("$cmd never got there")
    }

    override fun close() {
        hub.stop()
    }
}

/** The app's process-wide singletons outlive a Robolectric test's application: each test starts them anew. */
fun resetAppSingletons() {
    listOf(ShopPresenceGuard::class.java, PairedSyncQueueCoordinator::class.java, ConsultationRecordingStore::class.java).forEach {
        it.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
    }
    // FileProvider keeps each authority's paths, which name the last test's data directory.
    (androidx.core.content.FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()
}

/** A sync envelope of one synthetic record (a program unless told), hashed as the page hashes it. */
fun syncOperation(
    binding: JSONObject,
    grant: String,
    storeName: String = "programs",
    recordId: String = "program-1",
    payload: JSONObject = JSONObject().put("synthetic", true).put("storeId", binding.getString("storeId")).put("title", "p1"),
): JSONObject {
    val hashed = JSONObject().put("storeName", storeName).put("recordId", recordId).put("operation", "upsert")
        .put("tombstone", false).put("payload", payload)
    return JSONObject(hashed.toString()).put("contractVersion", 1).put("operationId", java.util.UUID.randomUUID().toString())
        .put("realmId", binding.getString("realmId")).put("deviceId", binding.getString("deviceId"))
        .put("actorId", binding.getString("actorId")).put("authGrantId", grant)
        .put("payloadHash", PairedHubProtocol.bodySha256(hashed))
}
