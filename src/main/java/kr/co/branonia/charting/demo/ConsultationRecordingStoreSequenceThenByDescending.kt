/*
 * Orders by the wrapped comparator and breaks its ties by descending integer "sequence", so the
 * higher sequence comes first; a missing sequence counts as 0.
 */
package kr.co.branonia.charting.demo

import org.json.JSONObject

internal class ConsultationRecordingStoreSequenceThenByDescending(
    private val previousComparator: Comparator<JSONObject>,
) : Comparator<JSONObject> {
    override fun compare(a: JSONObject, b: JSONObject): Int {
        val previous = previousComparator.compare(a, b)
        if (previous != 0) {
            return previous
        }
        return compareValues(b.optInt("sequence"), a.optInt("sequence"))
    }

}
