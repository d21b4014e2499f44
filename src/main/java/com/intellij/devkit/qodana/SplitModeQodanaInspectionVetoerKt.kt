package com.intellij.devkit.qodana

import com.intellij.openapi.diagnostic.Logger
import java.nio.file.Path

/**
 * Ids this vetoer applies to: the default XML scope names plus SplitModeApiUsage.
 */
internal val SPLIT_MODE_INSPECTION_SHORT_NAMES = setOf(
  "SplitModeApiUsage",
  "SplitModeXmlApiUsage",
  "SplitModeMixedDependencies",
  "MissingFrontendOrBackendRuntimeDependency"
)

/**
 * Relative to the project dir. Path.startsWith matches whole name elements, not text prefixes.
 */
internal val REMOTE_DEV_INSPECTIONS_PATH: Path = Path.of("community/plugins/devkit/devkit-core/src/inspections/remotedev")

internal val REMOTE_DEV_INSPECTION_DATA_PATH: Path = Path.of("community/plugins/devkit/devkit-core/resources/remotedevInspectionData")

internal val inspectionVetoerLog = Logger.getInstance(SplitModeQodanaInspectionVetoer::class.java)
