/*
 * Encrypts audio blocks with AES-GCM under a key held in the Android keystore and appends them as
 * frames to a segment file; it also writes and reads a single encrypted document that is replaced
 * by rename. appendFrame and scan share one frame layout and one associated-data builder. A frame
 * therefore decrypts only when the caller passes the same recording and segment ids, and the
 * frame's own index, start sample and length still match. scan reads frames from the start,
 * requires indices 0, 1, 2 in order, and can cut an unfinished last frame off the file.
 * keyProvider is called for every encrypt and decrypt; the default creates the keystore key on
 * first use.
 */
package kr.co.branonia.charting.demo

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.system.Os
import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.RandomAccessFile
import java.security.KeyStore
import java.security.MessageDigest
import java.util.Base64
import javax.crypto.AEADBadTagException
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

/**
 * Any replacement keyProvider must return the same key on every call, or frames written earlier
 * stop decrypting.
 */
internal class ConsultationRecordingCrypto(
    private val keyProvider: () -> SecretKey = { ensureAndroidKey() },
) {
    data class Frame(
        val blockIndex: Int,
        val startSample: Long,
        val plaintext: ByteArray,
    )

    // validBytes is the file offset just past the last frame that decrypted. truncatedTail is true
    // when scanning stopped at an incomplete header or ciphertext.
    data class ScanResult(
        val frames: List<Frame>,
        val validBytes: Long,
        val truncatedTail: Boolean,
    )

    // Callers must append block indices 0, 1, 2 in sequence, because scan rejects any other order;
    // this method does not check the existing file.
    fun appendFrame(
        file: File,
        recordingId: String,
        segmentId: String,
        blockIndex: Int,
        startSample: Long,
        plaintext: ByteArray,
    ) {
        require(blockIndex >= 0 && startSample >= 0 && plaintext.isNotEmpty()) { "VOICE_STORAGE_INVALID" }
        /**
         * Accepted sizes are 1 to 65536 bytes, the same range scan allows, so a frame written here
         * is never rejected for its size.
         */
        require(plaintext.size <= MAX_PLAINTEXT_BLOCK_BYTES) { "VOICE_STORAGE_INVALID" }
        file.parentFile?.mkdirs()
        /**
         * The associated data includes plaintext.size, so changing the stored length field makes
         * decryption fail.
         */
        val encrypted = encrypt(
            plaintext,
            aad(recordingId, segmentId, blockIndex, startSample, plaintext.size),
        )
        // Frame layout: magic, block index, start sample, plaintext length, IV, ciphertext length, ciphertext.
        FileOutputStream(file, true).use { rawOutput ->
            DataOutputStream(rawOutput).use { output ->
                output.writeInt(FRAME_MAGIC)
                output.writeInt(blockIndex)
                output.writeLong(startSample)
                output.writeInt(plaintext.size)
                output.write(encrypted.iv)
                output.writeInt(encrypted.ciphertext.size)
                output.write(encrypted.ciphertext)
                output.flush()
                // Syncing makes a returned frame durable. A crash partway through leaves a partial
                // frame, which scan reports as a truncated tail.
                rawOutput.fd.sync()
            }
        }
    }

    fun scan(
        file: File,
        recordingId: String,
        segmentId: String,
        repairIncompleteTail: Boolean,
    ): ScanResult {
        if (!file.exists()) return ScanResult(emptyList(), 0L, false)
        val frames = mutableListOf<Frame>()
        var lastValidEnd = 0L
        var truncatedTail = false
        // The file is opened read-write only when repairing, because setLength needs write access.
        RandomAccessFile(file, if (repairIncompleteTail) "rw" else "r").use { input ->
            while (input.filePointer < input.length()) {
                val frameStart = input.filePointer
                // The fixed header is 36 bytes (4+4+8+4+12+4); fewer remaining bytes means the
                // header was cut off.
                if (input.length() - frameStart < FIXED_FRAME_HEADER_BYTES) {
                    truncatedTail = true
                    break
                }
                val magic = input.readInt()
                // Only the tail may be partial, so a wrong magic at a frame boundary counts as
                // corruption, not truncation.
                if (magic != FRAME_MAGIC) throw VoiceStorageException("VOICE_STORAGE_AUTH_FAILED")
                val blockIndex = input.readInt()
                val startSample = input.readLong()
                val plaintextLength = input.readInt()
                val iv = ByteArray(IV_BYTES).also(input::readFully)
                val ciphertextLength = input.readInt()
                // The second frame must carry index 1, and so on. Ciphertext must be the plaintext
                // plus the 16 tag bytes, for example 4000 bytes of audio gives 4016.
                if (blockIndex != frames.size ||
                    startSample < 0 ||
                    plaintextLength !in 1..MAX_PLAINTEXT_BLOCK_BYTES ||
                    ciphertextLength != plaintextLength + TAG_BYTES
                ) throw VoiceStorageException("VOICE_STORAGE_AUTH_FAILED")
                // A partially written last frame is treated as a truncated tail, not as corruption.
                if (input.length() - input.filePointer < ciphertextLength) {
                    truncatedTail = true
                    break
                }
                val ciphertext = ByteArray(ciphertextLength).also(input::readFully)
                val plaintext = try {
                    Cipher.getInstance(TRANSFORMATION).apply {
                        init(
                            Cipher.DECRYPT_MODE,
                            keyProvider(),
                            GCMParameterSpec(TAG_BITS, iv),
                        )
                        // The associated data is rebuilt from the caller's ids and the stored
                        // header values. A wrong recording id, or an edited header field, makes
                        // doFinal throw AEADBadTagException.
                        updateAAD(aad(recordingId, segmentId, blockIndex, startSample, plaintextLength))
                    }.doFinal(ciphertext)
                } catch (_: AEADBadTagException) {
                    throw VoiceStorageException("VOICE_STORAGE_AUTH_FAILED")
                }
                frames += Frame(blockIndex, startSample, plaintext)
                // This advances only after a successful decrypt, so on truncation it points at the
                // start of the partial frame.
                lastValidEnd = input.filePointer
            }
            if (repairIncompleteTail && truncatedTail) {
                // Cutting the partial frame lets the next appendFrame continue straight after the
                // last good frame. Otherwise the leftover bytes would be read as the next frame's
                // header.
                input.setLength(lastValidEnd)
                input.fd.sync()
            }
        }
        // Without truncation, lastValidEnd equals the file length.
        return ScanResult(frames, lastValidEnd, truncatedTail)
    }

    // Layout is magic, IV, ciphertext length, ciphertext. The data is written to a sibling temp
    // file, synced, then renamed over the target, so the target holds either the old or the new
    // complete content. The reader must pass the same aadLabel.
    fun writeEncryptedJsonAtomic(target: File, aadLabel: String, plaintext: ByteArray) {
        target.parentFile?.mkdirs()
        val encrypted = encrypt(plaintext, aadLabel.toByteArray(Charsets.UTF_8))
        // For example, "manifest.json" uses "manifest.json.tmp". A leftover temp file is
        // overwritten, since append is false.
        val temp = File(target.parentFile, "${target.name}.tmp")
        FileOutputStream(temp, false).use { rawOutput ->
            DataOutputStream(rawOutput).use { output ->
                output.writeInt(MANIFEST_MAGIC)
                output.write(encrypted.iv)
                output.writeInt(encrypted.ciphertext.size)
                output.write(encrypted.ciphertext)
                output.flush()
                rawOutput.fd.sync()
            }
        }
        try {
            // The rename replaces any existing target. On failure the temp file is removed.
            Os.rename(temp.absolutePath, target.absolutePath)
        } catch (error: Exception) {
            temp.delete()
            throw VoiceStorageException("VOICE_STORAGE_FAILED", error)
        }
    }

    // Returns null only when the file is missing; malformed, oversized or wrongly labelled content
    // throws.
    fun readEncryptedJson(target: File, aadLabel: String): ByteArray? {
        if (!target.exists()) return null
        return try {
            RandomAccessFile(target, "r").use { input ->
                if (input.length() < MANIFEST_FIXED_BYTES || input.readInt() != MANIFEST_MAGIC) {
                    throw VoiceStorageException("VOICE_STORAGE_AUTH_FAILED")
                }
                val iv = ByteArray(IV_BYTES).also(input::readFully)
                val ciphertextLength = input.readInt()
                // The length must equal exactly the remaining bytes, so trailing data is rejected.
                // The 4 MiB cap bounds the allocation.
                if (ciphertextLength < TAG_BYTES ||
                    ciphertextLength > MAX_MANIFEST_BYTES ||
                    input.length() - input.filePointer != ciphertextLength.toLong()
                ) throw VoiceStorageException("VOICE_STORAGE_AUTH_FAILED")
                val ciphertext = ByteArray(ciphertextLength).also(input::readFully)
                Cipher.getInstance(TRANSFORMATION).apply {
                    init(
                        Cipher.DECRYPT_MODE,
                        keyProvider(),
                        GCMParameterSpec(TAG_BITS, iv),
                    )
                    updateAAD(aadLabel.toByteArray(Charsets.UTF_8))
                }.doFinal(ciphertext)
            }
        } catch (error: VoiceStorageException) {
            // Rethrowing here keeps the exceptions raised above from being wrapped again; every
            // other error, including a bad tag, becomes an authentication failure.
            throw error
        } catch (error: Exception) {
            throw VoiceStorageException("VOICE_STORAGE_AUTH_FAILED", error)
        }
    }

    // No IV is supplied. The key requires randomized encryption, so the cipher creates a fresh IV
    // at init, which is read back here. It must be 12 bytes, because readers read exactly 12.
    private fun encrypt(
        plaintext: ByteArray,
        aad: ByteArray,
    ): EncryptedValue = try {
        val cipher = Cipher.getInstance(TRANSFORMATION).apply {
            init(Cipher.ENCRYPT_MODE, keyProvider())
        }
        val iv = cipher.iv ?: throw VoiceStorageException("VOICE_STORAGE_FAILED")
        if (iv.size != IV_BYTES) throw VoiceStorageException("VOICE_STORAGE_FAILED")
        cipher.updateAAD(aad)
        EncryptedValue(iv = iv.copyOf(), ciphertext = cipher.doFinal(plaintext))
    } catch (error: VoiceStorageException) {
        throw error
    } catch (error: Exception) {
        throw VoiceStorageException("VOICE_STORAGE_FAILED", error)
    }

    private data class EncryptedValue(
        val iv: ByteArray,
        val ciphertext: ByteArray,
    )

    companion object {
        const val KEY_ALIAS = "bc_consultation_recording_v1"
        /**
         * This size limit is shared by appendFrame and scan.
         */
        const val MAX_PLAINTEXT_BLOCK_BYTES = 64 * 1024
        private const val TRANSFORMATION = "AES/GCM/NoPadding"
        private const val FRAME_MAGIC = 0x42435631
        private const val MANIFEST_MAGIC = 0x42434D31
        private const val IV_BYTES = 12
        private const val TAG_BITS = 128
        private const val TAG_BYTES = TAG_BITS / 8
        private const val FIXED_FRAME_HEADER_BYTES = 4 + 4 + 8 + 4 + IV_BYTES + 4
        private const val MANIFEST_FIXED_BYTES = 4 + IV_BYTES + 4 + TAG_BYTES
        private const val MAX_MANIFEST_BYTES = 4 * 1024 * 1024

        /**
         * Returns the existing key under KEY_ALIAS, or generates an AES key restricted to GCM
         * without padding, with random IVs and no user authentication. A different alias would
         * produce a new key that cannot open older files.
         */
        private fun ensureAndroidKey(): SecretKey {
            val keyStore = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
            if (keyStore.containsAlias(KEY_ALIAS)) {
                return keyStore.getKey(KEY_ALIAS, null) as SecretKey
            }
            val generator = KeyGenerator.getInstance(
                KeyProperties.KEY_ALGORITHM_AES,
                "AndroidKeyStore",
            )
            generator.init(
                KeyGenParameterSpec.Builder(
                    KEY_ALIAS,
                    KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT,
                )
                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                    .setRandomizedEncryptionRequired(true)
                    .setUserAuthenticationRequired(false)
                    .build(),
            )
            return generator.generateKey()
        }

        fun sha256(bytes: ByteArray): String =
            "sha256:" + Base64.getUrlEncoder().withoutPadding().encodeToString(
                MessageDigest.getInstance("SHA-256").digest(bytes),
            )

        /**
         * Hashes the plaintexts concatenated in list order, giving the same result as sha256 over
         * the joined bytes.
         */
        fun sha256(frames: Iterable<Frame>): String =
            "sha256:" + Base64.getUrlEncoder().withoutPadding().encodeToString(
                frames.fold(MessageDigest.getInstance("SHA-256")) { digest, frame ->
                    digest.apply { update(frame.plaintext) }
                }.digest(),
            )

        // Binds each block's ciphertext to its recording, segment and position.
        private fun aad(
            recordingId: String,
            segmentId: String,
            blockIndex: Int,
            startSample: Long,
            plaintextLength: Int,
        ): ByteArray {
            // writeUTF prefixes each string with its length, so ids "ab"+"c" and "a"+"bc" give
            // different associated data. It throws for strings whose encoded form exceeds 65535
            // bytes.
            val output = ByteArrayOutputStream()
            DataOutputStream(output).use { data ->
                data.writeUTF("bc-voice-block-v1")
                data.writeUTF(recordingId)
                data.writeUTF(segmentId)
                data.writeInt(blockIndex)
                data.writeLong(startSample)
                data.writeInt(plaintextLength)
            }
            return output.toByteArray()
        }
    }
}
