/* Stand-in for the IDE's registry: a value is the system property named by its key; unset gives a null option. */
package com.intellij.openapi.util.registry

class RegistryValue internal constructor(private val key: String) {
  val selectedOption: String? get() = System.getProperty(key)
}

class RegistryManager private constructor() {
  fun get(key: String): RegistryValue = RegistryValue(key)

  companion object {
    fun getInstanceAsync(): RegistryManager = RegistryManager()
  }
}
