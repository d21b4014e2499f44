/* Stand-in for the IDE's project model: a project opened on a folder, its modules read from the `*.iml` files below it. */
package com.intellij.openapi.project

import com.intellij.openapi.module.Module
import com.intellij.openapi.vfs.VirtualFile
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.isRegularFile

class Project(dir: Path) {
  internal val baseDir = VirtualFile(dir)
  internal val modules: List<Module> = files.filter { it.extension == "iml" }.map { Module.load(it.toNioPath(), this) }
  private val services = HashMap<Class<*>, Any>()

  /** Every file below the project folder, read anew on each call. */
  internal val files: List<VirtualFile>
    get() = Files.walk(baseDir.toNioPath()).use { paths -> paths.filter { it.isRegularFile() }.sorted().map(::VirtualFile).toList() }

  @Suppress("UNCHECKED_CAST")
  internal fun <T : Any> service(cls: Class<T>, create: () -> T): T = services.getOrPut(cls, create) as T
}

object ProjectUtil {
  /**
   * Never null here; the IDE can give null.
   */
  fun guessProjectDir(project: Project): VirtualFile? = project.baseDir
}
