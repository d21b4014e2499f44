package com.intellij.debugger.logpoints.shared.inspection

import com.intellij.codeHighlighting.HighlightDisplayLevel

/**
 * Debugger suggestions are shown as weak warnings: a hint, not a fault in the code.
 */
fun getDebuggerSuggestionHighlightDisplayLevel(): HighlightDisplayLevel = HighlightDisplayLevel.WEAK_WARNING
