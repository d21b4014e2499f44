/* Stand-in for the plugin-descriptor DOM model: only its root tag is known. */
package org.jetbrains.idea.devkit.dom

interface IdeaPlugin {
  companion object {
    const val TAG_NAME = "idea-plugin"
  }
}
