/* Stand-in for the IDE's document utilities. */
package com.intellij.util

import com.intellij.openapi.editor.Document
import com.intellij.openapi.util.TextRange

object DocumentUtil {
  fun getLineTextRange(document: Document, line: Int): TextRange =
    TextRange(document.getLineStartOffset(line), document.getLineEndOffset(line))
}
