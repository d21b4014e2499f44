package com.intellij.devkit.compose.showcase.util

import androidx.compose.ui.graphics.Color

/** Одна грань 3D-модели. `verts` — её вершины. */
private data class KodeeFace3D(
  val verts: List<Vec3>,
  val baseColor: Color,
  val lit: Boolean = true,
  val layer: Int = 0,
  val backFaceCull: Boolean = false,
  val visibleNormalZThreshold: Float = 0f,
)
