/* Stand-in for the IDE's logger: writes to standard error. */
package com.intellij.openapi.diagnostic

class Logger private constructor(private val category: String) {
  fun warn(message: String, t: Throwable? = null) {
    System.err.println("WARN [$category] $message" + (t?.let { ": $it" } ?: ""))
  }

  companion object {
    /**
     * The category is the simple name here, while the IDE uses "#" plus the full name.
     */
    fun getInstance(cls: Class<*>): Logger = Logger(cls.simpleName)
  }
}

inline fun <reified T : Any> logger(): Logger = Logger.getInstance(T::class.java)
