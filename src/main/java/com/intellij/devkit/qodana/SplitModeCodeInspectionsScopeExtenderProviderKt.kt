package com.intellij.devkit.qodana

import com.intellij.openapi.diagnostic.Logger

/**
 * Compared by exact equality, so this must match the inspection's short name.
 */
internal const val SPLIT_MODE_API_USAGE_INSPECTION_SHORT_NAME: String = "SplitModeApiUsage"

/**
 * Messages are logged under the provider class's category.
 */
internal val codeScopeExtenderProviderLog = Logger.getInstance(SplitModeCodeInspectionsScopeExtenderProvider::class.java)
