/*
 * Two coroutine exception handlers log an uncaught exception's message through FsLogger as an
 * error, differing only in prefix.
 */
package com.talvilia.logging

import kotlinx.coroutines.CoroutineExceptionHandler

/**
 * Only the message is logged, with no stack trace; a null message prints as "null".
 */
val otherUncaughtExceptionHandler = CoroutineExceptionHandler { _, exception ->
    FsLogger.error("Caught exception in other coroutine: " + exception.message)
}

val swingExceptionHandler = CoroutineExceptionHandler { _, exception ->
    FsLogger.error("Caught swing exception : " + exception.message)
}
