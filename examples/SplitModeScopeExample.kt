/*
 * Start of the split-mode jobs: does the analysis runner's part for one inspection and a set of changed files.
 * Usage: SplitModeScopeExample <projectDir> <inspectionId> <changedFile>...
 */
@file:JvmName("SplitModeScopeExample")

import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import java.nio.file.Path
import kotlin.coroutines.Continuation
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.startCoroutine
import org.jetbrains.qodana.staticAnalysis.scopes.InspectionToolScopeExtender
import org.jetbrains.qodana.staticAnalysis.scopes.QodanaInspectionVetoer
import org.jetbrains.qodana.staticAnalysis.scopes.QodanaScopeExtenderProvider

/** Runs a suspend call that never suspends, as the stand-ins don't, to its end. */
fun <T> runSuspending(block: suspend () -> T): T {
  var result: Result<T>? = null
  // The continuation runs inside startCoroutine only if the block ends without suspending.
  // Otherwise result stays null and the !! below throws.
  block.startCoroutine(Continuation(EmptyCoroutineContext) { result = it })
  return result!!.getOrThrow()
}

/**
 * Whether the inspection is vetoed for the changed paths, which extender the applicable providers name, and the
 * files (relative to the project folder) that it adds for each changed file; the changed files are the accepted ones.
 */
fun splitModeScopeReport(projectDir: Path, inspectionId: String, changed: List<String>): String {
  val project = Project(projectDir)
  val vetoed = ExtensionPointName<QodanaInspectionVetoer>("org.intellij.qodana.qodanaInspectionVetoer").extensionList
    .any { it.isApplicable(inspectionId) && it.shouldVeto(changed.map { path -> Path.of(path) }.toSet(), project) }
  val names = ExtensionPointName<QodanaScopeExtenderProvider>("org.intellij.qodana.scopeExtenderProvider").extensionList
    .filter { it.isApplicable(inspectionId) }.map { it.name }
  // Extenders are matched to providers by name, so an extender whose name no applicable provider
  // gives is skipped.
  val extenders = ExtensionPointName<InspectionToolScopeExtender>("org.intellij.qodana.scopeExtender").extensionList
    .filter { it.name in names }
  val files = changed.map { VirtualFile(projectDir.resolve(it)) }
  // Every changed file counts as already accepted for this inspection.
  val accepted = files.associateWith { setOf(inspectionId) }
  // Absolute and normalized, so the printed paths are relative to the project folder.
  val base = projectDir.toAbsolutePath().normalize()
  return buildString {
    appendLine("vetoed: $vetoed")
    appendLine("extenders: ${extenders.joinToString { it.name }.ifEmpty { "none" }}")
    // One block per extender and changed file, with extenders in the outer loop.
    for (extender in extenders) for (file in files) {
      appendLine("${extender.name} adds for ${base.relativize(file.toNioPath())}:")
      runSuspending { extender.extendScope(file, project, accepted) }.forEach { appendLine("  ${base.relativize(it.toNioPath())}") }
    }
  }
}

fun main(args: Array<String>) {
  require(args.size >= 3) { "Usage: SplitModeScopeExample <projectDir> <inspectionId> <changedFile>..." }
  print(splitModeScopeReport(Path.of(args[0]), args[1], args.drop(2)))
}
