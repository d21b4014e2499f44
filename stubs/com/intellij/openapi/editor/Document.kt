/* Stand-in for the IDE's document: the lines of a text that is read anew from its source on every call. */
package com.intellij.openapi.editor

class Document internal constructor(private val source: () -> String) {
  val text: String get() = source()

  /**
   * Offsets past the end are clamped here, while the IDE throws.
   */
  fun getLineNumber(offset: Int): Int = text.take(offset).count { it == '\n' }

  fun getLineStartOffset(line: Int): Int {
    val text = text
    var offset = 0
    repeat(line) { offset = text.indexOf('\n', offset) + 1 }
    return offset
  }

  /** Before the line's `\n`. */
  fun getLineEndOffset(line: Int): Int {
    val text = text
    return text.indexOf('\n', getLineStartOffset(line)).let { if (it < 0) text.length else it }
  }
}
