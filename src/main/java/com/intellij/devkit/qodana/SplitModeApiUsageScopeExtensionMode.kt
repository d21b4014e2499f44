/*
 * Lists the ways a plugin descriptor can widen split-mode inspection scope, chosen by registry
 * value.
 */
package com.intellij.devkit.qodana

enum class SplitModeApiUsageScopeExtensionMode {
    DISABLED,
    CONTAINING_MODULE,
    CONTAINING_MODULE_AND_DEPENDENCIES,
}
