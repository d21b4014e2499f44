/*
 * Checks each Java hook of the print-to-logpoint backend on its own, against small Java classes
 * parsed from a temp folder. Elements are picked by exact text or by the println name, and a
 * single hook's answer is asserted. Lines handed to the hooks are 0-based.
 */
package com.intellij.debugger.logpoints.java.inspection

import com.intellij.debugger.logpoints.backend.inspection.NextExecutableLine
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiManager
import com.intellij.psi.PsiMethodCallExpression
import com.intellij.psi.PsiStatement
import com.intellij.psi.SmartPointerManager
import java.nio.file.Files
import java.nio.file.Path
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class JavaNextExecutableLineHooksProviderTest {
  @TempDir
  lateinit var dir: Path

  private val hooks = JavaNextExecutableLineHooksProvider()

  private fun parse(body: String): PsiFile {
    // The body is pasted in as it is, so its indentation stays in the text that the tests match.
    // DEBUG gives bodies a constant condition, and foo gives them a plain call.
    val path = Files.writeString(dir.resolve("T.java"), "class T {\n  static final boolean DEBUG = false;\n$body\n  void foo(int v) {}\n}\n")
    return PsiManager.getInstance(Project(dir)).findFile(VirtualFile(path))!!
  }

  /**
   * The walk is pre-order: the element, then each child's subtree in source order. So find and
   * prints return matches in the order they appear in the text.
   */
  private fun PsiElement.all(): Sequence<PsiElement> = sequenceOf(this) + generateSequence(firstChild) { it.nextSibling }.flatMap { it.all() }

  private inline fun <reified T : PsiElement> PsiFile.find(text: String): T = all().filterIsInstance<T>().first { it.text == text }

  private fun PsiFile.prints() = all().filterIsInstance<PsiMethodCallExpression>().filter { it.methodExpression.referenceName == "println" }.toList()

  /**
   * The line is the count of newlines before the first match, so "class T {" gives 0 and the DEBUG
   * field gives 1.
   */
  private fun PsiFile.lineOf(text: String) = this.text.substring(0, this.text.indexOf(text)).count { it == '\n' }

  @Test
  fun `only a print standing whole in a block, branch or loop body is a statement to replace`() {
    val file = parse("""
      void m(int x, java.util.List<Integer> items, boolean c) {
        System.out.println(x);
        if (c) System.out.println(x);
        while (c) System.out.println(x);
        Runnable r = () -> System.out.println(x);
        items.forEach(i -> System.out.println(i));
      }""")
    val prints = file.prints()
    // The fourth print is a lambda's expression body, so it has no statement to delete and maps to
    // null. The fifth print sits inside the lambda passed to forEach.
    assertEquals(listOf("System.out.println(x);", "System.out.println(x);", "System.out.println(x);", null),
                 prints.take(4).map { hooks.getContainingStatement(it)?.text })
    assertTrue(hooks.shouldBeReplacedWithLogpoint(prints[0]))
    assertFalse(hooks.shouldBeReplacedWithLogpoint(prints[4]))
    // The name reference on its own is not the call, so it is refused even though its call is
    // accepted.
    assertFalse(hooks.shouldBeReplacedWithLogpoint(prints[0].methodExpression))
  }

  @Test
  fun `lines without a stop point cannot take a logpoint`() {
    val file = parse("""
      void m(int k) {
        int x;
        // a comment
        while (true) {
          foo(1);
        }
        switch (k) {
          case 1:
            foo(2);
        }
        int y = 3;
        try (java.io.StringReader r = new java.io.StringReader("")) {
        } catch (Exception e) {
          foo(4);
        }
      }""")
    fun canPut(text: String) = hooks.canPutAt(file, file.lineOf(text))
    // The last text matches the brace that closes the while loop, since it is the brace followed
    // by the switch.
    assertEquals(listOf(false, false, false, false, false), listOf("int x;", "// a comment", "while (true) {", "case 1:", "        }\n        switch").map(::canPut))
    // A try header with a resource takes a logpoint, as do plain calls and a declaration with an
    // initializer.
    assertEquals(listOf(true, true, true, true), listOf("foo(1);", "int y = 3;", "try (", "foo(4);").map(::canPut))
  }

  @Test
  fun `the anchor goes into the taken branch of a constant condition and never into a loop`() {
    val file = parse("""
      void m(boolean c) {
        if (DEBUG) { foo(1); } else { foo(2); }
        if (!DEBUG && 2 > 1) {
          foo(3);
        }
        while (c) { foo(4); }
        if (c) { foo(5); }
      }""")
    fun anchor(text: String) = file.find<PsiStatement>(text).let { hooks.findAnchorElement(it, file.lineOf(text)) }?.text
    // DEBUG is false, so the else branch is the one taken. The condition !DEBUG && 2 > 1 is
    // constant true, so the then branch is taken.
    assertEquals("foo(2);", anchor("if (DEBUG) { foo(1); } else { foo(2); }"))
    assertEquals("foo(3);", anchor("if (!DEBUG && 2 > 1) {\n          foo(3);\n        }"))
    // A loop gives no anchor and ends the search. An if on a non-constant condition is its own
    // anchor.
    assertNull(anchor("while (c) { foo(4); }"))
    assertEquals("if (c) { foo(5); }", anchor("if (c) { foo(5); }"))
    assertTrue(hooks.shouldStopLooking(file.find<PsiStatement>("while (c) { foo(4); }")))
  }

  @Test
  fun `only method and synchronized bodies offer their closing brace, and the first argument is logged`() {
    val file = parse("""
      void m(Object lock, boolean c) {
        synchronized (lock) { foo(1); }
        if (c) { foo(2); }
        System.out.println("b = " + c);
      }""")
    val print = file.prints().single()
    // The print is m's last statement, so the brace found is the one closing m, just before foo's
    // declaration.
    val methodEnd = hooks.getInnermostEnclosingBlockRBrace(hooks.getContainingStatement(print)!!)!!
    assertEquals(file.text.indexOf("}\n  void foo"), methodEnd.textRange.startOffset)
    assertEquals("}", hooks.getInnermostEnclosingBlockRBrace(file.find<PsiStatement>("foo(1);"))?.text)
    assertNull(hooks.getInnermostEnclosingBlockRBrace(file.find<PsiStatement>("foo(2);")))
    // The argument text is logged whether the hook gets the name element or the whole call.
    assertEquals("\"b = \" + c", hooks.getExpressionTextToLog(print.methodExpression.referenceNameElement!!))
    assertEquals("\"b = \" + c", hooks.getExpressionTextToLog(print))
  }

  @Test
  fun `the rewrite moves same-line statements to their own line and deletes the print`() {
    val file = parse("  void m(int x) {\n    int y = x; System.out.println(y); y++;\n  }")
    val statement = hooks.getContainingStatement(file.prints().single())!!
    val anchor = SmartPointerManager.createPointer<PsiElement>(file.find<PsiStatement>("y++;"))
    val pointer = hooks.rewriteAndPointAtAnchor(file.project, statement, NextExecutableLine(SmartPointerManager.createPointer(statement), anchor))
    // The print's text is removed but the spaces around it stay. y++ moves to the start of a new
    // line, the pointer follows it there, and the old statement is no longer valid.
    assertTrue(file.text.contains("  void m(int x) {\n    int y = x;  \ny++;\n  }"), file.text)
    assertEquals("y++;", pointer?.element?.text)
    assertFalse(statement.isValid)
  }
}
