package com.intellij.debugger.logpoints.backend.inspection

import com.intellij.openapi.project.Project
import com.intellij.psi.PsiElement
import com.intellij.psi.SmartPsiElementPointer
import com.intellij.xdebugger.breakpoints.XLineBreakpointType

/**
 * What the language-neutral print-to-logpoint backend asks of a language: which statement holds a print call, where
 * the next executable line is, and how to rewrite the code when the print is replaced.
 */
interface NextExecutableLineHooksProvider {
    /** Types of the logpoint put by the fix; the first one is used. */
    val breakpointTypes: List<Class<out XLineBreakpointType<*>>>

    /** Whether the print call may be replaced at all, e.g. it is not nested in a larger expression. */
    fun shouldBeReplacedWithLogpoint(element: PsiElement): Boolean

    /** The statement to delete for the print call, or null when deleting none would leave valid code. */
    fun getContainingStatement(element: PsiElement): PsiElement?

    /** A print that is the only statement of its block is kept: removing it would empty the block. */
    fun isTheOnlyStatementInBlock(statement: PsiElement): Boolean

    /** Whether [line] of the element's file holds code a line breakpoint stops at; the anchor's line is checked with it. */
    fun canPutAt(element: PsiElement, line: Int): Boolean

    /** The first element reached when executing [element], starting on or after [line], on which a logpoint can be put. */
    fun findAnchorElement(element: PsiElement, line: Int): PsiElement?

    /** Skipped on the way from the print to the next statement. */
    fun isWhitespace(element: PsiElement): Boolean

    /** Skipped on the way from the print to the next statement. */
    fun isComment(element: PsiElement): Boolean

    /** The search for the next executable line gives up at [nextElement]. */
    fun shouldStopLooking(nextElement: PsiElement): Boolean

    /** The closing brace of the block that [statement] ends, when the code stops on it; else null. */
    fun getInnermostEnclosingBlockRBrace(statement: PsiElement): PsiElement?

    /** The text the logpoint logs, from the element the problem is registered on. */
    fun getExpressionTextToLog(printCall: PsiElement): String

    /** Removes the print [statement] and points at the anchor of [lookupResult] in the rewritten code. */
    fun rewriteAndPointAtAnchor(
        project: Project,
        statement: PsiElement,
        lookupResult: NextExecutableLine
    ): SmartPsiElementPointer<PsiElement>?
}
