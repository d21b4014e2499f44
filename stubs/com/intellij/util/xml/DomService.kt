/* Stand-in for the IDE's DOM service: a DOM class stands for the root tag its name gives in hyphenated form (IdeaPlugin, idea-plugin). */
package com.intellij.util.xml

import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiManager
import com.intellij.psi.search.GlobalSearchScope
import com.intellij.psi.xml.XmlFile

class DomService private constructor() {
  /** The XML files in the scope whose root tag is the one of [rootElementClass]. */
  fun getDomFileCandidates(rootElementClass: Class<*>, scope: GlobalSearchScope): Collection<VirtualFile> {
    val project = scope.project ?: return emptyList()
    // Tag comes from the class name, not the IDE's DOM index.
    val tag = rootElementClass.simpleName.replace(Regex("(?<=.)(?=[A-Z])"), "-").lowercase()
    return project.files.filter {
      it.extension == "xml" && scope.contains(it) && (PsiManager.getInstance(project).findFile(it) as? XmlFile)?.rootTagName == tag
    }
  }

  companion object {
    private val instance = DomService()
    fun getInstance(): DomService = instance
  }
}
