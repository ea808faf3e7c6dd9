// Stand-in for what the device's OS does and Robolectric leaves out, used by the console and the
// tests: rename(2) (the recording store replaces its manifest by renaming), running the services the
// app starts, and a microphone that hears a 440 Hz tone about as fast as a real one gives it.
package kr.co.branonia.charting.demo.console

import android.app.Service
import android.os.Handler
import android.os.Looper
import java.nio.file.Files
import java.nio.file.Paths
import java.nio.file.StandardCopyOption
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicLong
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowLinux

@Implements(className = "libcore.io.Linux", isInAndroidSdk = false)
class ShadowLinuxRename : ShadowLinux() {
    @Implementation
    fun rename(oldPath: String, newPath: String) {
        Files.move(Paths.get(oldPath), Paths.get(newPath), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
    }
}

class AndroidOs : AutoCloseable {
    /** Bytes the microphone has given so far. */
    val captured = AtomicLong()
    private val services = CopyOnWriteArrayList<ServiceController<out Service>>()
    @Volatile private var running = true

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
        // Each started service of the app runs on the main looper, which the page's side turns.
        val application = shadowOf(RuntimeEnvironment.getApplication())
        val main = Handler(Looper.getMainLooper())
        Thread {
            while (running) {
                main.post {
                    val intent = application.nextStartedService
                    val name = intent?.component?.className
                    if (name != null && name.startsWith("kr.co.branonia.charting.demo.")) {
                        val service = Class.forName(name).asSubclass(Service::class.java)
                        services += Robolectric.buildService(service, intent).create().startCommand(0, services.size + 1)
                    }
                }
                Thread.sleep(10)
            }
        }.apply { isDaemon = true }.start()
    }

    override fun close() {
        running = false
        services.forEach { it.destroy() }
        ShadowAudioRecord.clearSource()
    }
}
