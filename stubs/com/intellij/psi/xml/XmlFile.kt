/* Stand-in for the IDE's XML file: it knows only its root tag. */
package com.intellij.psi.xml

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.Node
import com.intellij.psi.PsiFile
import javax.xml.stream.XMLInputFactory
import javax.xml.stream.XMLStreamConstants

internal class XmlFile(override val virtualFile: VirtualFile, override val project: Project) : Node(), PsiFile {
  /** Null when the file is not well-formed up to its first tag. */
  val rootTagName: String? = runCatching {
    val factory = XMLInputFactory.newInstance().apply { setProperty(XMLInputFactory.SUPPORT_DTD, false) }
    // Reads the file on disk, unlike IDE PSI, which sees unsaved edits.
    virtualFile.toNioPath().toFile().inputStream().use { input ->
      val reader = factory.createXMLStreamReader(input)
      while (reader.next() != XMLStreamConstants.START_ELEMENT) Unit
      reader.localName
    }
  }.getOrNull()
}
