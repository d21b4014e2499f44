/* Stand-in for the IDE's text range: offsets into a file's text, end exclusive. */
package com.intellij.openapi.util

/**
 * No check that 0 ≤ start ≤ end here, which the IDE's TextRange asserts.
 */
data class TextRange(val startOffset: Int, val endOffset: Int) {
  /** True also when the two ranges only touch. */
  fun intersects(range: TextRange): Boolean = maxOf(startOffset, range.startOffset) <= minOf(endOffset, range.endOffset)
}
