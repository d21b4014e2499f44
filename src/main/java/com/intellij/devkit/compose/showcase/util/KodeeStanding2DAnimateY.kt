/*
 * Runs the float endlessly back and forth between its current value and target, flipping direction
 * after every tween leg.
 */
package com.intellij.devkit.compose.showcase.util

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.TweenSpec
import androidx.compose.animation.core.infiniteRepeatable

private suspend fun Animatable<Float, AnimationVector1D>.animateStanding2DY(
  target: Float,
  anim: TweenSpec<Float>,
) {
  // Never returns normally: infiniteRepeatable keeps animating until the calling coroutine is
  // cancelled.
  animateTo(
    target,
    animationSpec = infiniteRepeatable(
      animation = anim,
      repeatMode = RepeatMode.Reverse
    )
  )
}
