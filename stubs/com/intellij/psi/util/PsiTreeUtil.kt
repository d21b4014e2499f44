/* Stand-in for the IDE's PSI tree utilities. */
package com.intellij.psi.util

import com.intellij.psi.PsiElement

object PsiTreeUtil {
  /** The nearest ancestor of the class, or the element itself when [strict] is false and it is one. */
  fun <T : PsiElement> getParentOfType(element: PsiElement?, aClass: Class<T>, strict: Boolean): T? =
    generateSequence(if (strict) element?.parent else element) { it.parent }.filterIsInstance(aClass).firstOrNull()
}
