/*
 * Chooses which inspections get the split-mode XML scope extender. isApplicable re-reads the
 * configured short names on every call: from a comma-separated system property when it is set,
 * otherwise from the default set. Each newly matched id is logged once per provider instance.
 */
package com.intellij.devkit.qodana

import com.intellij.openapi.diagnostic.Logger
import java.util.concurrent.ConcurrentHashMap
import org.jetbrains.qodana.staticAnalysis.scopes.QodanaScopeExtenderProvider

internal class SplitModeXmlInspectionsScopeExtenderProvider : QodanaScopeExtenderProvider {
  private val loggedApplicableInspections = ConcurrentHashMap.newKeySet<String>()

  override val name: String
    get() = SplitModeXmlInspectionsScopeExtender::class.java.simpleName

  override fun isApplicable(inspectionId: String): Boolean {
    val isApplicable = inspectionId in configuredInspectionShortNames()
    if (isApplicable && loggedApplicableInspections.add(inspectionId)) {
      xmlScopeExtenderProviderLog.warn("Assigning $name to inspection $inspectionId")
    }
    return isApplicable
  }

  private fun configuredInspectionShortNames(): Set<String> {
    val configuredShortNames = System.getProperty(QODANA_DEVKIT_PRODUCTION_DESCRIPTOR_SCOPE_INSPECTIONS_PROPERTY)
    // For example, " SplitModeXmlApiUsage, ,Foo" gives {SplitModeXmlApiUsage, Foo}. A property
    // holding only commas or blanks yields an empty set rather than the defaults.
    val shortNames = configuredShortNames
      ?.splitToSequence(',')
      ?.map { it.trim() }
      ?.filter { it.isNotEmpty() }
      ?.toSet()
      ?: DEFAULT_DEVKIT_QODANA_SCOPE_INSPECTION_SHORT_NAMES

    val configurationSource = if (configuredShortNames == null) {
      "default configuration"
    }
    else {
      "system property $QODANA_DEVKIT_PRODUCTION_DESCRIPTOR_SCOPE_INSPECTIONS_PROPERTY"
    }

    // This is logged on every isApplicable call, unlike the once-per-id assignment warning.
    xmlScopeExtenderProviderLog.warn("Configured $name for ${shortNames.size} inspections using $configurationSource")
    return shortNames
  }
}

const val QODANA_DEVKIT_PRODUCTION_DESCRIPTOR_SCOPE_INSPECTIONS_PROPERTY =
  "qodana.devkit.production.descriptor.scope.inspections"

val DEFAULT_DEVKIT_QODANA_SCOPE_INSPECTION_SHORT_NAMES = setOf(
  "SplitModeXmlApiUsage",
  "SplitModeMixedDependencies",
  "MissingFrontendOrBackendRuntimeDependency",
)

internal val xmlScopeExtenderProviderLog = Logger.getInstance(SplitModeXmlInspectionsScopeExtenderProvider::class.java)
