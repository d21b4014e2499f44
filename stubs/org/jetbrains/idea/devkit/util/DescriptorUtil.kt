/* Stand-in for the plugin-descriptor utilities: a plugin descriptor is an XML file whose root tag is `idea-plugin`. */
package org.jetbrains.idea.devkit.util

import com.intellij.psi.PsiFile
import com.intellij.psi.xml.XmlFile
import org.jetbrains.idea.devkit.dom.IdeaPlugin

object DescriptorUtil {
  fun isPluginXml(file: PsiFile?): Boolean = (file as? XmlFile)?.rootTagName == IdeaPlugin.TAG_NAME
}
