/* Stand-in for the IDE's PSI: the interfaces and members that the project's Java code calls. */
package com.intellij.psi

import com.intellij.openapi.project.Project
import com.intellij.openapi.util.TextRange
import com.intellij.openapi.vfs.VirtualFile

interface PsiElement {
  val parent: PsiElement?
  val firstChild: PsiElement?
  val nextSibling: PsiElement?
  val textRange: TextRange
  val text: String
  val containingFile: PsiFile?
  val project: Project
  val isValid: Boolean
  fun delete()
  fun addBefore(element: PsiElement, anchor: PsiElement?): PsiElement
  fun accept(visitor: PsiElementVisitor)
}

interface PsiFile : PsiElement {
  val virtualFile: VirtualFile
}

interface PsiJavaFile : PsiFile
interface PsiCodeFragment : PsiFile
interface PsiWhiteSpace : PsiElement
interface PsiComment : PsiElement
interface PsiExpression : PsiElement

interface PsiStatement : PsiElement {
  override val parent: PsiElement
}

interface PsiCodeBlock : PsiElement {
  val statements: Array<PsiStatement>
  val rBrace: PsiElement?
}

interface PsiBlockStatement : PsiStatement {
  val codeBlock: PsiCodeBlock
}

interface PsiExpressionStatement : PsiStatement {
  val expression: PsiExpression
}

interface PsiDeclarationStatement : PsiStatement {
  val declaredElements: Array<PsiElement>
}

interface PsiEmptyStatement : PsiStatement
interface PsiSwitchLabelStatementBase : PsiStatement

interface PsiIfStatement : PsiStatement {
  val condition: PsiExpression?
  val thenBranch: PsiStatement?
  val elseBranch: PsiStatement?
}

interface PsiLoopStatement : PsiStatement {
  val body: PsiStatement?
}

interface PsiConditionalLoopStatement : PsiLoopStatement {
  val condition: PsiExpression?
}

interface PsiForStatement : PsiConditionalLoopStatement {
  val initialization: PsiStatement?
  val update: PsiStatement?
}

interface PsiForeachStatement : PsiLoopStatement {
  val iteratedValue: PsiExpression?
}

interface PsiLabeledStatement : PsiStatement {
  val statement: PsiStatement?
}

interface PsiSwitchStatement : PsiStatement {
  val expression: PsiExpression?
  val body: PsiCodeBlock?
}

interface PsiSynchronizedStatement : PsiStatement {
  val lockExpression: PsiExpression?
  val body: PsiCodeBlock?
}

interface PsiTryStatement : PsiStatement {
  /**
   * Typed as a plain element in this stub, where IntelliJ returns a PsiResourceList.
   */
  val resourceList: PsiElement?
  val tryBlock: PsiCodeBlock?
  val catchSections: Array<PsiCatchSection>
  val finallyBlock: PsiCodeBlock?
}

interface PsiCatchSection : PsiElement {
  val catchBlock: PsiCodeBlock?
}

interface PsiVariable : PsiElement {
  val initializer: PsiExpression?
}

interface PsiClass : PsiElement {
  val qualifiedName: String?
}

interface PsiField : PsiVariable {
  val name: String
  val containingClass: PsiClass?
}

interface PsiMethod : PsiElement {
  val containingClass: PsiClass?
  fun hasModifierProperty(name: String): Boolean
}

object PsiModifier {
  const val STATIC = "static"
}

interface PsiReferenceExpression : PsiExpression {
  val referenceName: String?
  val referenceNameElement: PsiElement?
  val qualifierExpression: PsiExpression?
  fun resolve(): PsiElement?
}

interface PsiExpressionList : PsiElement {
  val expressions: Array<PsiExpression>
}

interface PsiMethodCallExpression : PsiExpression {
  val methodExpression: PsiReferenceExpression
  val argumentList: PsiExpressionList
  fun resolveMethod(): PsiMethod?
}

abstract class PsiElementVisitor {
  open fun visitElement(element: PsiElement) {}
}

/**
 * Only the method-call hook exists here, and only call nodes dispatch to it, whereas in IntelliJ
 * each kind of Java element dispatches to its own visit method.
 */
abstract class JavaElementVisitor : PsiElementVisitor() {
  open fun visitMethodCallExpression(call: PsiMethodCallExpression) = visitElement(call)
}
