package com.intellij.devkit.qodana

import com.intellij.openapi.diagnostic.Logger

/**
 * Comma-separated short names. When set, they replace the defaults entirely.
 */
const val QODANA_DEVKIT_PRODUCTION_DESCRIPTOR_SCOPE_INSPECTIONS_PROPERTY =
  "qodana.devkit.production.descriptor.scope.inspections"

/**
 * Used only when the property is absent.
 */
val DEFAULT_DEVKIT_QODANA_SCOPE_INSPECTION_SHORT_NAMES = setOf(
  "SplitModeXmlApiUsage",
  "SplitModeMixedDependencies",
  "MissingFrontendOrBackendRuntimeDependency",
)

internal val xmlScopeExtenderProviderLog = Logger.getInstance(SplitModeXmlInspectionsScopeExtenderProvider::class.java)
