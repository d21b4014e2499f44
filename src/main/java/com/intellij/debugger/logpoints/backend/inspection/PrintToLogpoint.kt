package com.intellij.debugger.logpoints.backend.inspection

import com.intellij.codeInspection.LocalQuickFix
import com.intellij.codeInspection.ProblemDescriptor
import com.intellij.codeInspection.ProblemHighlightType
import com.intellij.codeInspection.ProblemsHolder
import com.intellij.openapi.editor.Document
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiDocumentManager
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.psi.SmartPointerManager
import com.intellij.xdebugger.XDebuggerManager
import com.intellij.xdebugger.XDebuggerUtil
import com.intellij.xdebugger.breakpoints.SuspendPolicy

/**
 * The problem follows the inspection's level.
 */
fun getPrintToLogpointProblemHighlightType(project: Project, file: PsiFile): ProblemHighlightType =
    ProblemHighlightType.GENERIC_ERROR_OR_WARNING

/**
 * Registers the problem on [element], the name of a print call, when a logpoint can replace the print: the call is the
 * whole expression of a statement the hooks accept, and a next executable line exists.
 */
fun ProblemsHolder.analyzeAndRegister(
    element: PsiElement,
    hooks: NextExecutableLineHooksProvider,
    problemDescriptor: String,
    fixFamilyName: String,
    highlightType: ProblemHighlightType,
) {
    val lookup = findNextExecutableLine(element, hooks) ?: return
    registerProblem(element, problemDescriptor, highlightType, PrintToLogpointFix(hooks, lookup, fixFamilyName))
}

private fun findNextExecutableLine(element: PsiElement, hooks: NextExecutableLineHooksProvider): NextExecutableLine? {
    // The call is the first ancestor of its name that goes on past it, with the arguments.
    val nameEnd = element.textRange.endOffset
    // For the name in System.out.println(x), the reference System.out.println ends where the name
    // does, so the call above it is taken. With no such ancestor, nothing is reported.
    val call = generateSequence(element.parent) { it.parent }.firstOrNull { it.textRange.endOffset > nameEnd } ?: return null
    if (!hooks.shouldBeReplacedWithLogpoint(call)) return null
    val statement = hooks.getContainingStatement(call) ?: return null
    // A print that is alone in its block gets no problem.
    if (hooks.isTheOnlyStatementInBlock(statement)) return null
    val document = statement.containingFile?.let { PsiDocumentManager.getInstance(statement.project).getDocument(it) } ?: return null
    val anchor = findAnchor(statement, hooks, document) ?: return null
    // Smart pointers let the fix find the statement and the anchor after earlier edits to the
    // file.
    return NextExecutableLine(SmartPointerManager.createPointer(statement), SmartPointerManager.createPointer(anchor))
}

/**
 * The anchor in the first statement after the print, or the closing brace of the block the print ends where the hooks
 * offer one.
 */
private fun findAnchor(statement: PsiElement, hooks: NextExecutableLineHooksProvider, document: Document): PsiElement? {
    var next = statement.nextSibling
    while (next != null && (hooks.isWhitespace(next) || hooks.isComment(next))) next = next.nextSibling
    val rBrace = hooks.getInnermostEnclosingBlockRBrace(statement)
    // When only whitespace and comments follow the print, the anchor is the closing brace. When
    // the hooks give no brace, there is no problem.
    if (next == null || next == rBrace) return rBrace
    if (hooks.shouldStopLooking(next)) return null
    // Same-line statements after the print count: the rewrite moves them to a line of their own.
    val anchor = hooks.findAnchorElement(next, document.getLineNumber(statement.textRange.startOffset)) ?: return null
    // An anchor whose line takes no line breakpoint gives no problem.
    return anchor.takeIf { hooks.canPutAt(it, document.getLineNumber(it.textRange.startOffset)) }
}

private class PrintToLogpointFix(
    private val hooks: NextExecutableLineHooksProvider,
    private val lookup: NextExecutableLine,
    private val familyName: String,
) : LocalQuickFix {
    override fun getFamilyName(): String = familyName

    /** Deletes the print and puts a logpoint that logs its argument and suspends nothing on the anchor's new line. */
    override fun applyFix(project: Project, descriptor: ProblemDescriptor) {
        // This is read before the rewrite deletes the statement that holds the problem's element.
        val expression = hooks.getExpressionTextToLog(descriptor.psiElement)
        // This is null once the statement is gone, and the fix then does nothing.
        val statement = lookup.statement.element ?: return
        val file = statement.containingFile ?: return
        val anchor = hooks.rewriteAndPointAtAnchor(project, statement, lookup)?.element ?: return
        val document = PsiDocumentManager.getInstance(project).getDocument(file) ?: return
        // first() throws when the hooks name no breakpoint type.
        val type = XDebuggerUtil.getInstance().findBreakpointType(hooks.breakpointTypes.first())
        // The line comes from the anchor after the rewrite, which may have moved it to a new line.
        val line = document.getLineNumber(anchor.textRange.startOffset)
        XDebuggerManager.getInstance(project).breakpointManager.addLineBreakpoint(type, file.virtualFile.url, line).apply {
            logExpression = expression
            // Nothing is suspended, so the program runs on as it did with the print.
            suspendPolicy = SuspendPolicy.NONE
        }
    }
}
