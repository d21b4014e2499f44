/*
 * Sit–stand cycle phases; ORDER is entries, so it follows declaration order.
 */
package com.intellij.devkit.compose.showcase.util

import kotlin.enums.EnumEntries

/** Фазы цикла «сел–встал». */
internal enum class SitPhase {
  SIT_DOWN, HOLD_SIT, STAND_UP, HOLD_STAND;

  companion object {
    val ORDER: EnumEntries<SitPhase> = entries
  }
}
