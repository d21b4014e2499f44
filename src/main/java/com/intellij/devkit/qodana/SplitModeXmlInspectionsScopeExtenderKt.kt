package com.intellij.devkit.qodana

import com.intellij.openapi.diagnostic.Logger

/**
 * Messages are logged under the extender class's category.
 */
internal val xmlScopeExtenderLog = Logger.getInstance(SplitModeXmlInspectionsScopeExtender::class.java)
