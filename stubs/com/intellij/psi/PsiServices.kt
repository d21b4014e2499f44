/* Stand-in for the IDE's PSI services: files, their documents, white space, constants and smart pointers. */
package com.intellij.psi

import com.intellij.openapi.editor.Document
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.xml.XmlFile

class PsiManager private constructor(private val project: Project) {
  /**
   * findFile gives null for types other than Java and XML, where the IDE gives a plain-text or
   * binary file.
   */
  private val files = HashMap<VirtualFile, PsiFile>()

  /** Java files get their full tree, XML files their root tag; the same file gives the same tree until it is edited away. */
  fun findFile(file: VirtualFile): PsiFile? = files[file] ?: when (file.extension) {
    "java" -> parseJavaFile(project, file)
    "xml" -> XmlFile(file, project)
    else -> null
  }?.also { files[file] = it }

  companion object {
    fun getInstance(project: Project): PsiManager = project.service(PsiManager::class.java) { PsiManager(project) }
  }
}

class PsiDocumentManager private constructor() {
  /** The document follows every edit of the file's tree. */
  fun getDocument(file: PsiFile): Document? = (file as? JavaFile)?.document

  companion object {
    private val instance = PsiDocumentManager()
    fun getInstance(project: Project): PsiDocumentManager = instance
  }
}

class PsiParserFacade private constructor() {
  fun createWhiteSpaceFromText(text: String): PsiElement = WhiteSpace(text)

  companion object {
    private val instance = PsiParserFacade()
    fun getInstance(project: Project): PsiParserFacade = instance
  }
}

class PsiConstantEvaluationHelper internal constructor() {
  /** The value of a compile-time constant expression, else null. */
  fun computeConstantExpression(expression: PsiElement?): Any? =
    (expression as? Node)?.let { node -> node.path?.let { node.cx!!.evaluate(it) } }
}

class JavaPsiFacade private constructor() {
  val constantEvaluationHelper = PsiConstantEvaluationHelper()

  companion object {
    private val instance = JavaPsiFacade()
    fun getInstance(project: Project): JavaPsiFacade = instance
  }
}

/** Points at its element across edits of the tree, and at nothing once the element is removed. */
class SmartPsiElementPointer<E : PsiElement> internal constructor(private val target: E) {
  val element: E? get() = target.takeIf { it.isValid }
}

object SmartPointerManager {
  fun <E : PsiElement> createPointer(element: E): SmartPsiElementPointer<E> = SmartPsiElementPointer(element)
}
