/*
 * Drives every entry point of the logging library once without a UI. composeAndRecompose builds a
 * bare Compose composition over a node-less applier and steps a hand-driven frame clock. main then
 * calls the tagged log functions, times a Measurement run and throws inside coroutines scoped to
 * the two exception handlers. The tests reuse composeAndRecompose to count compositions.
 */
package com.talvilia.logging

import androidx.compose.runtime.AbstractApplier
import androidx.compose.runtime.BroadcastFrameClock
import androidx.compose.runtime.Composition
import androidx.compose.runtime.Recomposer
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.snapshots.Snapshot
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.yield

/** An applier for a tree with no nodes. */
class NoNodes : AbstractApplier<Unit>(Unit) {
    override fun insertTopDown(index: Int, instance: Unit) {}
    override fun insertBottomUp(index: Int, instance: Unit) {}
    override fun remove(index: Int, count: Int) {}
    override fun move(from: Int, to: Int, count: Int) {}
    override fun onClear() {}
}

/** Composes [logCompositionCount] under a state, then changes the state and sends a frame, [frames] times. */
fun composeAndRecompose(tag: String, frames: Int) = runBlocking {
    val clock = BroadcastFrameClock()
    val recomposer = Recomposer(coroutineContext)
    // The recomposer loop runs with the clock in its context, so each sendFrame on that clock can
    // wake it.
    val recomposing = launch(clock) { recomposer.runRecomposeAndApplyChanges() }
    val state = mutableStateOf(0)
    val composition = Composition(NoNodes(), recomposer)
    composition.setContent {
        state.value
        logCompositionCount(tag)
    }
    repeat(frames) {
        // Writing the state does not schedule recomposition until the apply notifications that
        // follow are sent.
        state.value++
        Snapshot.sendApplyNotifications()
        // A frame sent before the recomposer awaits the clock reaches no one, so this yields until
        // something is waiting.
        while (!clock.hasAwaiters) yield()
        clock.sendFrame(System.nanoTime())
        // Waiting here finishes each recomposition before the next increment, so two frames give
        // three compositions: the initial one plus two.
        recomposer.awaitIdle()
    }
    // Teardown runs in this order so that runBlocking can return: cancel ends
    // runRecomposeAndApplyChanges, and join waits for its job.
    composition.dispose()
    recomposer.cancel()
    recomposing.join()
}

/** Runs every job of the library once. */
fun main() {
    composeAndRecompose("Example", 2)

    logD("Example", "a debug line")
    logI("Example", "an info line")
    logW("Example", "a warning line")
    logE("Example", "an error line", IllegalStateException("with its stack trace"))

    // getInstance returns a nullable, and !! fails at once if it is null.
    val measurement = Measurement.getInstance()!!
    measurement.start("load")
    Thread.sleep(20)
    measurement.addEvent("load", "read")
    Thread.sleep(10)
    measurement.addEvent("load", "parse")
    measurement.store("load")

    runBlocking {
        CoroutineScope(otherUncaughtExceptionHandler).launch { error("other failure") }.join()
        CoroutineScope(swingExceptionHandler).launch { error("swing failure") }.join()
    }
}
