/*
 * Builds a runtime-info JSON report for the Android package. currentSignerDigests turns signing
 * certificate bytes into lowercase hex SHA-256 strings, sorted and without duplicates. report
 * checks that its signer list has exactly that shape, along with the package id, the version and
 * the positive native format numbers. It then assembles a JSONObject with a fixed schema string.
 * Any failed check throws IllegalArgumentException, so no partial report is returned.
 */
package kr.co.branonia.charting.demo

import java.io.IOException
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

internal object AndroidUpdateRuntimeInfo {
    private const val MAX_SAFE_INTEGER = 9_007_199_254_740_991L

    @Throws(IOException::class, NoSuchAlgorithmException::class)
    fun currentSignerDigests(
        multiple: Boolean,
        contents: List<ByteArray>,
        history: List<ByteArray>?,
    ): List<String> {
        // Without multiple signers, only the newest certificate in the rotation history counts.
        val roots = if (multiple) contents else listOfNotNull(history?.lastOrNull())
        // A missing or empty history, an empty contents list in the multiple case, or any
        // zero-length certificate fails here with IllegalArgumentException.
        require(roots.isNotEmpty() && roots.all { it.isNotEmpty() })
        // Each digest is 32 bytes rendered as 64 hex characters. The 0xff mask keeps byte -1 as
        // "ff" instead of a sign-extended "ffffffff". Sorting makes the result independent of
        // input order.
        return roots
            .map { root ->
                MessageDigest.getInstance("SHA-256").digest(root)
                    .joinToString("") { "%02x".format(it.toInt() and 0xff) }
            }
            .distinct()
            .sorted()
    }

    @Throws(JSONException::class)
    fun report(
        packageId: String,
        expectedPackageId: String,
        versionName: String?,
        versionCode: Long,
        currentSigners: List<String>,
        pairedHubProtocol: Int,
        syncQueueDocument: Int,
        localOfflineAuth: Int,
    ): JSONObject {
        // The id must equal the expected one and have at least two dot-separated segments, each
        // starting with a letter: "a.b_1" passes, while "a" and "a..b" fail.
        require(
            packageId == expectedPackageId &&
                Regex("""[A-Za-z][A-Za-z0-9_]*(?:\.[A-Za-z][A-Za-z0-9_]*)+""").matches(packageId),
        )
        // A null name fails the first test. A name with leading or trailing whitespace fails the
        // trim test. Control characters, DEL and the Unicode line and paragraph separators are
        // rejected too.
        require(
            versionName?.isNotBlank() == true &&
                versionName == versionName.trim() &&
                versionName.length <= 160 &&
                versionName.all { it >= ' ' && it != '\u007f' && it != '\u2028' && it != '\u2029' },
        )
        // MAX_SAFE_INTEGER is 2^53 - 1, so every accepted code is an integer a double holds exactly.
        require(versionCode in 1..MAX_SAFE_INTEGER)
        // This accepts exactly the form currentSignerDigests returns: non-empty, sorted, distinct,
        // 64 lowercase hex characters each.
        require(
            currentSigners.isNotEmpty() &&
                currentSigners == currentSigners.distinct().sorted() &&
                currentSigners.all { Regex("[a-f0-9]{64}").matches(it) },
        )
        require(pairedHubProtocol > 0 && syncQueueDocument > 0 && localOfflineAuth > 0)
        return JSONObject()
            .put("schema", "BC-ANDROID-RUNTIME-INFO-1")
            .put("platform", "android")
            .put(
                "package",
                JSONObject()
                    .put("packageId", packageId)
                    .put("versionName", versionName)
                    .put("versionCode", versionCode),
            )
            .put("currentSignerSha256", JSONArray(currentSigners))
            .put(
                "nativeFormats",
                JSONObject()
                    .put("pairedHubProtocol", pairedHubProtocol)
                    .put("syncQueueDocument", syncQueueDocument)
                    .put("localOfflineAuth", localOfflineAuth),
            )
    }
}
