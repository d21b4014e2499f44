/*
 * Widens a Qodana inspection scope so that inspecting a plugin descriptor XML also pulls in
 * production Java and Kotlin sources around its module. extendScope reads the mode from the
 * registry, checks in one read action that the file is a descriptor inside a module, and builds a
 * search scope for that mode. collectJvmSourceFiles then queries the file-type index once per
 * source type, each in its own read action, and keeps production sources through
 * addProductionSourceFile. Files already accepted and the descriptor itself are excluded, and
 * duplicates are merged while first-seen order is kept.
 */
package com.intellij.devkit.qodana

import com.intellij.devkit.qodana.SplitModeApiUsageScopeExtensionMode.CONTAINING_MODULE
import com.intellij.devkit.qodana.SplitModeApiUsageScopeExtensionMode.CONTAINING_MODULE_AND_DEPENDENCIES
import com.intellij.devkit.qodana.SplitModeApiUsageScopeExtensionMode.DISABLED
import com.intellij.openapi.application.readAction
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.fileTypes.FileType
import com.intellij.openapi.fileTypes.FileTypeManager
import com.intellij.openapi.fileTypes.FileTypes
import com.intellij.openapi.module.Module
import com.intellij.openapi.module.ModuleUtilCore
import com.intellij.openapi.project.Project
import com.intellij.openapi.roots.ProjectFileIndex
import com.intellij.openapi.util.registry.RegistryManager
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiManager
import com.intellij.psi.search.FileTypeIndex
import com.intellij.psi.search.GlobalSearchScope
import org.jetbrains.idea.devkit.util.DescriptorUtil
import org.jetbrains.qodana.staticAnalysis.scopes.InspectionToolScopeExtender

internal class SplitModeCodeInspectionsScopeExtender : InspectionToolScopeExtender {
  override val name: String get() = this::class.java.simpleName

  override suspend fun extendScope(
    virtualFile: VirtualFile,
    project: Project,
    acceptedFiles: Map<VirtualFile, Set<String>>,
  ): List<VirtualFile> {
    // The mode is read from the registry on every call, so a change takes effect on the next file.
    val mode = getScopeExtensionMode()
    log.warn("Extending split-mode code inspections scope: mode=$mode")
    if (mode == DISABLED) {
      return emptyList()
    }
    // This is a cheap check done before taking the read lock; it is case-sensitive, so
    // "plugin.XML" is skipped.
    if (virtualFile.extension != "xml") {
      return emptyList()
    }

    // The block yields null when the file is not a descriptor or has no module, and the elvis then
    // returns an empty list.
    val scopeInfo = readAction {
      if (!isPluginDescriptor(virtualFile, project)) {
        return@readAction null
      }
      val module = ModuleUtilCore.findModuleForFile(virtualFile, project)
      if (module == null) {
        log.warn("Cannot extend split-mode code inspections scope: plugin descriptor is not in a module: ${virtualFile.path}")
        return@readAction null
      }
      // The module name and scope are built while still holding the read lock, since module
      // lookups need it.
      module.name to createScope(mode, module)
    } ?: return emptyList()

    val (moduleName, searchScope) = scopeInfo
    log.warn("Extending split-mode code inspections scope from ${virtualFile.path}: module=$moduleName, mode=$mode, acceptedFiles size=${acceptedFiles.size}")

    // This is the exclusion set: every key of acceptedFiles plus the descriptor being processed.
    val alreadyAccepted = acceptedFiles.keys + virtualFile
    val result = collectJvmSourceFiles(project, searchScope, alreadyAccepted)
    log.warn("Collected ${result.size} JVM production files for split-mode code inspections scope from ${virtualFile.path}")
    return result
  }

  /**
   * Any failure falls back to DEFAULT_SCOPE_EXTENSION_MODE: an exception, a null selected option,
   * or a name valueOf rejects. Because valueOf is case-sensitive, "containing_module" also falls
   * back.
   */
  private suspend fun getScopeExtensionMode(): SplitModeApiUsageScopeExtensionMode {
    val value = try {
      RegistryManager.getInstanceAsync().get(QODANA_DEVKIT_SPLIT_MODE_API_USAGE_SCOPE_REGISTRY_KEY).selectedOption
    } catch (e: Exception) {
      log.warn("Cannot read $QODANA_DEVKIT_SPLIT_MODE_API_USAGE_SCOPE_REGISTRY_KEY registry value, using $DEFAULT_SCOPE_EXTENSION_MODE", e)
      return DEFAULT_SCOPE_EXTENSION_MODE
    } ?: return DEFAULT_SCOPE_EXTENSION_MODE

    val mode = runCatching { SplitModeApiUsageScopeExtensionMode.valueOf(value) }.getOrNull()
    if (mode == null) {
      log.warn("Unknown $QODANA_DEVKIT_SPLIT_MODE_API_USAGE_SCOPE_REGISTRY_KEY registry value '$value', using $DEFAULT_SCOPE_EXTENSION_MODE")
      return DEFAULT_SCOPE_EXTENSION_MODE
    }
    return mode
  }

  private fun isPluginDescriptor(virtualFile: VirtualFile, project: Project): Boolean {
    val psiFile = PsiManager.getInstance(project).findFile(virtualFile)
    return DescriptorUtil.isPluginXml(psiFile)
  }

  private fun createScope(mode: SplitModeApiUsageScopeExtensionMode, module: Module): GlobalSearchScope = when (mode) {
    // extendScope returns before calling this with DISABLED, and the branch keeps the when
    // exhaustive.
    DISABLED -> GlobalSearchScope.EMPTY_SCOPE
    // Passing false leaves test sources out of the module scope.
    CONTAINING_MODULE -> module.getModuleScope(false)
    // This uses the module's scope together with modules that depend on it.
    CONTAINING_MODULE_AND_DEPENDENCIES -> module.getModuleWithDependentsScope()
  }

  private suspend fun collectJvmSourceFiles(
    project: Project,
    searchScope: GlobalSearchScope,
    alreadyAccepted: Set<VirtualFile>,
  ): List<VirtualFile> {
    val result = LinkedHashSet<VirtualFile>()
    // Each extension is mapped to its registered type, and unregistered ones are dropped as
    // UNKNOWN. If both "java" and "kt" resolve to the same type, distinct leaves one entry.
    val sourceFileTypes = JVM_SOURCE_EXTENSIONS
      .map { extension -> FileTypeManager.getInstance().getFileTypeByExtension(extension) }
      .filter { fileType -> fileType != FileTypes.UNKNOWN }
      .distinct()
    if (sourceFileTypes.isEmpty()) {
      log.warn("Cannot extend split-mode code inspections scope: no JVM source file types found")
      return emptyList()
    }

    for (fileType in sourceFileTypes) {
      // Each file type gets its own read action, so the lock is released between types.
      val files = readAction {
        val collectedFiles = ArrayList<VirtualFile>()
        FileTypeIndex.processFiles(fileType, { file ->
          addProductionSourceFile(collectedFiles, file, alreadyAccepted, ProjectFileIndex.getInstance(project))
          // Returning true tells the index to keep iterating over all files.
          true
        }, searchScope)
        collectedFiles
      }
      // The LinkedHashSet drops files seen for an earlier type.
      result.addAll(files)
    }

    return result.toList()
  }

  private fun addProductionSourceFile(
    collection: MutableCollection<VirtualFile>,
    file: VirtualFile,
    alreadyAccepted: Set<VirtualFile>,
    fileIndex: ProjectFileIndex,
  ) {
    if (file in alreadyAccepted) {
      return
    }
    // Only files under source roots and outside test roots are kept, so library files and test
    // sources are rejected.
    if (!fileIndex.isInSourceContent(file) || fileIndex.isInTestSourceContent(file)) {
      return
    }
    collection.add(file)
  }
}

const val QODANA_DEVKIT_SPLIT_MODE_API_USAGE_SCOPE_REGISTRY_KEY = "devkit.qodana.split.mode.api.usage.scope"

internal val JVM_SOURCE_EXTENSIONS = listOf("java", "kt")
/**
 * This mode is used whenever the registry value cannot be read or parsed.
 */
internal val DEFAULT_SCOPE_EXTENSION_MODE = SplitModeApiUsageScopeExtensionMode.CONTAINING_MODULE_AND_DEPENDENCIES
internal val log = logger<SplitModeCodeInspectionsScopeExtender>()
