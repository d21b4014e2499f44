/* Stand-in for the IDE's message bundles: a resource bundle whose messages are formatted with MessageFormat. */
package com.intellij

import java.text.MessageFormat
import java.util.ResourceBundle

open class DynamicBundle(bundleClass: Class<*>, pathToBundle: String) {
  /**
   * This always uses Locale.ROOT, while the IDE picks its current locale.
   */
  private val bundle = ResourceBundle.getBundle(pathToBundle, java.util.Locale.ROOT, bundleClass.classLoader)

  fun getMessage(key: String, vararg params: Any): String = MessageFormat.format(bundle.getString(key), *params)
}
