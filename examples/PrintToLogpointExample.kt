/*
 * Start of the print-to-logpoint job: runs the inspection that plugin.xml registers over a Java file, as the IDE does.
 * Usage: PrintToLogpointExample <File.java> [--fix]
 */
@file:JvmName("PrintToLogpointExample")

import com.intellij.codeInspection.LocalInspectionTool
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiDocumentManager
import com.intellij.psi.PsiManager
import com.intellij.xdebugger.XDebuggerManager
import java.nio.file.Path

/**
 * Each problem (1-based line, description, highlight type); with [fix], each problem's fix applied, then the new text
 * and each logpoint (1-based line, expression).
 */
fun printToLogpointReport(javaFile: Path, fix: Boolean): String {
  val project = Project(javaFile.toAbsolutePath().parent)
  val file = PsiManager.getInstance(project).findFile(VirtualFile(javaFile))!!
  val document = PsiDocumentManager.getInstance(project).getDocument(file)!!
  // Every registered local inspection runs over the whole file, and the problems are kept in
  // registration order.
  val problems = ExtensionPointName<LocalInspectionTool>("com.intellij.localInspection").extensionList.flatMap { it.inspect(file) }
  return buildString {
    for (problem in problems) {
      // Document lines are 0-based, so + 1 gives the 1-based line that the report shows.
      val line = document.getLineNumber(problem.psiElement.textRange.startOffset) + 1
      appendLine("$line: ${problem.descriptionTemplate} (${problem.highlightType})")
    }
    if (!fix) return@buildString
    // Fixes run only after all the problem lines are written, so those lines refer to the unfixed
    // text.
    problems.forEach { problem -> problem.fixes.forEach { it.applyFix(project, problem) } }
    appendLine("--- fixed text ---")
    appendLine(file.text)
    // Breakpoint lines are 0-based too.
    for (breakpoint in XDebuggerManager.getInstance(project).breakpointManager.lineBreakpoints) {
      appendLine("logpoint at ${breakpoint.line + 1}: ${breakpoint.logExpression} (suspend ${breakpoint.suspendPolicy})")
    }
  }
}

fun main(args: Array<String>) {
  require(args.isNotEmpty()) { "Usage: PrintToLogpointExample <File.java> [--fix]" }
  print(printToLogpointReport(Path.of(args[0]), "--fix" in args))
}
