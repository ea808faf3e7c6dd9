/*
 * Declares an empty internal class with no fields or methods.
 */
package kr.co.branonia.charting.demo

@Suppress("unused")
internal class EcmaCanonicalJsonExternalSyntheticBackportWithForwarding0
