/*
 * Declares a composable that each platform implements to log composition counts.
 */
package com.talvilia.logging

import androidx.compose.runtime.Composable

@Composable
expect inline fun logCompositionCount(tag: String)
