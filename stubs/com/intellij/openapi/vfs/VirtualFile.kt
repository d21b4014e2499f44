/* Stand-in for the IDE's virtual file: a real file on disk, equal by its absolute normalized path. */
package com.intellij.openapi.vfs

import java.nio.file.Path

class VirtualFile(file: Path) {
  private val nio: Path = file.toAbsolutePath().normalize()
  val path: String get() = nio.toString()
  val extension: String? get() = nio.fileName?.toString()?.substringAfterLast('.', "")?.ifEmpty { null }
  val url: String get() = "file://$path"

  fun toNioPath(): Path = nio

  override fun equals(other: Any?): Boolean = other is VirtualFile && other.nio == nio
  override fun hashCode(): Int = nio.hashCode()
  override fun toString(): String = path
}
