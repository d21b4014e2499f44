/*
 * Animates a float Animatable toward a target forever, reversing direction at each end so it
 * swings between its start value and the target.
 */
package com.intellij.devkit.compose.showcase.util

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.TweenSpec
import androidx.compose.animation.core.infiniteRepeatable

private suspend fun Animatable<Float, AnimationVector1D>.animateStanding2DX(
  target: Float,
  anim: TweenSpec<Float>,
) {
  // This call suspends until its coroutine is cancelled, because the spec repeats infinitely; each
  // leg uses anim's timing.
  animateTo(
    target,
    animationSpec = infiniteRepeatable(
      animation = anim,
      repeatMode = RepeatMode.Reverse
    )
  )
}
