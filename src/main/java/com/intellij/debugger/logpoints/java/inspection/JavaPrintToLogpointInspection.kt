/*
 * Flags Java println calls as candidates for turning into logpoints: either System.out.println
 * resolving to java.io.PrintStream, or a static println declared in java.lang.IO. Each visitor
 * from buildVisitor tests every method call with the two private matchers and picks a message key
 * by whichever matched. It then passes the println name element, one shared hooks provider, the
 * messages and a highlight type to analyzeAndRegister on the holder.
 */
package com.intellij.debugger.logpoints.java.inspection

import com.intellij.codeHighlighting.HighlightDisplayLevel
import com.intellij.codeInspection.AbstractBaseJavaLocalInspectionTool
import com.intellij.codeInspection.ProblemsHolder
import com.intellij.debugger.logpoints.backend.inspection.analyzeAndRegister
import com.intellij.debugger.logpoints.backend.inspection.getPrintToLogpointProblemHighlightType
import com.intellij.debugger.logpoints.shared.inspection.getDebuggerSuggestionHighlightDisplayLevel
import com.intellij.psi.JavaElementVisitor
import com.intellij.psi.PsiCodeFragment
import com.intellij.psi.PsiField
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiJavaFile
import com.intellij.psi.PsiMethodCallExpression
import com.intellij.psi.PsiModifier
import com.intellij.psi.PsiReferenceExpression

internal class JavaPrintToLogpointInspection : AbstractBaseJavaLocalInspectionTool() {

    override fun getDefaultLevel(): HighlightDisplayLevel = getDebuggerSuggestionHighlightDisplayLevel()

    /**
     * A file that is both a PsiJavaFile and a PsiCodeFragment is rejected.
     */
    override fun isAvailableForFile(file: PsiFile): Boolean = file is PsiJavaFile && file !is PsiCodeFragment

    override fun buildVisitor(holder: ProblemsHolder, isOnTheFly: Boolean): JavaElementVisitor {
        val hooks = JavaNextExecutableLineHooksProvider()
        // Computed once per visitor from the holder's project and file, so every problem reported
        // in that file shares it.
        val highlightType = getPrintToLogpointProblemHighlightType(holder.project, holder.file)
        return object : JavaElementVisitor() {
            override fun visitMethodCallExpression(call: PsiMethodCallExpression) {
                // The System.out form is tried first, and a call matching neither returns here
                // before any analysis.
                val descriptorKey = when {
                    isSystemOutPrintln(call) -> "inspection.print.to.logpoint.problem.descriptor"
                    isJavaLangIoPrintln(call) -> "inspection.print.to.logpoint.io.problem.descriptor"
                    else -> return
                }
                // The problem is anchored on the println identifier rather than the whole call,
                // and a reference with no name element is skipped.
                val nameElement = call.methodExpression.referenceNameElement ?: return
                holder.analyzeAndRegister(
                    nameElement,
                    hooks,
                    problemDescriptor = JavaLogpointsInspectionBundle.message(descriptorKey),
                    fixFamilyName = JavaLogpointsInspectionBundle.message("inspection.print.to.logpoint.fix.family.name"),
                    highlightType = highlightType,
                )
            }
        }
    }

    private fun isSystemOutPrintln(call: PsiMethodCallExpression): Boolean {
        val ref = call.methodExpression
        if (ref.referenceName != "println") return false
        // Only a reference qualifier that resolves to a field matches, so a local variable holding
        // System.out fails here.
        val qualifier = ref.qualifierExpression as? PsiReferenceExpression ?: return false
        val field = qualifier.resolve() as? PsiField ?: return false
        val fieldClass = field.containingClass ?: return false
        if (fieldClass.qualifiedName != "java.lang.System") return false
        if (field.name != "out") return false
        // The call must also resolve to a method declared in java.io.PrintStream, and an
        // unresolvable call returns false.
        val method = call.resolveMethod() ?: return false
        return method.containingClass?.qualifiedName == "java.io.PrintStream"
    }

    // Matches static println from java.lang.IO
    private fun isJavaLangIoPrintln(call: PsiMethodCallExpression): Boolean {
        val ref = call.methodExpression
        if (ref.referenceName != "println") return false
        val method = call.resolveMethod() ?: return false
        // Only a static println counts, and the check below tests the class that declares it.
        if (!method.hasModifierProperty(PsiModifier.STATIC)) return false
        val containingClass = method.containingClass ?: return false
        return containingClass.qualifiedName == "java.lang.IO"
    }
}
