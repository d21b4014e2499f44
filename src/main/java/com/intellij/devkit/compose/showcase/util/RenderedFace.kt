/*
 * Holds a face's flat screen-coordinate array and vertex count, plus mutable depth, colour and
 * layer fields.
 */
package com.intellij.devkit.compose.showcase.util

import androidx.compose.ui.graphics.Color

/** Развёрнутая грань с экранными координатами. */
private class RenderedFace(
  val screenPts: FloatArray,
  val vertCount: Int,
) {
  var avgZ = 0f
  var color: Color = Color.Unspecified
  var layer = 0
}
