/*
 * Checks the library's output by capturing Logback events. captured attaches a ListAppender to one
 * named logger for the length of a block. gaps parses the JSON result of Measurement. All tests
 * share the single measurement instance, so each test uses its own event name and finishes it.
 */
package com.talvilia.logging

import ch.qos.logback.classic.Level
import ch.qos.logback.classic.spi.ILoggingEvent
import ch.qos.logback.core.read.ListAppender
import com.alibaba.fastjson2.JSON
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.slf4j.LoggerFactory
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class LoggingTest {
    /**
     * Matches the date-time prefix, to the millisecond, that starts every finish line.
     */
    private val stamp = "\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\\.\\d{3}"
    private val measurement = Measurement.getInstance()!!

    private fun captured(tag: String, block: () -> Unit): List<ILoggingEvent> {
        // The cast needs Logback bound behind SLF4J, because only its Logger accepts appenders.
        val logger = LoggerFactory.getLogger(tag) as ch.qos.logback.classic.Logger
        val appender = ListAppender<ILoggingEvent>().apply { start() }
        logger.addAppender(appender)
        try {
            block()
        } finally {
            // Detaching in finally stops the appender from collecting later events even when the
            // block throws.
            logger.detachAppender(appender)
        }
        return appender.list
    }

    /** The gaps of a result, name to milliseconds, in their order. */
    private fun gaps(json: String) = JSON.parseArray(json).map { (it as Map<*, *>).entries.single() }
        .map { it.key as String to (it.value as Number).toLong() }

    @Test
    fun compositionCountIsLoggedOnEachComposition() {
        // The composable always logs under FsTag, and its tag argument appears inside the message.
        val events = captured("FsTag") { composeAndRecompose("screen", 2) }
            .filter { it.formattedMessage.startsWith("Compositions: screen") }
        // Two frames give counts 0, 1 and 2, one for each composition.
        assertEquals(listOf("0", "1", "2"), events.map { it.formattedMessage.substringAfterLast(' ') })
        assertTrue(events.all { it.level == Level.DEBUG })
    }

    @Test
    fun taggedFunctionsLogAtTheirLevelWithTheStackTrace() {
        val err = IllegalStateException("cause")
        val events = captured("tagged") {
            logD("tagged", "d"); logD("tagged", "d!", err)
            logI("tagged", "i"); logI("tagged", "i!", err)
            logW("tagged", "w"); logW("tagged", "w!", err)
            logE("tagged", "e"); logE("tagged", "e!", err)
        }
        // Calls without a throwable have no throwableProxy, so they render as null.
        assertEquals(
            "DEBUG d null,DEBUG d! cause,INFO i null,INFO i! cause,WARN w null,WARN w! cause,ERROR e null,ERROR e! cause",
            events.joinToString(",") { "${it.level} ${it.formattedMessage} ${it.throwableProxy?.message}" })
    }

    @Test
    fun measurementGivesTheGapsInOrderAndTheTotal() {
        measurement.start("job")
        Thread.sleep(30)
        measurement.addEvent("job", "first")
        Thread.sleep(20)
        measurement.addEvent("job", "second")
        val gaps = gaps(measurement.getMeasureResult("job"))
        // The last entry is the total, under the fixed label shown here.
        assertEquals(listOf("first", "second", "总耗时"), gaps.map { it.first })
        // The sleeps set only lower bounds, because scheduling can stretch each gap.
        assertTrue(gaps[0].second >= 30 && gaps[1].second >= 20)
        // Each gap counts from the previous event, so the gaps sum to the total; for example, 31 +
        // 20 gives 51.
        assertEquals(gaps[0].second + gaps[1].second, gaps[2].second)

        val line = measurement.finish("job")
        assertTrue(Regex("$stamp job事件各节点耗时：\\[.*总耗时.*]").matches(line), line)
        // finish forgets the name, so its result is empty afterwards.
        assertEquals("", measurement.getMeasureResult("job"))
    }

    @Test
    fun unknownNamesGiveNoTimingsUntilAnEventStartsThem() {
        assertEquals("", measurement.getMeasureResult("never"))
        // Finishing an unknown name still returns the timestamp on its own.
        assertTrue(Regex(stamp).matches(measurement.finish("never")))

        // addEvent on a name that was never started starts it, giving one gap plus the total.
        measurement.addEvent("late", "only")
        assertEquals(listOf("only", "总耗时"), gaps(measurement.getMeasureResult("late")).map { it.first })
        measurement.finish("late")
    }

    @Test
    fun aRepeatedStartKeepsTheFirstStartTime() {
        measurement.start("twice")
        Thread.sleep(30)
        measurement.start("twice")
        measurement.addEvent("twice", "done")
        // The second start left the first start time in place, so the gap covers the earlier
        // sleep.
        assertTrue(gaps(measurement.getMeasureResult("twice"))[0].second >= 30)
        measurement.finish("twice")
    }

    @Test
    fun storeLogsTheFinishLine() {
        measurement.start("stored")
        measurement.addEvent("stored", "step")
        val events = captured("FsTag") { measurement.store("stored") }
        // store logs a notice first and then the finish line.
        assertEquals("writing log file", events[0].formattedMessage)
        assertTrue(Regex("$stamp stored事件各节点耗时：\\[.*]").matches(events[1].formattedMessage))
        assertTrue(events.all { it.level == Level.DEBUG })
    }

    @Test
    fun exceptionHandlersLogWhatTheyCatch() {
        val events = captured("FsTag") {
            runBlocking {
                // These scopes have no parent job, so each launch failure goes to the scope's
                // handler, and join returns after it.
                CoroutineScope(otherUncaughtExceptionHandler).launch { error("lost") }.join()
                CoroutineScope(swingExceptionHandler).launch { error("ui") }.join()
            }
        }
        assertEquals(
            listOf("Caught exception in other coroutine: lost", "Caught swing exception : ui"),
            events.map { it.formattedMessage })
        assertTrue(events.all { it.level == Level.ERROR })
    }
}
