/* Stand-in for the IDE's local inspections: tools, the problems they register with their quick fixes, and running a tool over a file. */
package com.intellij.codeInspection

import com.intellij.codeHighlighting.HighlightDisplayLevel
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiElementVisitor
import com.intellij.psi.PsiFile

abstract class LocalInspectionTool {
  /**
   * This is abstract here, while the IDE class gives a default level.
   */
  abstract fun getDefaultLevel(): HighlightDisplayLevel
  open fun isAvailableForFile(file: PsiFile): Boolean = true
  abstract fun buildVisitor(holder: ProblemsHolder, isOnTheFly: Boolean): PsiElementVisitor

  /** As the host does: a visitor for the file, handed every element of it in source order. */
  fun inspect(file: PsiFile): List<ProblemDescriptor> {
    if (!isAvailableForFile(file)) return emptyList()
    val holder = ProblemsHolder(file)
    val visitor = buildVisitor(holder, false)
    fun visit(element: PsiElement) {
      element.accept(visitor)
      generateSequence(element.firstChild) { it.nextSibling }.forEach(::visit)
    }
    visit(file)
    return holder.results
  }
}

abstract class AbstractBaseJavaLocalInspectionTool : LocalInspectionTool()

/**
 * There is one constant here, unlike the IDE's enum.
 */
enum class ProblemHighlightType { GENERIC_ERROR_OR_WARNING }

class ProblemDescriptor(
  val psiElement: PsiElement,
  val descriptionTemplate: String,
  val highlightType: ProblemHighlightType,
  val fixes: List<LocalQuickFix>,
)

interface LocalQuickFix {
  fun getFamilyName(): String
  fun applyFix(project: Project, descriptor: ProblemDescriptor)
}

class ProblemsHolder(val file: PsiFile) {
  val project: Project get() = file.project
  internal val results = ArrayList<ProblemDescriptor>()

  fun registerProblem(element: PsiElement, description: String, highlightType: ProblemHighlightType, vararg fixes: LocalQuickFix) {
    results += ProblemDescriptor(element, description, highlightType, fixes.toList())
  }
}
