/*
 * Logs how many times the calling composable has been composed, using a remembered counter that
 * SideEffect increments after each applied composition.
 */
package com.talvilia.logging

import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.remember

/**
 * 记录页面重组次数
 * @param tag 类型
 */
@Composable
actual inline fun logCompositionCount(tag: String) {
    val ref = remember { CompositionRef(0) }
    SideEffect { ref.value++ }
    FsLogger.debug("Compositions: $tag ${ref.value}")
}

class CompositionRef(var value: Int = 0)
