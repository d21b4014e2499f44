/* Stand-in for the IDE's extension lookup: instantiates the classes that META-INF/plugin.xml registers for the point. */
package com.intellij.openapi.extensions

import javax.xml.parsers.DocumentBuilderFactory
import org.w3c.dom.Element

class ExtensionPointName<T : Any>(private val name: String) {
  /** `<extensions defaultExtensionNs="ns"><tag implementation(Class)="..."/>` for the point `ns.tag`, in file order. */
  @Suppress("UNCHECKED_CAST")
  val extensionList: List<T>
    get() = javaClass.classLoader.getResources("META-INF/plugin.xml").toList().flatMap { url ->
      val extensions = url.openStream().use { DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(it) }
        .getElementsByTagName("extensions")
      (0 until extensions.length).map { extensions.item(it) as Element }
        .filter { it.getAttribute("defaultExtensionNs") == name.substringBeforeLast('.') }
        .flatMap { element ->
          val tags = element.getElementsByTagName(name.substringAfterLast('.'))
          (0 until tags.length).map { tags.item(it) as Element }
        }
        .map { tag ->
          val implementation = tag.getAttribute("implementation").ifEmpty { tag.getAttribute("implementationClass") }
          Class.forName(implementation, true, javaClass.classLoader).getDeclaredConstructor().newInstance() as T
        }
    }
}
