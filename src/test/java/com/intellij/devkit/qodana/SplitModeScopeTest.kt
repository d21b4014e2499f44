/*
 * Runs splitModeScopeReport over a small module layout written to a temp folder and checks the
 * veto flag, the extender names and the files added. The app module has production src and
 * resources folders plus a test folder. lib depends on app, and other has its own production
 * plugin.xml. The scope settings are system properties, cleared after each test so they don't
 * carry over.
 */
package com.intellij.devkit.qodana

import java.nio.file.Files
import java.nio.file.Path
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import splitModeScopeReport

class SplitModeScopeTest {
  @TempDir
  lateinit var dir: Path

  private val descriptor = "app/resources/META-INF/plugin.xml"

  @AfterEach
  fun clearProperties() {
    System.clearProperty(QODANA_DEVKIT_SPLIT_MODE_API_USAGE_SCOPE_REGISTRY_KEY)
    System.clearProperty(QODANA_DEVKIT_PRODUCTION_DESCRIPTOR_SCOPE_INSPECTIONS_PROPERTY)
  }

  /**
   * Builds a module file whose content root is the module folder, with the given source folders
   * and, when one is named, a dependency on that module.
   */
  private fun iml(roots: String, dependency: String? = null) =
    """<module><component name="NewModuleRootManager"><content url="file://${'$'}MODULE_DIR${'$'}">$roots</content>""" +
    (dependency?.let { """<orderEntry type="module" module-name="$it"/>""" } ?: "") + "</component></module>"

  private fun root(path: String, test: Boolean = false) =
    """<sourceFolder url="file://${'$'}MODULE_DIR${'$'}/$path" isTestSource="$test"/>"""

  private fun project(): Path {
    mapOf(
      "app/app.iml" to iml(root("src") + root("resources") + root("test", test = true)),
      descriptor to "<idea-plugin/>",
      "app/resources/beans.xml" to "<beans/>",
      "app/src/a/A.java" to "class A {}",
      "app/src/a/B.kt" to "class B",
      "app/src/a/notes.txt" to "notes",
      "app/test/a/ATest.java" to "class ATest {}",
      "app/test/META-INF/plugin.xml" to "<idea-plugin/>",
      "lib/lib.iml" to iml(root("src"), dependency = "app"),
      "lib/src/L.java" to "class L {}",
      "other/other.iml" to iml(root("src") + root("resources")),
      "other/src/O.java" to "class O {}",
      "other/resources/META-INF/plugin.xml" to "<idea-plugin/>",
    ).forEach { (path, text) -> Files.createDirectories(dir.resolve(path).parent); Files.writeString(dir.resolve(path), text) }
    return dir
  }

  /** The names of the files that the extenders add for all the changed files. */
  private fun added(inspectionId: String, vararg changed: String): List<String> =
    splitModeScopeReport(project(), inspectionId, changed.toList()).lines().filter { it.startsWith("  ") }
      .map { it.trim().substringAfterLast('/') }

  @Test
  fun `code scope adds the production sources of the descriptor's module and of modules depending on it`() {
    // Test sources, notes.txt and other's O.java are not added. L.java is added because lib
    // depends on app.
    assertEquals(listOf("A.java", "L.java", "B.kt"), added("SplitModeApiUsage", descriptor))
  }

  @Test
  fun `code scope follows the registry mode, falling back to the default for an unknown one`() {
    // CONTAINING_MODULE drops the dependent lib module, and DISABLED adds nothing.
    System.setProperty(QODANA_DEVKIT_SPLIT_MODE_API_USAGE_SCOPE_REGISTRY_KEY, "CONTAINING_MODULE")
    assertEquals(listOf("A.java", "B.kt"), added("SplitModeApiUsage", descriptor))
    System.setProperty(QODANA_DEVKIT_SPLIT_MODE_API_USAGE_SCOPE_REGISTRY_KEY, "DISABLED")
    assertEquals(emptyList<String>(), added("SplitModeApiUsage", descriptor))
    // The mode name matches only in its exact case, so the lower-case value falls back to the
    // default result.
    System.setProperty(QODANA_DEVKIT_SPLIT_MODE_API_USAGE_SCOPE_REGISTRY_KEY, "containing_module")
    assertEquals(listOf("A.java", "L.java", "B.kt"), added("SplitModeApiUsage", descriptor))
  }

  @Test
  fun `code scope adds nothing for other files and skips the accepted ones`() {
    // Changed files other than the descriptor add nothing. A.java, when it is itself changed, is
    // accepted and is left out of what the descriptor adds.
    assertEquals(emptyList<String>(), added("SplitModeApiUsage", "app/resources/beans.xml", "app/src/a/A.java"))
    assertEquals(listOf("L.java", "B.kt"), added("SplitModeApiUsage", descriptor, "app/src/a/A.java"))
  }

  @Test
  fun `XML scope adds the other production descriptors`() {
    // Neither app's changed descriptor nor the copy under its test folder is added.
    val report = splitModeScopeReport(project(), "SplitModeXmlApiUsage", listOf(descriptor)).lines()
    assertEquals(listOf("  other/resources/META-INF/plugin.xml"), report.filter { it.startsWith("  ") })
  }

  @Test
  fun `XML scope inspections come from the property, trimmed and without blanks, replacing the defaults`() {
    // The second report line lists the extender names, or none.
    fun extenders(id: String) = splitModeScopeReport(project(), id, listOf(descriptor)).lines()[1].removePrefix("extenders: ")
    System.setProperty(QODANA_DEVKIT_PRODUCTION_DESCRIPTOR_SCOPE_INSPECTIONS_PROPERTY, " Foo, ,Bar ")
    // The trimmed names Foo and Bar get the XML extender, and the blank entry is dropped.
    // SplitModeXmlApiUsage, which gets that extender without the property, now gets none.
    assertEquals(listOf("none", "SplitModeXmlInspectionsScopeExtender", "SplitModeXmlInspectionsScopeExtender"),
                 listOf("SplitModeXmlApiUsage", "Foo", "Bar").map(::extenders))
    System.setProperty(QODANA_DEVKIT_PRODUCTION_DESCRIPTOR_SCOPE_INSPECTIONS_PROPERTY, " ")
    // A property holding only a blank names no inspection.
    assertEquals("none", extenders("SplitModeMixedDependencies"))
  }

  @Test
  fun `remote-dev inspection changes veto the split-mode inspections`() {
    val source = "community/plugins/devkit/devkit-core/src/inspections/remotedev/X.kt"
    fun vetoed(id: String, path: String) = splitModeScopeReport(project(), id, listOf(path)).lines()[0]
    // These paths veto: a relative path, the same path under the project folder, and one whose ..
    // segment normalizes back to it. These don't: the same tail under another root or above the
    // project, a folder that only starts with remotedev, and an inspection the vetoers don't apply
    // to.
    assertEquals("vetoed: true", vetoed("SplitModeApiUsage", source))
    assertEquals("vetoed: true", vetoed("MissingFrontendOrBackendRuntimeDependency", dir.resolve(source).toString()))
    assertEquals("vetoed: true", vetoed("SplitModeApiUsage", "x/../$source"))
    // For the XML inspection, a data file under remotedevInspectionData also vetoes.
    assertEquals("vetoed: true", vetoed("SplitModeXmlApiUsage", "community/plugins/devkit/devkit-core/resources/remotedevInspectionData/d.json"))
    assertEquals("vetoed: false", vetoed("SplitModeApiUsage", "/elsewhere/$source"))
    assertEquals("vetoed: false", vetoed("SplitModeApiUsage", dir.resolve("../$source").toString()))
    assertEquals("vetoed: false", vetoed("SplitModeApiUsage", source.replace("remotedev/", "remotedevX/")))
    assertEquals("vetoed: false", vetoed("Foo", source))
  }
}
