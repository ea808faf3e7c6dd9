/*
 * Sorts records by "startedAt" text, descending; records lacking the field read as empty and come
 * last.
 */
package kr.co.branonia.charting.demo

import org.json.JSONObject

internal class ConsultationRecordingStoreStartedAtDescending : Comparator<JSONObject> {
    override fun compare(a: JSONObject, b: JSONObject): Int =
        compareValues(b.optString("startedAt"), a.optString("startedAt"))

}
