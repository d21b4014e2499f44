/*
 * Widens the scope of split-mode XML inspections with plugin descriptor files from the project's
 * production sources. For any input file, extendScope returns the cached IdeaPlugin DOM candidates
 * found in the production scope, minus files already in acceptedFiles. It logs only when it adds
 * at least one file.
 */
package com.intellij.devkit.qodana

import com.intellij.openapi.application.readAction
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.search.GlobalSearchScopesCore
import com.intellij.psi.util.CachedValueProvider
import com.intellij.psi.util.CachedValuesManager
import com.intellij.psi.util.PsiModificationTracker
import com.intellij.util.xml.DomService
import org.jetbrains.idea.devkit.dom.IdeaPlugin
import org.jetbrains.qodana.staticAnalysis.scopes.InspectionToolScopeExtender

internal class SplitModeXmlInspectionsScopeExtender : InspectionToolScopeExtender {
  override val name: String
    get() = javaClass.simpleName

  override suspend fun extendScope(
    virtualFile: VirtualFile,
    project: Project,
    acceptedFiles: Map<VirtualFile, Set<String>>,
  ): List<VirtualFile> {
    val alreadyAccepted = acceptedFiles.keys.toSet()
    // The cached lookup and DOM search run inside a read action. The accepted keys are copied
    // beforehand, so the filter checks against the map that was passed in.
    val productionPluginDescriptors = readAction {
      getProductionPluginDescriptors(project).filterNot { it in alreadyAccepted }
    }
    if (productionPluginDescriptors.isNotEmpty()) {
      xmlScopeExtenderLog.warn(
        "Adding ${productionPluginDescriptors.size} production plugin descriptors to split-mode XML inspection scope for " +
        "${virtualFile.path}; acceptedFiles=${alreadyAccepted.size}"
      )
    }
    return productionPluginDescriptors
  }

  private fun getProductionPluginDescriptors(project: Project): List<VirtualFile> =
    CachedValuesManager.getManager(project).getCachedValue(project) {
      val searchScope = GlobalSearchScopesCore.projectProductionScope(project)
      val descriptors = DomService.getInstance()
        .getDomFileCandidates(IdeaPlugin::class.java, searchScope)
        .toList()

      CachedValueProvider.Result.create(descriptors, PsiModificationTracker.MODIFICATION_COUNT)
    }
}

internal val xmlScopeExtenderLog = Logger.getInstance(SplitModeXmlInspectionsScopeExtender::class.java)
