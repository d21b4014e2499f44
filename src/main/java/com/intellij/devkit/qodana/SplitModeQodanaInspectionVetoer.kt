/*
 * Decides whether Qodana should skip the inspections in SPLIT_MODE_INSPECTION_SHORT_NAMES for a
 * set of changed paths. isApplicable limits the vetoer to those ids. shouldVeto turns each changed
 * path into a project-relative path and vetoes at the first one under either remote-dev prefix. A
 * set of triggering paths is shared across calls, so the summary warning is written once per
 * distinct path.
 */
package com.intellij.devkit.qodana

import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectUtil
import java.nio.file.Path
import java.util.concurrent.ConcurrentHashMap
import org.jetbrains.qodana.staticAnalysis.scopes.QodanaInspectionVetoer

/**
 * Vetoes execution of split-mode-aware inspections
 * when the changed paths include remote-dev inspection sources or their inspection data.
 */
class SplitModeQodanaInspectionVetoer : QodanaInspectionVetoer {
  private val loggedTriggeringPaths = ConcurrentHashMap.newKeySet<Path>()

  override fun isApplicable(inspectionId: String): Boolean {
    val isApplicable = inspectionId in SPLIT_MODE_INSPECTION_SHORT_NAMES
    inspectionVetoerLog.warn("Checking if inspection $inspectionId is applicable for split-mode Qodana inspections: $isApplicable")
    return isApplicable
  }

  override fun shouldVeto(changedPaths: Set<Path>, project: Project): Boolean {
    // This is null when the project directory cannot be guessed; absolute changed paths are then
    // dropped, and only relative ones can still trigger a veto.
    val projectPath = ProjectUtil.guessProjectDir(project)?.path?.let(Path::of)

    inspectionVetoerLog.warn("Checking if split-mode Qodana inspections should be vetoed due to changed paths: ${changedPaths.size}")
    // startsWith compares whole name elements, so
    // community/plugins/devkit/devkit-core/src/inspections/remotedev/A.kt matches, while a sibling
    // directory named remotedevX does not.
    val triggeringPath = changedPaths.asSequence()
      .mapNotNull { it.toProjectRelativePath(projectPath) }
      .firstOrNull { relativePath ->
        relativePath.startsWith(REMOTE_DEV_INSPECTIONS_PATH) ||
        relativePath.startsWith(REMOTE_DEV_INSPECTION_DATA_PATH)
      } ?: return false

    if (loggedTriggeringPaths.add(triggeringPath)) {
      inspectionVetoerLog.warn(
        "Vetoing split-mode Qodana inspections because ${changedPaths.size} changed paths include remote-dev inspection sources"
      )
    }
    inspectionVetoerLog.warn("Split-mode Qodana inspections vetoed by change in $triggeringPath")
    return true
  }

  /**
   * Relative paths are returned normalized and treated as already project-relative. Absolute paths
   * outside the project yield null and are skipped by mapNotNull.
   */
  private fun Path.toProjectRelativePath(projectPath: Path?): Path? {
    val normalizedPath = normalize()
    if (!normalizedPath.isAbsolute) {
      return normalizedPath
    }
    if (projectPath == null) {
      return null
    }

    val normalizedProjectPath = projectPath.normalize()
    // For example, /work/proj/community/x with project /work/proj gives community/x.
    return if (normalizedPath.startsWith(normalizedProjectPath)) {
      normalizedProjectPath.relativize(normalizedPath)
    } else {
      null
    }
  }
}

internal val SPLIT_MODE_INSPECTION_SHORT_NAMES = setOf(
  "SplitModeApiUsage",
  "SplitModeXmlApiUsage",
  "SplitModeMixedDependencies",
  "MissingFrontendOrBackendRuntimeDependency"
)

internal val REMOTE_DEV_INSPECTIONS_PATH: Path = Path.of("community/plugins/devkit/devkit-core/src/inspections/remotedev")

internal val REMOTE_DEV_INSPECTION_DATA_PATH: Path = Path.of("community/plugins/devkit/devkit-core/resources/remotedevInspectionData")

internal val inspectionVetoerLog = Logger.getInstance(SplitModeQodanaInspectionVetoer::class.java)
