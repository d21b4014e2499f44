package com.intellij.debugger.logpoints.backend.inspection

import com.intellij.psi.PsiElement
import com.intellij.psi.SmartPsiElementPointer

/**
 * Where a logpoint replacing the print [statement] goes: on the line of [anchor], after the rewrite.
 */
class NextExecutableLine(
    val statement: SmartPsiElementPointer<PsiElement>,
    val anchor: SmartPsiElementPointer<PsiElement>?,
)
