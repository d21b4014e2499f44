/* Stand-in for the analysis runner's scope extension points, with the members the runner calls. */
package org.jetbrains.qodana.staticAnalysis.scopes

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import java.nio.file.Path

/** Names the [InspectionToolScopeExtender] that extends the scope of the inspections it is applicable to. */
interface QodanaScopeExtenderProvider {
  val name: String
  fun isApplicable(inspectionId: String): Boolean
}

/** Gives the files to analyse besides [virtualFile]; [acceptedFiles] maps the files already in scope to their inspection ids. */
interface InspectionToolScopeExtender {
  val name: String
  suspend fun extendScope(virtualFile: VirtualFile, project: Project, acceptedFiles: Map<VirtualFile, Set<String>>): List<VirtualFile>
}

/** Keeps an applicable inspection from running when [shouldVeto] answers true for the changed paths. */
interface QodanaInspectionVetoer {
  fun isApplicable(inspectionId: String): Boolean
  fun shouldVeto(changedPaths: Set<Path>, project: Project): Boolean
}
