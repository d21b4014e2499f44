/* Stand-in for the IDE's highlight display levels. */
package com.intellij.codeHighlighting

class HighlightDisplayLevel private constructor(val name: String) {
  override fun toString(): String = name

  companion object {
    /**
     * Only WEAK_WARNING exists here, while the IDE class defines more levels.
     */
    val WEAK_WARNING = HighlightDisplayLevel("WEAK WARNING")
  }
}
