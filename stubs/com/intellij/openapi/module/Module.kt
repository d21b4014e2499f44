/* Stand-in for the IDE's modules: name, source roots (test or production) and module dependencies of one `.iml` file. */
package com.intellij.openapi.module

import com.intellij.openapi.project.Project
import com.intellij.openapi.roots.ProjectFileIndex
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.search.GlobalSearchScope
import java.nio.file.Path
import javax.xml.parsers.DocumentBuilderFactory
import org.w3c.dom.Element

class Module private constructor(
  val name: String,
  internal val dir: Path,
  /** Source root to whether it is a test root. */
  internal val sourceRoots: Map<Path, Boolean>,
  private val dependencies: List<String>,
  private val project: Project,
) {
  fun getModuleScope(includeTests: Boolean): GlobalSearchScope = GlobalSearchScope(project) {
    ModuleUtilCore.findModuleForFile(it, project) == this &&
    (includeTests || !ProjectFileIndex.getInstance(project).isInTestSourceContent(it))
  }

  /** This module and the modules that depend on it directly, tests included. */
  fun getModuleWithDependentsScope(): GlobalSearchScope {
    val modules = project.modules.filter { it == this || name in it.dependencies }
    return GlobalSearchScope(project) { ModuleUtilCore.findModuleForFile(it, project) in modules }
  }

  internal companion object {
    /** Content root is the `.iml` file's folder; `sourceFolder` gives the roots, `orderEntry type="module"` the dependencies. */
    fun load(iml: Path, project: Project): Module {
      val document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(iml.toFile())
      fun elements(tag: String) = document.getElementsByTagName(tag).let { list -> (0 until list.length).map { list.item(it) as Element } }
      val dir = iml.parent
      val roots = elements("sourceFolder").associate {
        dir.resolve(it.getAttribute("url").removePrefix("file://\$MODULE_DIR\$").trimStart('/')).normalize() to
          (it.getAttribute("isTestSource") == "true")
      }
      // Scope and exported flags of a dependency are ignored here, unlike in the IDE.
      val dependencies = elements("orderEntry").filter { it.getAttribute("type") == "module" }.map { it.getAttribute("module-name") }
      return Module(iml.fileName.toString().removeSuffix(".iml"), dir, roots, dependencies, project)
    }
  }
}

object ModuleUtilCore {
  /** The module whose content root holds the file, the innermost one where roots nest. */
  fun findModuleForFile(file: VirtualFile, project: Project): Module? =
    project.modules.filter { file.toNioPath().startsWith(it.dir) }.maxByOrNull { it.dir.nameCount }
}
