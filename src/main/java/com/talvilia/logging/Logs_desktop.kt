/*
 * Wraps SLF4J so callers log by tag: each helper looks up the logger named by the tag and forwards
 * the message at one level.
 */
package com.talvilia.logging

import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * A shared logger under a fixed tag, used for composition counts and measurement output.
 */
val FsLogger = logger("FsTag")
fun logger(tag: String): Logger {
    return LoggerFactory.getLogger(tag)
}

//*****************************************************************************
// LOGGING
//*****************************************************************************
inline fun logD(tag: String = "", msg: String) {
    logger(tag).debug(msg)
}

inline fun logD(tag: String = "", msg: String, err: Throwable) {
    // The throwable goes as SLF4J's last argument, so its stack trace is logged with the message.
    logger(tag).debug(msg, err)
}

inline fun logI(tag: String = "", msg: String) {
    logger(tag).info(msg)
}

inline fun logI(tag: String = "", msg: String, err: Throwable) {
    logger(tag).info(msg, err)
}

inline fun logW(tag: String = "", msg: String) {
    logger(tag).warn(msg)
}

inline fun logW(tag: String = "", msg: String, err: Throwable) {
    logger(tag).warn(msg, err)
}

inline fun logE(tag: String = "", msg: String) {
    logger(tag).error(msg)
}

inline fun logE(tag: String = "", msg: String, err: Throwable) {
    logger(tag).error(msg, err)
}
