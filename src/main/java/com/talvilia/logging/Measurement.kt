/*
 * Times named measurements: each name maps to an item holding its creation time and
 * insertion-ordered event timestamps. Finishing a name renders per-event gaps plus a total as a
 * JSON array, prefixes the current time and removes the entry from the shared concurrent map.
 */
package com.talvilia.logging

import com.alibaba.fastjson2.JSONArray
import com.alibaba.fastjson2.JSONObject
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.LinkedHashMap
import java.util.concurrent.ConcurrentHashMap

class Measurement private constructor() {
    private val measurementCache: ConcurrentHashMap<String, MeasureItem> = ConcurrentHashMap(8)
    fun start(measureName: String) {
        // A name that is already running keeps its original start time, so calling start again
        // does not reset it.
        if (!measurementCache.containsKey(measureName)) {
            val item = MeasureItem()
            measurementCache[measureName] = item
        }
    }

    fun addEvent(measureName: String, eventName: String) {
        // Without a prior start, the item is created here, so the first event's gap is near zero.
        if (!measurementCache.containsKey(measureName)) {
            val item = MeasureItem()
            measurementCache[measureName] = item
        }
        val item = measurementCache[measureName]
        item!!.addEventTime(eventName)
    }

    fun getMeasureResult(measureName: String): String {
        return if (!measurementCache.containsKey(measureName)) {
            ""
        } else {
            val item = measurementCache[measureName]
            item!!.buildEventJson()
        }
    }

    fun finish(measureName: String): String {
        val simpleDateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS")
        val timeStr = simpleDateFormat.format(System.currentTimeMillis())
        // For an unknown name, only the timestamp is returned.
        if (!measurementCache.containsKey(measureName)) {
            return timeStr
        }
        val item = measurementCache[measureName]
        val result = "$timeStr ${measureName}事件各节点耗时：" + item!!.buildEventJson()
        // Removing the entry lets the same name be started afresh later.
        measurementCache.remove(measureName)
        return result
    }

    fun store(measureName: String) {
        val logContent = finish(measureName)
        FsLogger.debug("writing log file")
        try {
            FsLogger.debug(logContent)
        } catch (e: IOException) {
            e.printStackTrace()
        }
    }

    inner class MeasureItem {
        private val startTime = System.currentTimeMillis()
        /**
         * Insertion-ordered, so a repeated event name keeps its first position but takes the
         * newest time.
         */
        private val eventTimeMap = LinkedHashMap<String, Long>()
        fun addEventTime(eventName: String) {
            eventTimeMap[eventName] = System.currentTimeMillis()
        }

        /**
         * Each gap is measured from the previous event. For example, a start at 1000 with events a
         * at 1200 and b at 1500 gives [{"a":200},{"b":300}], followed by a total of 500.
         */
        fun buildEventJson(): String {
            val jsonarr = JSONArray()
            var lastTime = startTime
            for ((key, value) in eventTimeMap) {
                val jsObject = JSONObject()
                jsObject[key] = value - lastTime
                lastTime = value
                jsonarr.add(jsObject)
            }
            val jsObject = JSONObject()
            jsObject["总耗时"] = lastTime - startTime
            jsonarr.add(jsObject)
            return jsonarr.toJSONString()
        }
    }

    companion object {
        private var instance: Measurement? = null

        fun getInstance(): Measurement? {
            if (instance == null) {
                instance = Measurement()
            }
            return instance
        }
    }
}
