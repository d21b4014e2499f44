/* Stand-in for the IDE's file types: `java`, `kt` and `xml` are known, every other extension is UNKNOWN. */
package com.intellij.openapi.fileTypes

class FileType internal constructor(val name: String)

object FileTypes {
  val UNKNOWN = FileType("UNKNOWN")
}

class FileTypeManager private constructor() {
  private val known = mapOf("java" to FileType("JAVA"), "kt" to FileType("Kotlin"), "xml" to FileType("XML"))

  fun getFileTypeByExtension(extension: String): FileType = known[extension] ?: FileTypes.UNKNOWN

  companion object {
    private val instance = FileTypeManager()
    fun getInstance(): FileTypeManager = instance
  }
}
