/*
 * Declares the shared key name for an activity id.
 */
package kr.co.branonia.charting.demo

internal const val ACTIVITY_ID_KEY: String = "__wryActivityId"
