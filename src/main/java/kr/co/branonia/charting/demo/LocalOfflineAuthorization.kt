/*
 * Offline sign-in record; signIn fills id and resumeSecret with random tokens, and emergencyProof
 * is optional JSON.
 */
package kr.co.branonia.charting.demo

import org.json.JSONObject

data class LocalOfflineAuthorization(
    val id: String,
    val resumeSecret: String,
    val staffId: String,
    val displayName: String,
    val role: String,
    val storeId: String,
    val realmId: String,
    val deviceId: String,
    val issuedAt: String,
    val authVersion: Long,
    val emergencyProof: JSONObject? = null,
)
