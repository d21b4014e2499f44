/* Stand-in for the IDE's project file index over the source roots of the stand-in modules. */
package com.intellij.openapi.roots

import com.intellij.openapi.module.ModuleUtilCore
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

class ProjectFileIndex private constructor(private val project: Project) {
  fun isInSourceContent(file: VirtualFile): Boolean = sourceRoot(file) != null

  fun isInTestSourceContent(file: VirtualFile): Boolean = sourceRoot(file)?.value == true

  private fun sourceRoot(file: VirtualFile) = ModuleUtilCore.findModuleForFile(file, project)?.sourceRoots?.entries
    ?.filter { file.toNioPath().startsWith(it.key) }?.maxByOrNull { it.key.nameCount }

  companion object {
    fun getInstance(project: Project): ProjectFileIndex = ProjectFileIndex(project)
  }
}
