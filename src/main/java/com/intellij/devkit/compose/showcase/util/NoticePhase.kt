package com.intellij.devkit.compose.showcase.util

import kotlin.enums.EnumEntries

/**
 * Фазы цикла «заметил тебя».
 *
 * - [OPEN_MOUTH] — рот открывается.
 * - [TALK] — «разговор».
 * - [CLOSE_MOUTH] — рот закрывается.
 * - [HOLD_SMILE] — удержание улыбки.
 */
internal enum class NoticePhase {
  OPEN_MOUTH, TALK, CLOSE_MOUTH, HOLD_SMILE;

  companion object {
    /**
     * ORDER follows declaration order, so reordering the constants above changes the cycle's phase
     * sequence.
     */
    val ORDER: EnumEntries<NoticePhase> = entries
  }
}
