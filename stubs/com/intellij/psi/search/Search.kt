/* Stand-in for the IDE's search scopes and file-type index: scopes are filters over the project's files. */
package com.intellij.psi.search

import com.intellij.openapi.fileTypes.FileType
import com.intellij.openapi.fileTypes.FileTypeManager
import com.intellij.openapi.module.ModuleUtilCore
import com.intellij.openapi.project.Project
import com.intellij.openapi.roots.ProjectFileIndex
import com.intellij.openapi.vfs.VirtualFile

open class GlobalSearchScope(internal val project: Project?, private val accepts: (VirtualFile) -> Boolean) {
  fun contains(file: VirtualFile): Boolean = accepts(file)

  companion object {
    val EMPTY_SCOPE = GlobalSearchScope(null) { false }
  }
}

object GlobalSearchScopesCore {
  /** The files of the project's modules outside their test roots. */
  fun projectProductionScope(project: Project): GlobalSearchScope = GlobalSearchScope(project) {
    ModuleUtilCore.findModuleForFile(it, project) != null && !ProjectFileIndex.getInstance(project).isInTestSourceContent(it)
  }
}

object FileTypeIndex {
  /** Hands each file of the type in the scope to the processor until it answers false. */
  fun processFiles(fileType: FileType, processor: (VirtualFile) -> Boolean, scope: GlobalSearchScope): Boolean =
    scope.project?.files.orEmpty().all {
      // Types files by extension only, unlike the IDE's file-type index.
      FileTypeManager.getInstance().getFileTypeByExtension(it.extension ?: "") != fileType || !scope.contains(it) || processor(it)
    }
}
