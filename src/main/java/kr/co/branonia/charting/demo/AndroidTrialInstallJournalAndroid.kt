/*
 * Keeps one byte record in a single file through Android's AtomicFile, which both methods share
 * through the same lazy instance. read returns null when neither the file nor its backup exists,
 * and otherwise loads the whole content under a 1 MiB cap. write replaces the record as a whole,
 * so the previous content survives a failed write.
 */
package kr.co.branonia.charting.demo

import android.util.AtomicFile
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException

internal class AndroidTrialInstallJournalAndroid(
    private val target: File,
) : AndroidTrialInstallJournal.BlobIo {
    private val file by lazy { AtomicFile(target) }

    @Throws(IOException::class)
    override fun read(): ByteArray? {
        // AtomicFile may still hold the record only in its backup copy.
        val backup = File("${target.path}.bak")
        // With neither file present, openRead would throw FileNotFoundException, so null is how
        // callers learn that no record exists.
        if (!target.exists() && !backup.exists()) return null
        return file.openRead().use { input ->
            val output = ByteArrayOutputStream()
            val buffer = ByteArray(8 * 1024)
            while (true) {
                val length = input.read(buffer)
                if (length < 0) break
                // The check runs before each write into the buffer, so more than 1 MiB is never
                // held; a file one byte over 1 MiB throws IllegalArgumentException.
                require(output.size() + length <= 1024 * 1024) {
                    "ANDROID_INSTALL_RECORD_INVALID"
                }
                output.write(buffer, 0, length)
            }
            output.toByteArray()
        }
    }

    @Throws(IOException::class)
    override fun write(bytes: ByteArray) {
        val parent = requireNotNull(target.parentFile)
        require(parent.isDirectory || parent.mkdirs()) { "ANDROID_INSTALL_RECORD_UNAVAILABLE" }
        val output = file.startWrite()
        try {
            output.write(bytes)
            file.finishWrite(output)
        } catch (error: Exception) {
            // failWrite discards the partly written new file and keeps the old record, then the
            // original error is rethrown.
            file.failWrite(output)
            throw error
        }
    }
}
