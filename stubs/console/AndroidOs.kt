// Stand-in for what the device's OS and launcher do and Robolectric leaves out, used by the console
// and the tests: rename(2) (the recording store replaces its manifest by renaming), running the
// services the app starts (a start for a running service goes to that instance; one that stopped
// itself is destroyed), running JobScheduler jobs once due on the app's clock and honouring
// jobFinished, a microphone that hears a 440 Hz tone about as fast as a real one gives it, the boot
// count and the shop's Wi-Fi as the active network (and the store Wi-Fi a request names, this app's
// Wi-Fi suggestions, connections over a network it gives), the installed package's one signing certificate
// (and whether the user lets the app install packages), the user's answers to permission requests,
// the hub's BLE peripheral within range, and the launcher's appointment widget.
package kr.co.branonia.charting.demo.console

import android.app.Activity
import android.app.Service
import android.app.job.JobInfo
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.app.job.JobService
import android.appwidget.AppWidgetManager
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Network
import android.net.NetworkInfo
import android.net.NetworkRequest
import android.net.wifi.WifiManager
import android.net.wifi.WifiNetworkSpecifier
import android.net.wifi.WifiNetworkSuggestion
import android.os.Handler
import android.os.Looper
import android.os.PersistableBundle
import android.os.SystemClock
import android.provider.Settings
import android.view.View
import android.widget.TextView
import java.net.URL
import java.net.URLConnection
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.file.Files
import java.nio.file.Paths
import java.nio.file.StandardCopyOption
import java.security.KeyStore
import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import kr.co.branonia.charting.demo.AppointmentWidgetProvider
import kr.co.branonia.charting.demo.BLE_PROVISIONING_PAYLOAD_UUID
import kr.co.branonia.charting.demo.BLE_PROVISIONING_SERVICE_UUID
import kr.co.branonia.charting.demo.HexByteFormatter
import kr.co.branonia.charting.demo.R
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowActivity
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowBluetoothDevice
import org.robolectric.shadows.ShadowConnectivityManager
import org.robolectric.shadows.ShadowWifiManager
import org.robolectric.shadows.ShadowLinux
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowNetworkInfo

@Implements(className = "libcore.io.Linux", isInAndroidSdk = false)
class ShadowLinuxRename : ShadowLinux() {
    @Implementation
    fun rename(oldPath: String, newPath: String) {
        Files.move(Paths.get(oldPath), Paths.get(newPath), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
    }
}

/** Keeps what each network request asked for, so the OS stand-in can answer it as a device would. */
@Implements(ConnectivityManager::class)
class ShadowStoreWifiRequests : ShadowConnectivityManager() {
    @Implementation
    override fun requestNetwork(request: NetworkRequest, callback: ConnectivityManager.NetworkCallback) {
        super.requestNetwork(request, callback)
        requests[callback] = request
    }

    companion object {
        val requests = ConcurrentHashMap<ConnectivityManager.NetworkCallback, NetworkRequest>()
    }
}

/** This app's Wi-Fi suggestions as the OS holds them; the next removal can be made to fail. */
@Implements(WifiManager::class)
class ShadowStoreWifiSuggestions : ShadowWifiManager() {
    @Implementation
    fun removeNetworkSuggestions(suggestions: List<WifiNetworkSuggestion>): Int {
        if (failNextRemoval.getAndSet(false)) return WifiManager.STATUS_NETWORK_SUGGESTIONS_ERROR_INTERNAL
        held.clear()
        return WifiManager.STATUS_NETWORK_SUGGESTIONS_SUCCESS
    }

    @Implementation
    override fun getNetworkSuggestions(): List<WifiNetworkSuggestion> = held.toList()

    companion object {
        val held = CopyOnWriteArrayList<WifiNetworkSuggestion>()
        val failNextRemoval = AtomicBoolean()
    }
}

/** A connection over a network the OS stand-in gives goes out on this machine's own network. */
@Implements(Network::class)
class ShadowStoreWifiConnections : ShadowNetwork() {
    @Implementation
    fun openConnection(url: URL): URLConnection = url.openConnection()
}

class AndroidOs : AutoCloseable {
    /** Bytes the microphone has given so far. */
    val captured = AtomicLong()
    private val app = RuntimeEnvironment.getApplication()
    private val services = ConcurrentHashMap<String, ServiceController<out Service>>()
    private var startIds = 0
    /** Pending jobs as first seen, with the app-clock time they come due. */
    private val due = HashMap<Int, Pair<JobInfo, Long>>()
    private val runningJobs = HashMap<Int, Pair<JobInfo, ServiceController<out JobService>>>()
    private val connectivity = app.getSystemService(ConnectivityManager::class.java)
    private val wifi = ShadowNetwork.newInstance(WIFI_NET_ID)
    /** The shop's store Wi-Fi, which a bc-edge QR names; the OS joins it when a request names it. */
    private val storeWifi = ShadowNetwork.newInstance(STORE_WIFI_NET_ID)
    @Volatile var storeWifiCredentials = "branonia-store" to "store-pass-1"
    @Volatile private var wifiOn = true
    /** The activity whose permission requests the user answers: "grant", "deny" or "deny-forever". */
    @Volatile var activity: Activity? = null
    @Volatile var permissionAnswer = "grant"
    /** Permissions the user refused with "don't ask again". */
    private val deniedForever = ConcurrentHashMap.newKeySet<String>()
    private var answered: ShadowActivity.PermissionsRequest? = null
    @Volatile private var running = true

    /** The certificate the installed package is signed with: opaque bytes to the app, which hashes them. */
    private val signingCertificate = "branonia charting demo: the OS stand-in's signing certificate".toByteArray()
    val signerSha256: String = MessageDigest.getInstance("SHA-256").digest(signingCertificate).joinToString("", transform = HexByteFormatter)

    init {
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInByteArray(audioData: ByteArray, offsetInBytes: Int, sizeInBytes: Int, isBlocking: Boolean): Int {
                Thread.sleep(5)
                val start = captured.get() / 2
                for (i in 0 until sizeInBytes / 2) {
                    val sample = (8_000 * Math.sin(2 * Math.PI * 440 * (start + i) / 16_000.0)).toInt()
                    audioData[offsetInBytes + 2 * i] = sample.toByte()
                    audioData[offsetInBytes + 2 * i + 1] = (sample shr 8).toByte()
                }
                captured.addAndGet(sizeInBytes.toLong())
                return sizeInBytes
            }
        })
        Settings.Global.putInt(app.contentResolver, Settings.Global.BOOT_COUNT, 1)
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).signingInfo =
            SigningInfo().also { shadowOf(it).setSignatures(arrayOf(Signature(signingCertificate))) }
        allowInstalls(false)
        // The shop's Wi-Fi is the active network.
        shadowOf(connectivity).clearAllNetworks()
        shadowOf(connectivity).setActiveNetworkInfo(addWifi(wifi))
        // The app's started services and due jobs run on the main looper, which the page's side turns.
        val main = Handler(Looper.getMainLooper())
        Thread {
            while (running) {
                main.post { if (running) step() }
                Thread.sleep(10)
            }
        }.apply { isDaemon = true }.start()
    }

    private fun step() {
        val application = shadowOf(app)
        generateSequence { application.nextStartedService }.forEach { intent ->
            val name = intent.component?.className ?: return@forEach
            if (!name.startsWith("kr.co.branonia.charting.demo.")) return@forEach
            val running = services[name]
            if (running != null) running.withIntent(intent).startCommand(0, ++startIds)
            else services[name] = Robolectric.buildService(Class.forName(name).asSubclass(Service::class.java), intent)
                .create().startCommand(0, ++startIds)
        }
        generateSequence { application.nextStoppedService }.forEach { intent ->
            services.remove(intent.component?.className)?.destroy()
        }
        services.entries.removeIf { (_, controller) ->
            shadowOf(controller.get()).isStoppedBySelf.also { if (it) controller.destroy() }
        }
        runJobs()
        answerNetworkRequests()
        answerPermissionRequests()
    }

    /** The user answers the activity's newest permission request as [permissionAnswer] says. */
    private fun answerPermissionRequests() {
        val current = activity ?: return
        val request = shadowOf(current).lastRequestedPermission?.takeIf { it !== answered } ?: return
        answered = request
        val permissions = request.requestedPermissions
        // One refused with "don't ask again" shows no dialog: it comes back denied.
        val (granted, denied) = permissions.partition { permissionAnswer == "grant" && it !in deniedForever }
        if (permissionAnswer == "deny-forever") deniedForever += permissions
        shadowOf(app).grantPermissions(*granted.toTypedArray())
        shadowOf(app).denyPermissions(*denied.toTypedArray())
        // A denial the user may be asked again about shows a rationale; "don't ask again" does not.
        permissions.forEach { shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(it, permissionAnswer == "deny" && it !in deniedForever) }
        if (granted.isNotEmpty()) println("os: permissions ${granted.joinToString()} granted")
        if (denied.isNotEmpty()) println("os: permissions ${denied.joinToString()} denied")
        // The answer comes back as the platform's permission dialog returns it, which also ends the request.
        shadowOf(current).nextStartedActivityForResult
        val answer = Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, permissions)
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS,
                IntArray(permissions.size) { if (permissions[it] in granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED })
        Activity::class.java.getDeclaredMethod("dispatchRequestPermissionsResult", Int::class.java, Intent::class.java)
            .apply { isAccessible = true }.invoke(current, request.requestCode, answer)
    }

    /** A Wi-Fi request naming the store Wi-Fi (SSID and passphrase) gets it; any other one is unavailable. */
    private fun answerNetworkRequests() {
        val requests = ShadowStoreWifiRequests.requests
        requests.keys.toList().forEach { callback ->
            val request = requests.remove(callback) ?: return@forEach
            val config = (request.networkSpecifier as? WifiNetworkSpecifier)?.wifiConfiguration
            val (ssid, passphrase) = storeWifiCredentials
            if (!wifiOn || config?.SSID != "\"$ssid\"" || config.preSharedKey != "\"$passphrase\"") return@forEach callback.onUnavailable()
            addWifi(storeWifi)
            println("os: joined the store Wi-Fi $ssid")
            callback.onAvailable(storeWifi)
        }
    }

    /** Adds [network] as a connected Wi-Fi network; its network info. */
    private fun addWifi(network: Network): NetworkInfo = ShadowNetworkInfo.newInstance(
        NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED,
    ).also { info ->
        shadowOf(connectivity).addNetwork(network, info)
        shadowOf(connectivity).setNetworkCapabilities(network, ShadowNetworkCapabilities.newInstance().also {
            shadowOf(it).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        })
    }

    /** Starts each pending job once its wait (latency, or period) has passed on the app's clock. */
    private fun runJobs() {
        val scheduler = app.getSystemService(JobScheduler::class.java)
        val now = SystemClock.elapsedRealtime()
        val pending = scheduler.allPendingJobs
        pending.forEach { info ->
            // A periodic job may first run once its flex window opens; a one-shot one after its latency.
            if (due[info.id]?.first !== info) due[info.id] = info to now + if (info.isPeriodic) info.intervalMillis - info.flexMillis else info.minLatencyMillis
        }
        due.keys.retainAll(pending.map { it.id }.toSet())
        due.filter { (id, job) -> job.second <= now && id !in runningJobs }.forEach { (id, job) ->
            val info = job.first
            if (info.isPeriodic) due[id] = info to now + info.intervalMillis else scheduler.cancel(id)
            val service = Class.forName(info.service.className).asSubclass(JobService::class.java)
            val controller = Robolectric.buildService(service).create()
            println("os: job $id runs")
            val params = JobParameters(null, null, id, PersistableBundle(), null, null, 0, false, false, false, null, null, wifi)
            if (controller.get().onStartJob(params)) runningJobs[id] = info to controller else controller.destroy()
        }
        // Destroying a service idles the main looper (a nested step()): the job leaves the map first.
        runningJobs.filterValues { shadowOf(it.second.get()).isJobFinished }.forEach { (id, job) ->
            runningJobs.remove(id)
            job.second.destroy()
            // A one-shot job that asks for it is scheduled again (it waits its latency once more).
            if (shadowOf(job.second.get()).isRescheduleNeeded && !job.first.isPeriodic) scheduler.schedule(job.first)
        }
    }

    /** The OS still holds a store Wi-Fi suggestion of this app (as an earlier version left it), and the next removal fails. */
    fun suggestionStuck() {
        ShadowStoreWifiSuggestions.held += WifiNetworkSuggestion.Builder().setSsid(storeWifiCredentials.first)
            .setWpa2Passphrase(storeWifiCredentials.second).build()
        ShadowStoreWifiSuggestions.failNextRemoval.set(true)
    }

    /** The hub's BLE peripheral in range: the adapter on, a scan finds its provisioning service, GATT serves [payload]. */
    fun bleHub(payload: ByteArray) {
        val adapter: BluetoothAdapter = app.getSystemService(BluetoothManager::class.java).adapter
        shadowOf(adapter).setEnabled(true)
        val device = adapter.getRemoteDevice("02:11:22:33:44:55")
        (shadowOf(device) as ShadowBluetoothDevice).setGattConnectionInterceptor { gatt ->
            val service = BluetoothGattService(BLE_PROVISIONING_SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY)
            val characteristic = BluetoothGattCharacteristic(
                BLE_PROVISIONING_PAYLOAD_UUID, BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ,
            )
            @Suppress("DEPRECATION")
            characteristic.value = payload
            service.addCharacteristic(characteristic)
            shadowOf(gatt).addDiscoverableService(service)
            // The link comes up after connectGatt returns, as it does over the air.
            Handler(Looper.getMainLooper()).post { gatt.connect() }
        }
        // Advertising data: flags, then the complete list of 128-bit service UUIDs (little-endian).
        val uuid = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN)
            .putLong(BLE_PROVISIONING_SERVICE_UUID.leastSignificantBits)
            .putLong(BLE_PROVISIONING_SERVICE_UUID.mostSignificantBits).array()
        val advertisement = byteArrayOf(2, 0x01, 0x06, 17, 0x07) + uuid
        val record = ScanRecord::class.java.getMethod("parseFromBytes", ByteArray::class.java).invoke(null, advertisement) as ScanRecord
        @Suppress("DEPRECATION")
        shadowOf(adapter.bluetoothLeScanner).addScanResult(ScanResult(device, record, -50, 0L))
    }

    /** The keystore no longer holds the device's signing key (as after a restore onto another device). */
    fun loseDeviceKey() = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }.deleteEntry("bc_paired_hub_signing_v1")

    /** The user allows (or not) the app to install packages ("install unknown apps"). */
    fun allowInstalls(allowed: Boolean) = shadowOf(app.packageManager).setCanRequestPackageInstalls(allowed)

    /** The shop's Wi-Fi goes: the network is lost for every callback. */
    fun wifiOff() {
        wifiOn = false
        @Suppress("DEPRECATION") app.getSystemService(WifiManager::class.java).isWifiEnabled = false
        shadowOf(connectivity).apply {
            removeNetwork(wifi)
            setActiveNetworkInfo(null)
            networkCallbacks.toList().forEach { it.onLost(wifi) }
        }
    }

    /** The user taps the first action of the newest notification a running service shows. */
    fun tapNotificationAction() {
        services.values.mapNotNull { shadowOf(it.get()).lastForegroundNotification }.lastOrNull()
            ?.actions?.firstOrNull()?.actionIntent?.send()
    }

    /** The launcher places the appointment widget: it gets an id and its first update. */
    fun placeWidget(): Int = shadowOf(AppWidgetManager.getInstance(app))
        .createWidget(AppointmentWidgetProvider::class.java, R.layout.appointment_widget)

    /** What the placed widget shows: title, last received, the week's days with their busy blocks. */
    fun describeWidget(id: Int): String {
        val view = shadowOf(AppWidgetManager.getInstance(app)).getViewFor(id)
        fun text(viewId: Int) = view.findViewById<TextView>(viewId)?.text?.toString()?.replace("\n", "/")
        val days = listOf(
            R.id.appointment_day_0, R.id.appointment_day_1, R.id.appointment_day_2, R.id.appointment_day_3,
            R.id.appointment_day_4, R.id.appointment_day_5, R.id.appointment_day_6,
        ).map(::text)
        val empty = view.findViewById<View>(R.id.appointment_widget_empty)?.visibility == View.VISIBLE
        return "${text(R.id.appointment_widget_title)} | ${text(R.id.appointment_widget_status)} | " +
            "${text(R.id.appointment_widget_weekdays)} | $days${if (empty) " | ${text(R.id.appointment_widget_empty)}" else ""}"
    }

    /** The user taps the widget's add button: the intent of its PendingIntent, for the OS to deliver. */
    fun tapWidgetAdd(id: Int): Intent? {
        shadowOf(AppWidgetManager.getInstance(app)).getViewFor(id).findViewById<View>(R.id.appointment_widget_add).performClick()
        // Each delivery gets its own copy of the PendingIntent's intent, as on a device.
        return shadowOf(app).nextStartedActivity?.let(::Intent)
    }

    override fun close() {
        running = false
        services.values.forEach { it.destroy() }
        ShadowAudioRecord.clearSource()
    }

    private companion object {
        const val WIFI_NET_ID = 100
        const val STORE_WIFI_NET_ID = 101
    }
}
