/*
 * Decides which inspection gets the split-mode code scope extender. Only the inspection whose
 * short name equals SPLIT_MODE_API_USAGE_INSPECTION_SHORT_NAME matches, and each match is logged
 * once per provider instance.
 */
package com.intellij.devkit.qodana

import com.intellij.openapi.diagnostic.Logger
import java.util.concurrent.ConcurrentHashMap
import org.jetbrains.qodana.staticAnalysis.scopes.QodanaScopeExtenderProvider

/**
 * Provides a [SplitModeCodeInspectionsScopeExtender] for the `SplitModeApiUsage` inspection only.
 */
internal class SplitModeCodeInspectionsScopeExtenderProvider : QodanaScopeExtenderProvider {
  private val loggedApplicableInspections = ConcurrentHashMap.newKeySet<String>()

  override val name: String
    get() = SplitModeCodeInspectionsScopeExtender::class.java.simpleName

  override fun isApplicable(inspectionId: String): Boolean {
    val isApplicable = inspectionId == SPLIT_MODE_API_USAGE_INSPECTION_SHORT_NAME
    // add returns true only on the first insertion, so the warning appears once per inspection id
    // even under concurrent calls.
    if (isApplicable && loggedApplicableInspections.add(inspectionId)) {
      codeScopeExtenderProviderLog.warn("Assigning $name to inspection $inspectionId")
    }
    return isApplicable
  }
}

internal const val SPLIT_MODE_API_USAGE_INSPECTION_SHORT_NAME: String = "SplitModeApiUsage"

internal val codeScopeExtenderProviderLog = Logger.getInstance(SplitModeCodeInspectionsScopeExtenderProvider::class.java)
