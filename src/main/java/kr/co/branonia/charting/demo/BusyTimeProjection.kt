/*
 * Validates busy-time rows and returns them merged per day, so only a date and a time range leave
 * for each busy block. Each row is checked and then grouped by date in a sorted map, which makes
 * the output come out in date order. Each day's ranges are then sorted by start time and folded
 * into ranges that do not overlap.
 */
package kr.co.branonia.charting.demo

import java.time.LocalDate
import java.time.LocalTime
import org.json.JSONArray
import org.json.JSONObject

internal object BusyTimeProjection {
    fun normalize(input: JSONArray): JSONArray {
        // Rejects input with more than 4000 rows before any row is parsed.
        require(input.length() <= 4000) { "BUSY_CALENDAR_TOO_LARGE" }
        val days = sortedMapOf<String, MutableList<Pair<String, String>>>()
        for (index in 0 until input.length()) {
            val row = input.getJSONObject(index)
            // A row must have exactly these three keys; an extra key or a missing key fails here.
            require(row.keys().asSequence().toSet() == setOf("date", "start", "end")) { "BUSY_CALENDAR_PRIVATE_FIELD" }
            val date = row.getString("date"); val start = row.getString("start"); val end = row.getString("end")
            require(date.matches(Regex("\\d{4}-\\d{2}-\\d{2}")) && LocalDate.parse(date).toString() == date)
            require(start.matches(Regex("\\d{2}:\\d{2}")) && end.matches(Regex("\\d{2}:\\d{2}")))
            val open = LocalTime.parse(start).toSecondOfDay()
            // Only the end time may be 24:00, which stands for the end of the day; LocalTime
            // cannot parse that value.
            val close = if (end == "24:00") 86_400 else LocalTime.parse(end).toSecondOfDay()
            require(open < close)
            days.getOrPut(date) { mutableListOf() }.add(start to end)
        }
        val result = JSONArray()
        fun emit(active: Pair<String, String>?, date: String) { active?.let { result.put(JSONObject().put("date", date).put("start", it.first).put("end", it.second)) } }
        for ((date, intervals) in days) {
            var active: Pair<String, String>? = null
            // Overlapping or touching intervals of a day are merged into one.
            intervals.sortedBy { it.first }.forEach { next ->
                active = if (active == null || next.first > active!!.second) {
                    // Emits the finished range before the new range replaces it.
                    null.also { emit(active, date) }
                    next
                } else active!!.first to maxOf(active!!.second, next.second)
            }
            emit(active, date)
        }
        return result
    }
}
