/* Stand-in for the IDE's cached values: nothing is kept, so every call computes a fresh value. */
package com.intellij.psi.util

fun interface CachedValueProvider<T> {
  fun compute(): Result<T>?

  class Result<T>(val value: T) {
    companion object {
      fun <T> create(value: T, vararg dependencies: Any): Result<T> = Result(value)
    }
  }
}

class CachedValuesManager private constructor() {
  /**
   * Recomputes on every call, unlike the caching IDE.
   */
  fun <T> getCachedValue(dataHolder: Any, provider: CachedValueProvider<T>): T = provider.compute()!!.value

  companion object {
    private val instance = CachedValuesManager()
    fun getManager(project: Any): CachedValuesManager = instance
  }
}

object PsiModificationTracker {
  val MODIFICATION_COUNT = Any()
}
