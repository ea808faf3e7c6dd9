/*
 * Sorts newest "startedAt" first using plain string comparison; absent values become empty strings
 * and sort after all others.
 */
package kr.co.branonia.charting.demo

import org.json.JSONObject

internal class ConsultationRecordingStoreStatusPullSegmentIdsSortedByDescending : Comparator<JSONObject> {
    override fun compare(a: JSONObject, b: JSONObject): Int =
        compareValues(b.optString("startedAt"), a.optString("startedAt"))

}
