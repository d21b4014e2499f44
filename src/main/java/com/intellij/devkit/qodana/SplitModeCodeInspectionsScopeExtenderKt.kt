@file:JvmName("SplitModeCodeInspectionsScopeExtenderKt")

package com.intellij.devkit.qodana

import com.intellij.openapi.diagnostic.logger

const val QODANA_DEVKIT_SPLIT_MODE_API_USAGE_SCOPE_REGISTRY_KEY = "devkit.qodana.split.mode.api.usage.scope"

/**
 * Extensions looked up through FileTypeManager; only types registered in the running IDE are
 * searched.
 */
internal val JVM_SOURCE_EXTENSIONS = listOf("java", "kt")
/**
 * Used when the registry value is absent, unreadable or not an enum name.
 */
internal val DEFAULT_SCOPE_EXTENSION_MODE = SplitModeApiUsageScopeExtensionMode.CONTAINING_MODULE_AND_DEPENDENCIES
internal val log = logger<SplitModeCodeInspectionsScopeExtender>()
