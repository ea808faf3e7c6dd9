// Stand-in for the Tauri Android library (app.tauri.plugin), which these machines cannot have: the
// members this app calls, with the plugin registry, the command dispatch by name, the answers sent
// back to the page, and the permission aliases a plugin declares (state, request with a callback). The message format is the stand-in's own: {"id", "cmd", "args"} in, and
// window.__TAURI_IPC__({id, ok, data | error}) out.
package app.tauri.plugin

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.os.Handler
import android.os.Looper
import android.webkit.WebView
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import org.json.JSONObject

@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.FUNCTION)
annotation class Command

@Retention(AnnotationRetention.RUNTIME)
annotation class Permission(val strings: Array<String> = [], val alias: String = "")

@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.CLASS)
annotation class TauriPlugin(val permissions: Array<Permission> = [])

/** Marks the plugin method that a permission request names as its callback. */
@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.FUNCTION)
annotation class PermissionCallback

/** An alias's state, with the library's wire names (granted, denied, prompt, prompt-with-rationale). */
enum class PermissionState {
    GRANTED, DENIED, PROMPT, PROMPT_WITH_RATIONALE;

    override fun toString() = name.lowercase().replace('_', '-')
}

open class JSObject : JSONObject {
    constructor() : super()
    constructor(json: String) : super(json)

    /** A missing key reads as "", as in the Tauri library. */
    override fun getString(name: String): String = getString(name, "") ?: ""

    fun getString(name: String, defaultValue: String?): String? =
        if (has(name) && !isNull(name)) optString(name) else defaultValue

    companion object {
        @JvmStatic
        fun fromJSONObject(obj: JSONObject): JSObject = JSObject(obj.toString())
    }
}

class Invoke(private val id: Long, private val webView: WebView?, private val args: JSObject) {
    fun getArgs(): JSObject = args

    fun resolve(data: JSObject? = null) = send(JSONObject().put("ok", true).put("data", data ?: JSONObject.NULL))

    fun reject(message: String?, code: String? = null) =
        send(JSONObject().put("ok", false).put("error", code ?: message ?: "UNKNOWN"))

    private fun send(result: JSONObject) {
        val script = "window.__TAURI_IPC__(${result.put("id", id)})"
        val view = webView ?: return
        Handler(Looper.getMainLooper()).post { view.evaluateJavascript(script, null) }
    }
}

abstract class Plugin(private val activity: Activity) {
    /** The Android permissions of each alias that the plugin's @TauriPlugin declares. */
    private val aliases: Map<String, Array<String>>
        get() = javaClass.getAnnotation(TauriPlugin::class.java)?.permissions.orEmpty().associate { it.alias to it.strings }
    private val asked = activity.getSharedPreferences("tauri_permission_requests", Context.MODE_PRIVATE)

    /** Granted when all of the alias's permissions are; denied once one of them was asked and refused without a rationale. */
    fun getPermissionState(alias: String): PermissionState? {
        val strings = aliases[alias] ?: return null
        val missing = strings.filter { ContextCompat.checkSelfPermission(activity, it) != PackageManager.PERMISSION_GRANTED }
        return when {
            missing.isEmpty() -> PermissionState.GRANTED
            strings.any { ActivityCompat.shouldShowRequestPermissionRationale(activity, it) } -> PermissionState.PROMPT_WITH_RATIONALE
            missing.any { asked.getBoolean(it, false) } -> PermissionState.DENIED
            else -> PermissionState.PROMPT
        }
    }

    /** Asks the user for the alias's permissions; the plugin's [callbackName] method gets [call] afterwards. */
    fun requestPermissionForAlias(alias: String, call: Invoke, callbackName: String) {
        val strings = aliases[alias] ?: return call.reject("permission alias not declared: $alias", "PERMISSION_ALIAS_UNKNOWN")
        asked.edit().apply { strings.forEach { putBoolean(it, true) } }.apply()
        val registry = (activity as ComponentActivity).activityResultRegistry
        var launcher: ActivityResultLauncher<Array<String>>? = null
        launcher = registry.register("tauri-permission-" + requests.incrementAndGet(), ActivityResultContracts.RequestMultiplePermissions()) {
            launcher?.unregister()
            javaClass.getDeclaredMethod(callbackName, Invoke::class.java).apply { isAccessible = true }.invoke(this, call)
        }
        Handler(Looper.getMainLooper()).post { launcher.launch(strings) }
    }

    /** The library's command: each declared alias with its state. */
    @Command
    open fun checkPermissions(invoke: Invoke) =
        invoke.resolve(JSObject().apply { aliases.keys.forEach { put(it, getPermissionState(it).toString()) } })

    open fun load(webView: WebView) = Unit
    open fun onNewIntent(intent: Intent) = Unit
    open fun onResume() = Unit
    open fun onPause() = Unit
    open fun onStop() = Unit
    open fun onDestroy() = Unit
}

private val requests = java.util.concurrent.atomic.AtomicInteger()

object PluginManager {
    private val plugins = LinkedHashMap<String, Plugin>()
    private var webView: WebView? = null

    /** What the app's native side calls once the WebView exists: the plugin serves its commands. */
    fun load(webView: WebView, name: String, plugin: Plugin) {
        this.webView = webView
        plugins[name] = plugin
        plugin.load(webView)
    }

    /** Runs the message's command on the plugin that declares it; a thrown error rejects. */
    fun postIpcMessage(message: String) {
        val request = JSONObject(message)
        val args = JSObject(request.optJSONObject("args")?.toString() ?: "{}")
        val invoke = Invoke(request.optLong("id"), webView, args)
        val cmd = request.optString("cmd")
        val target = plugins.values.firstNotNullOfOrNull { plugin ->
            plugin.javaClass.methods.firstOrNull { it.name == cmd && it.isAnnotationPresent(Command::class.java) }
                ?.let { plugin to it }
        } ?: return invoke.reject("command not found: $cmd", "COMMAND_NOT_FOUND")
        try {
            target.second.invoke(target.first, invoke)
        } catch (error: java.lang.reflect.InvocationTargetException) {
            invoke.reject(error.cause?.message, error.cause?.message)
        }
    }

    fun onActivityCreate(activity: Activity) = Unit
    fun onNewIntent(intent: Intent) = plugins.values.forEach { it.onNewIntent(intent) }
    fun onRestart(activity: Activity) = Unit
    fun onResume() = plugins.values.forEach { it.onResume() }
    fun onPause() = plugins.values.forEach { it.onPause() }
    fun onStop() = plugins.values.forEach { it.onStop() }
    fun onConfigurationChanged(config: Configuration) = Unit

    fun onDestroy(activity: Activity) {
        plugins.values.forEach { it.onDestroy() }
        plugins.clear()
        webView = null
    }
}
