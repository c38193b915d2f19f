/*
 * Limits date picking to the days listed in the field's time_slots JSON. For each day it keeps
 * that day's slot times as short, locale-formatted strings in the field's time zone.
 */
package app.fields

import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Date
import java.util.LinkedHashMap
import java.util.TimeZone
import org.json.JSONObject

class DateSlotField(fieldData: JSONObject, timezone: TimeZone) : DateFieldBase(fieldData, timezone) {

    val timeFormat = SimpleDateFormat.getTimeInstance(SimpleDateFormat.SHORT)
    private val dateFormat = SimpleDateFormat("yyyy-MM-dd")
    /**
     * Keys are the JSON's date strings, and lookups format the asked date as yyyy-MM-dd in the
     * field's time zone, so a day matches only when the text is identical. A repeated date
     * replaces the earlier list, and the map keeps the JSON's order.
     */
    private val timesMap  = LinkedHashMap<String, List<String>>()

    init {
        timeFormat.timeZone = timezone
        dateFormat.timeZone = timezone

        val items = fieldData.getJSONArray("time_slots")
        for (i in 0 until items.length()) {
            val obj = items.getJSONObject(i)
            val timeList = ArrayList<String>()
            val times = obj.getJSONArray("times")
            for(x in 0 until times.length()) {
                val date = iso8601Format.parse(times.getString(x))
                timeList.add(timeFormat.format(date))
            }
            timesMap[obj.getString("date")] = timeList

        }
    }

    fun getTimesForDay(date: Date): List<String>? {
        return timesMap[dateFormat.format(date)]
    }

    override fun isDateSelectable(date: Date): Boolean {
        return timesMap.containsKey(dateFormat.format(date))
    }
}
