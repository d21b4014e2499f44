/*
 * Runs the inspection end to end through printToLogpointReport and compares the whole report text.
 * Each generated Java file is a class holding the given methods and a foo(int) helper.
 */
package com.intellij.debugger.logpoints.java.inspection

import java.nio.file.Files
import java.nio.file.Path
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import printToLogpointReport

class JavaPrintToLogpointInspectionTest {
  @TempDir
  lateinit var dir: Path

  private fun report(name: String, methods: String, fix: Boolean = false): String =
    printToLogpointReport(Files.writeString(dir.resolve("$name.java"), "class $name {\n$methods\n  void foo(int v) {}\n}\n"), fix)

  @Test
  fun `the fix replaces the print with a logpoint on the next executable line`() {
    val text = "  int twice(int a) {\n    int b = a * 2;\n    System.out.println(\"b = \" + b);\n    return b + 1;\n  }"
    assertEquals("""
      |4: 'System.out.println()' can be replaced with a logpoint (GENERIC_ERROR_OR_WARNING)
      |--- fixed text ---
      |class T {
      |  int twice(int a) {
      |    int b = a * 2;
      |    
      |    return b + 1;
      |  }
      |  void foo(int v) {}
      |}
      |
      |logpoint at 5: "b = " + b (suspend NONE)
      |""".trimMargin(), report("T", text, fix = true))
  }

  @Test
  fun `the logpoint goes to the closing brace, the moved follow-up or the taken branch`() {
    val fixed = report("T", """
      static final boolean DEBUG = false;
      void end(int x) {
        x++;
        System.out.println(x);
      }
      void sameLine(int x) {
        int y = x; System.out.println(y); y++;
      }
      void constant(int x) {
        x++;
        System.out.println(x); // before the if
        if (DEBUG) { foo(1); } else {
          foo(2);
        }
      }""", fix = true).lines()
    // Three problem lines and the header stand before the text, so text line L is report line L + 3.
    val logpoints = fixed.filter { it.startsWith("logpoint") }.map { it.substringAfter("at ").substringBefore(":").toInt() }
    // The expected lines are m's closing brace, y++ moved to a line of its own, and the call in
    // the else branch, since DEBUG is false. The comment after the third print is skipped on the
    // way to the if.
    assertEquals(listOf("      }", "y++;", "          foo(2);"), logpoints.map { fixed[it + 3] })
  }

  @Test
  fun `prints a logpoint cannot replace are not reported`() {
    // No print here is reported. One is followed by a loop and one by a labeled block. Two are
    // alone in their block, two print through System.err or a parameter, and one is inside a
    // lambda argument.
    assertEquals("", report("T", """
      void m(int x, java.util.List<Integer> items, java.io.PrintStream out, boolean c) {
        x++;
        System.out.println(x);
        for (int i = 0; i < 3; i++) foo(i);
        if (c) {
          System.out.println(x);
        }
        System.err.println(x);
        out.println(x);
        items.forEach(i -> System.out.println(i));
        foo(x);
      }
      void alone(int x) {
        System.out.println(x);
      }
      void labeled(int x) {
        x++;
        System.out.println(x);
        done: { foo(x); }
      }"""))
    // A nested class named System shadows java.lang.System, so its out.println is not reported.
    assertEquals("", report("S", "  static class System { static java.io.PrintStream out; }\n  void m() {\n    System.out.println(1);\n    foo(1);\n  }"))
  }
}
