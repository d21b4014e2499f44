/*
 * Supplies the Java rules used when a print statement is replaced by a logpoint: which expression
 * statements qualify, which lines hold executable code, and where the next reachable executable
 * statement starts. The public hooks get the PSI file's document, then hand off to recursive walks
 * over the statement tree. findFirstReachableAnchor picks an anchor, and
 * hasExecutableCodeOnLineRange decides whether a line counts. Conditions that are compile-time
 * constants are not executable, and in if statements they select the branch to follow. Rewriting
 * first moves same-line follow-up statements onto new lines, then deletes the statement and
 * returns the anchor pointer from the lookup.
 */
package com.intellij.debugger.logpoints.java.inspection

import com.intellij.debugger.logpoints.backend.inspection.NextExecutableLine
import com.intellij.debugger.logpoints.backend.inspection.NextExecutableLineHooksProvider
import com.intellij.debugger.ui.breakpoints.JavaLineBreakpointType
import com.intellij.openapi.editor.Document
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.TextRange
import com.intellij.psi.JavaPsiFacade
import com.intellij.psi.PsiBlockStatement
import com.intellij.psi.PsiCatchSection
import com.intellij.psi.PsiCodeBlock
import com.intellij.psi.PsiComment
import com.intellij.psi.PsiConditionalLoopStatement
import com.intellij.psi.PsiDeclarationStatement
import com.intellij.psi.PsiDocumentManager
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiEmptyStatement
import com.intellij.psi.PsiExpression
import com.intellij.psi.PsiExpressionStatement
import com.intellij.psi.PsiForStatement
import com.intellij.psi.PsiForeachStatement
import com.intellij.psi.PsiIfStatement
import com.intellij.psi.PsiLabeledStatement
import com.intellij.psi.PsiLoopStatement
import com.intellij.psi.PsiMethod
import com.intellij.psi.PsiMethodCallExpression
import com.intellij.psi.PsiParserFacade
import com.intellij.psi.PsiStatement
import com.intellij.psi.PsiSwitchLabelStatementBase
import com.intellij.psi.PsiSwitchStatement
import com.intellij.psi.PsiSynchronizedStatement
import com.intellij.psi.PsiTryStatement
import com.intellij.psi.PsiVariable
import com.intellij.psi.PsiWhiteSpace
import com.intellij.psi.SmartPsiElementPointer
import com.intellij.psi.util.PsiTreeUtil
import com.intellij.util.DocumentUtil
import com.intellij.xdebugger.breakpoints.XLineBreakpointType

@Suppress("UnstableApiUsage")
class JavaNextExecutableLineHooksProvider : NextExecutableLineHooksProvider {
    override val breakpointTypes: List<Class<out XLineBreakpointType<*>>> = listOf(JavaLineBreakpointType::class.java)

    /**
     * True only when the element spans exactly the expression of a qualifying statement, so
     * `foo()` inside `log(foo())` is rejected because the statement's expression is the whole
     * `log(...)` call.
     */
    override fun shouldBeReplacedWithLogpoint(element: PsiElement): Boolean {
        val containingStatement = getContainingStatement(element) ?: return false
        if (containingStatement !is PsiExpressionStatement) return false
        return containingStatement.expression.textRange == element.textRange
    }

    override fun getContainingStatement(element: PsiElement): PsiElement? {
        // Searches upward for the nearest expression statement, starting with the element itself.
        val statement = PsiTreeUtil.getParentOfType(element, PsiExpressionStatement::class.java, false) ?: return null
        val parent = statement.parent ?: return null
        // The statement is accepted only when it stands as a full statement: in a block, as an if
        // branch, as a loop body or under a label. An expression statement in a for update has a
        // for parent but is not its body, so null is returned.
        val good = when (parent) {
            is PsiCodeBlock -> true
            is PsiIfStatement -> parent.thenBranch == statement || parent.elseBranch == statement
            is PsiLoopStatement -> parent.body == statement
            is PsiLabeledStatement -> parent.statement == statement
            else -> false
        }
        return if (good) statement else null
    }

    override fun isTheOnlyStatementInBlock(statement: PsiElement): Boolean {
        val parent = statement.parent as? PsiCodeBlock ?: return false
        // A statement whose parent isn't a code block, such as an unbraced if branch, gives false.
        return parent.statements.singleOrNull() == statement
    }

    /**
     * Returns false when the file has no document; otherwise asks whether executable code in this
     * element's subtree touches the line.
     */
    override fun canPutAt(element: PsiElement, line: Int): Boolean {
        val containingFile = element.containingFile ?: return false
        val document = PsiDocumentManager.getInstance(element.project)
            .getDocument(containingFile) ?: return false
        return !noExecutableCodeOnLine(element, document, line)
    }

    override fun findAnchorElement(element: PsiElement, line: Int): PsiElement? {
        val containingFile = element.containingFile ?: return null
        val document = PsiDocumentManager.getInstance(element.project)
            .getDocument(containingFile) ?: return null
        return findFirstReachableAnchor(element, document, line)
    }

    /**
     * Walks in source order and returns the first statement that starts at or after line and whose
     * start line holds executable code. A loop yields null, so inside a block the search moves on
     * to the next statement. Blocks, braced statements and labels are entered rather than
     * returned. For `{ int x; foo(); }` with `foo();` on the next line, `int x;` has no
     * initializer and is skipped, so `foo();` is returned.
     */
    private fun findFirstReachableAnchor(element: PsiElement?, document: Document, line: Int): PsiElement? {
        if (element == null) return null
        if (element is PsiLoopStatement) return null
        if (element is PsiIfStatement) return findReachableAnchorInIfStatement(element, document, line)

        if (element is PsiCodeBlock) {
            for (statement in element.statements) {
                findFirstReachableAnchor(statement, document, line)?.let { return it }
            }
            return null
        }

        if (element is PsiBlockStatement) {
            return findFirstReachableAnchor(element.codeBlock, document, line)
        }

        if (element is PsiLabeledStatement) {
            return findFirstReachableAnchor(element.statement, document, line)
        }

        return element.takeIf {
            startsWithExecutableLine(it, document, line)
        }
    }

    /**
     * With a constant condition only the branch that runs is searched; `if (false) a(); else b();`
     * searches `b();`, and a missing else yields null. An if with a non-constant condition is
     * itself the anchor when it qualifies.
     */
    private fun findReachableAnchorInIfStatement(statement: PsiIfStatement, document: Document, line: Int): PsiElement? {
        return when (constantBooleanValue(statement.condition)) {
            true -> findFirstReachableAnchor(statement.thenBranch, document, line)
            false -> findFirstReachableAnchor(statement.elseBranch, document, line)
            null -> statement.takeIf { startsWithExecutableLine(it, document, line) }
        }
    }

    /**
     * Checks the line where the element begins, not the requested line, so an element that starts
     * before line is rejected even if it continues onto it.
     */
    private fun startsWithExecutableLine(element: PsiElement, document: Document, line: Int): Boolean {
        val range = element.textRange ?: return false
        val startLine = document.getLineNumber(range.startOffset)
        return startLine >= line && !noExecutableCodeOnLine(element, document, startLine)
    }

    private fun noExecutableCodeOnLine(element: PsiElement, document: Document, line: Int): Boolean {
        val lineTextRange = DocumentUtil.getLineTextRange(document, line)
        return !hasExecutableCodeOnLineRange(element, lineTextRange)
    }

    /**
     * Decides recursively whether any executable part of element intersects the line. Elements off
     * the line are cut off first. Composite statements then look only at their running parts
     * (conditions, bodies, initializers, resources), so a line holding only `} else {` counts as
     * empty.
     */
    private fun hasExecutableCodeOnLineRange(element: PsiElement?, lineTextRange: TextRange): Boolean {
        if (element == null) return false

        val elementTextRange = element.textRange ?: return false
        if (!elementTextRange.intersects(lineTextRange)) return false

        if (element is PsiCodeBlock) {
            for (statement in element.statements) {
                if (hasExecutableCodeOnLineRange(statement, lineTextRange)) return true
            }
            return false
        }

        if (element is PsiBlockStatement) {
            return hasExecutableCodeOnLineRange(element.codeBlock, lineTextRange)
        }

        // A declaration counts only if one of its variables has an initializer, on any line the
        // declaration covers: `int x;` is not executable, `int x = 0;` is.
        if (element is PsiDeclarationStatement) {
            return element.declaredElements.any { declaredElement ->
                declaredElement is PsiVariable && declaredElement.initializer != null
            }
        }

        if (element is PsiTryStatement) {
            // Any line the resource list touches counts. A catch section looks only at its block,
            // so the catch parameter line doesn't count.
            element.resourceList?.takeIf { lineTextRange.intersects(it.textRange) }?.let { return true }
            if (hasExecutableCodeOnLineRange(element.tryBlock, lineTextRange) ||
                hasExecutableCodeOnLineRange(element.finallyBlock, lineTextRange)
            ) {
                return true
            }
            for (catchSection in element.catchSections) {
                if (hasExecutableCodeOnLineRange(catchSection, lineTextRange)) return true
            }
            return false
        }

        if (element is PsiCatchSection) {
            return hasExecutableCodeOnLineRange(element.catchBlock, lineTextRange)
        }

        if (element is PsiIfStatement) {
            // Conditions count only when they are not compile-time constants, so the header line
            // of `if (true) {` adds nothing.
            return isExecutableConditionOnLine(element.condition, lineTextRange) ||
                hasExecutableCodeOnLineRange(element.thenBranch, lineTextRange) ||
                hasExecutableCodeOnLineRange(element.elseBranch, lineTextRange)
        }

        if (element is PsiForStatement) {
            return hasExecutableCodeOnLineRange(element.initialization, lineTextRange) ||
                isExecutableConditionOnLine(element.condition, lineTextRange) ||
                hasExecutableCodeOnLineRange(element.update, lineTextRange) ||
                hasExecutableCodeOnLineRange(element.body, lineTextRange)
        }

        if (element is PsiConditionalLoopStatement) {
            return isExecutableConditionOnLine(element.condition, lineTextRange) ||
                hasExecutableCodeOnLineRange(element.body, lineTextRange)
        }

        // The iterated value, the lock expression and the switch selector count whenever they
        // touch the line, constant or not.
        if (element is PsiForeachStatement) {
            return intersectsLine(element.iteratedValue, lineTextRange) ||
                hasExecutableCodeOnLineRange(element.body, lineTextRange)
        }

        if (element is PsiSynchronizedStatement) {
            return intersectsLine(element.lockExpression, lineTextRange) ||
                hasExecutableCodeOnLineRange(element.body, lineTextRange)
        }

        if (element is PsiSwitchStatement) {
            return intersectsLine(element.expression, lineTextRange) ||
                hasExecutableCodeOnLineRange(element.body, lineTextRange)
        }

        if (element is PsiLabeledStatement) {
            return hasExecutableCodeOnLineRange(element.statement, lineTextRange)
        }

        // Switch labels and empty statements never count. Every other statement kind reaching
        // here, such as return or an expression statement, counts as soon as it intersects the
        // line.
        if (element is PsiSwitchLabelStatementBase || element is PsiEmptyStatement) return false
        if (element is PsiStatement) return true

        // Non-statement elements such as a method are searched through their children. Leaf tokens
        // have no children and give false, so only statements found beneath make the line
        // executable.
        var child = element.firstChild
        while (child != null) {
            if (hasExecutableCodeOnLineRange(child, lineTextRange)) return true
            child = child.nextSibling
        }
        return false
    }

    private fun intersectsLine(element: PsiElement?, lineTextRange: TextRange): Boolean {
        return element?.textRange?.intersects(lineTextRange) == true
    }

    /**
     * Requires both intersection and a non-constant value; a missing expression, as in `for (;;)`,
     * fails the intersection test.
     */
    private fun isExecutableConditionOnLine(expression: PsiExpression?, lineTextRange: TextRange): Boolean {
        return intersectsLine(expression, lineTextRange) && !isCompileTimeConstant(expression)
    }

    /**
     * Returns the evaluated constant, or null when the expression is missing or not constant.
     */
    private fun constantValue(expression: PsiExpression?): Any? {
        expression ?: return null
        return JavaPsiFacade.getInstance(expression.project).constantEvaluationHelper.computeConstantExpression(expression)
    }

    private fun constantBooleanValue(expression: PsiExpression?): Boolean? {
        // A constant that isn't Boolean, such as an int, maps to null just as a non-constant does.
        return constantValue(expression) as? Boolean
    }

    private fun isCompileTimeConstant(expression: PsiExpression?): Boolean {
        return constantValue(expression) != null
    }

    override fun isWhitespace(element: PsiElement): Boolean {
        return element is PsiWhiteSpace
    }

    override fun isComment(element: PsiElement): Boolean {
        return element is PsiComment
    }

    override fun shouldStopLooking(nextElement: PsiElement): Boolean {
        return nextElement is PsiLoopStatement || nextElement is PsiLabeledStatement
    }

    /**
     * Returns the closing brace only for a statement directly inside a method body or a
     * synchronized body. Other blocks, and statements outside any block, give null.
     */
    override fun getInnermostEnclosingBlockRBrace(statement: PsiElement): PsiElement? {
        val parent = statement.parent
        if (parent is PsiCodeBlock) {
            val grandParent = parent.parent
            if (grandParent is PsiMethod || grandParent is PsiSynchronizedStatement) {
                return parent.rBrace
            }
        }
        return null
    }

    /**
     * Takes the nearest method call at or above printCall and returns its first argument's source
     * text. For `System.out.println("x=" + x)` it returns `"x=" + x`; no call or no arguments
     * yields an empty string.
     */
    override fun getExpressionTextToLog(printCall: PsiElement): String {
        val methodCall = PsiTreeUtil.getParentOfType(printCall, PsiMethodCallExpression::class.java, false) ?: return ""
        val args = methodCall.argumentList.expressions
        return if (args.isNotEmpty()) args[0].text else ""
    }

    override fun rewriteAndPointAtAnchor(
        project: Project,
        statement: PsiElement,
        lookupResult: NextExecutableLine
    ): SmartPsiElementPointer<PsiElement>? {
        // Only Java statements are rewritten; anything else returns null with no edits.
        val javaStatement = statement as? PsiStatement ?: return null

        // Move sibling statements that share the statement's line onto their own
        // lines before deleting the statement.
        splitSameLineFollowUps(project, javaStatement, javaStatement)

        javaStatement.delete()
        return lookupResult.anchor
    }

    /**
     * Walks the siblings after anchorElement, skipping whitespace and comments, and gathers
     * statements that start on printLine. It stops at the first statement on another line, or at
     * any other sibling such as a closing brace. For `print(a); x++; y++;` on one line it returns
     * `x++` and `y++`.
     */
    private fun collectSameLineFollowUpStatements(
        anchorElement: PsiElement,
        document: Document,
        printLine: Int
    ): List<PsiStatement> {
        val result = mutableListOf<PsiStatement>()
        var cursor = anchorElement.nextSibling
        while (cursor != null) {
            when {
                cursor is PsiWhiteSpace || cursor is PsiComment -> {
                    cursor = cursor.nextSibling
                }
                cursor is PsiStatement &&
                    document.getLineNumber(cursor.textRange.startOffset) == printLine -> {
                    result.add(cursor)
                    cursor = cursor.nextSibling
                }
                else -> return result
            }
        }
        return result
    }

    private fun splitSameLineFollowUps(
        project: Project,
        printStatement: PsiStatement,
        anchorElement: PsiElement
    ) {
        val containingFile = printStatement.containingFile ?: return
        val document = PsiDocumentManager.getInstance(project)
            .getDocument(containingFile) ?: return
        // The line is read from the statement's start offset before any edit is made.
        val printLine = document.getLineNumber(printStatement.textRange.startOffset)

        val toSplit = collectSameLineFollowUpStatements(anchorElement, document, printLine)
        insertLineBreakBefore(project, toSplit)
    }

    private fun insertLineBreakBefore(project: Project, statements: List<PsiStatement>) {
        if (statements.isEmpty()) return
        val factory = PsiParserFacade.getInstance(project)
        for (stmt in statements) {
            // A statement invalidated by an earlier edit is skipped rather than touched.
            if (stmt.isValid) {
                // A newline whitespace element is inserted before each statement in its parent, so
                // each one starts on a later line than the print statement.
                stmt.parent.addBefore(factory.createWhiteSpaceFromText("\n"), stmt)
            }
        }
    }
}
