/*
 * Exception whose message is its code name, such as INVALID_PIN or PIN_LOCKED.
 */
package kr.co.branonia.charting.demo

internal class LocalOfflineAuthException(val codeName: String) : Exception(codeName)
