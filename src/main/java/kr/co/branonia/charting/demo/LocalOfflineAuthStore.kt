package kr.co.branonia.charting.demo

import kotlin.text.Charsets

/**
 * The key alias and the preferences name share one string.
 */
internal const val LOCAL_AUTH_KEY_ALIAS = "bc_local_offline_auth_v1"

private const val LOCAL_AUTH_PREFS_NAME = "bc_local_offline_auth_v1"

private const val LOCAL_AUTH_VERSION = 1

/**
 * A PIN verifier uses 120,000 iterations, a 16-byte salt and 256 bits of output.
 */
private const val LOCAL_PIN_KDF_ITERATIONS = 120_000

private const val LOCAL_PIN_VERIFIER_BITS = 256

private const val LOCAL_PIN_SALT_BYTES = 16

private val LOCAL_AUTH_AAD = "body-conditioner-local-offline-auth-v1".toByteArray(Charsets.UTF_8)

internal fun localOfflineAuthRuntimeVersion(): Int = LOCAL_AUTH_VERSION
