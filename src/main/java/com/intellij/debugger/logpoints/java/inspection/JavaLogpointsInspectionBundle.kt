/*
 * Looks up localized text from the messages.JavaLogpointsInspectionBundle resource bundle and
 * fills in the given parameters; the key annotation lets the IDE check each key against that
 * bundle.
 */
package com.intellij.debugger.logpoints.java.inspection

import com.intellij.DynamicBundle
import org.jetbrains.annotations.NonNls
import org.jetbrains.annotations.Nls
import org.jetbrains.annotations.PropertyKey

@NonNls
private const val BUNDLE: String = "messages.JavaLogpointsInspectionBundle"

object JavaLogpointsInspectionBundle {
  @Nls
  fun message(@PropertyKey(resourceBundle = BUNDLE) key: String, vararg params: Any): String {
    return bundle.getMessage(key, *params)
  }

  private val bundle = DynamicBundle(JavaLogpointsInspectionBundle::class.java, BUNDLE)
}
